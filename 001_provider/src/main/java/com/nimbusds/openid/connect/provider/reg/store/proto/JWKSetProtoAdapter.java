package com.nimbusds.openid.connect.provider.reg.store.proto;

import com.nimbusds.jose.jwk.JWKSet;

import java.text.ParseException;

import net.minidev.json.JSONObject;

import org.infinispan.protostream.annotations.ProtoAdapter;
import org.infinispan.protostream.annotations.ProtoFactory;
import org.infinispan.protostream.annotations.ProtoField;

/**
 * JWK set Protostream adapter.
 */
@ProtoAdapter(JWKSet.class)
public class JWKSetProtoAdapter {
	
	
	/**
	 * Rebuilds the JWK set from its string encoding.
	 */
	@ProtoFactory
	public JWKSet create(final String value) {
		
		try {
			return JWKSet.parse(value);
		} catch (ParseException e) {
			throw new IllegalStateException("Invalid JWK set: " + e.getMessage(), e);
		}
	}
	
	
	/**
	 * Returns the string encoding, as field number 1.
	 */
	@ProtoField(1)
	public String getValue(final JWKSet o) {
		
		return JSONObject.toJSONString(o.toJSONObject(false));
	}
}
