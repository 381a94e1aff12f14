/*
 * Lets Infinispan ProtoStream store an authentication session as one string field holding its JSON
 * form: getValue writes the session as JSON into field 1, and create parses that string back when
 * the entry is read.
 */
package com.nimbusds.openid.connect.provider.authz.session.proto;

import com.nimbusds.common.json.JSON;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.provider.authz.session.AuthenticationSession;

import org.infinispan.protostream.annotations.ProtoAdapter;
import org.infinispan.protostream.annotations.ProtoFactory;
import org.infinispan.protostream.annotations.ProtoField;

/**
 * authentication session Protostream adapter.
 */
@ProtoAdapter(AuthenticationSession.class)
public class AuthenticationSessionProtoAdapter {
	
	
	/**
	 * Rebuilds the authentication session from its string encoding.
	 */
	@ProtoFactory
	public AuthenticationSession create(final String value) {
		
		try {
			return AuthenticationSession.parse(JSONObjectUtils.parse(value));
		} catch (ParseException e) {
			// The factory declares no checked exceptions, so a stored value that is not valid JSON
			// or not a valid session surfaces as an unchecked error with the parse cause attached.
			throw new IllegalStateException("Invalid authentication session: " + e.getMessage(), e);
		}
	}
	
	
	/**
	 * Returns the string encoding, as field number 1.
	 */
	@ProtoField(1)
	public String getValue(final AuthenticationSession o) {
		
		// The output must stay readable by create, which reads it back through
		// AuthenticationSession.parse.
		return JSON.toJSON(o.toJSONObject(true));
	}
}
