package com.nimbusds.openid.connect.provider.reg.store.proto;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.openid.connect.provider.reg.store.RequestJWTClaims;

import org.infinispan.protostream.annotations.ProtoAdapter;
import org.infinispan.protostream.annotations.ProtoFactory;
import org.infinispan.protostream.annotations.ProtoField;

/**
 * request JWT claims Protostream adapter.
 */
@ProtoAdapter(RequestJWTClaims.class)
public class RequestJWTClaimsProtoAdapter {
	
	
	/**
	 * Rebuilds the request JWT claims from its string encoding.
	 */
	@ProtoFactory
	public RequestJWTClaims create(final String value) {
		
		try {
			return RequestJWTClaims.parse(value);
		} catch (ParseException e) {
			throw new IllegalStateException("Invalid request JWT claims: " + e.getMessage(), e);
		}
	}
	
	
	/**
	 * Returns the string encoding, as field number 1.
	 */
	@ProtoField(1)
	public String getValue(final RequestJWTClaims o) {
		
		return o.toJSONString();
	}
}
