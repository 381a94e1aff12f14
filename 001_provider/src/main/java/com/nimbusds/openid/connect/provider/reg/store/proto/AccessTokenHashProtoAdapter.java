package com.nimbusds.openid.connect.provider.reg.store.proto;

import com.nimbusds.openid.connect.sdk.claims.AccessTokenHash;

import org.infinispan.protostream.annotations.ProtoAdapter;
import org.infinispan.protostream.annotations.ProtoFactory;
import org.infinispan.protostream.annotations.ProtoField;

/**
 * access token hash Protostream adapter.
 */
@ProtoAdapter(AccessTokenHash.class)
public class AccessTokenHashProtoAdapter {
	
	
	/**
	 * Rebuilds the access token hash from its string encoding.
	 */
	@ProtoFactory
	public AccessTokenHash create(final String value) {
		
		return new AccessTokenHash(value);
	}
	
	
	/**
	 * Returns the string encoding, as field number 1.
	 */
	@ProtoField(1)
	public String getValue(final AccessTokenHash o) {
		
		return o.getValue();
	}
}
