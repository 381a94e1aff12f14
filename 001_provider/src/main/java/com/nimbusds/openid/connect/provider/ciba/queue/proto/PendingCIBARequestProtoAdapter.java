package com.nimbusds.openid.connect.provider.ciba.queue.proto;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.provider.ciba.queue.PendingCIBARequest;

import org.infinispan.protostream.annotations.ProtoAdapter;
import org.infinispan.protostream.annotations.ProtoFactory;
import org.infinispan.protostream.annotations.ProtoField;

/**
 * Pending CIBA request Protostream adapter.
 */
@ProtoAdapter(PendingCIBARequest.class)
public class PendingCIBARequestProtoAdapter {
	
	
	/**
	 * Rebuilds the pending CIBA request from its string encoding.
	 */
	@ProtoFactory
	public PendingCIBARequest create(final String id) {
		
		try {
			return PendingCIBARequest.parse(JSONObjectUtils.parse(id));
		} catch (ParseException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
	
	
	/**
	 * Returns the string encoding, as field number 1.
	 */
	@ProtoField(1)
	public String getValue(final PendingCIBARequest o) {
		
		return o.toJSONObject().toJSONString();
	}
}
