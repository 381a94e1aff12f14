package com.nimbusds.openid.connect.provider.ciba.queue.proto;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.openid.connect.provider.ciba.queue.CIBARequestRecipient;

import org.infinispan.protostream.annotations.ProtoAdapter;
import org.infinispan.protostream.annotations.ProtoFactory;
import org.infinispan.protostream.annotations.ProtoField;

/**
 * CIBA request recipient Protostream adapter.
 */
@ProtoAdapter(CIBARequestRecipient.class)
public class CIBARequestRecipientProtoAdapter {
	
	
	/**
	 * Rebuilds the CIBA request recipient from its string encoding.
	 */
	@ProtoFactory
	public CIBARequestRecipient create(final String id) {
		
		try {
			return CIBARequestRecipient.parse(id);
		} catch (ParseException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
	
	
	/**
	 * Returns the string encoding, as field number 1.
	 */
	@ProtoField(1)
	public String getValue(final CIBARequestRecipient o) {
		
		return o.toJSONArray().toJSONString();
	}
}
