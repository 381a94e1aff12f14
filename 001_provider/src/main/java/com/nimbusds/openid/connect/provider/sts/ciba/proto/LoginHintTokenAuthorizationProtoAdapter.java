package com.nimbusds.openid.connect.provider.sts.ciba.proto;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.provider.sts.ciba.LoginHintTokenAuthorization;

import org.infinispan.protostream.annotations.ProtoAdapter;
import org.infinispan.protostream.annotations.ProtoFactory;
import org.infinispan.protostream.annotations.ProtoField;

/**
 * Login hint token authorisation Protostream adapter.
 */
@ProtoAdapter(LoginHintTokenAuthorization.class)
public class LoginHintTokenAuthorizationProtoAdapter {
	
	
	/**
	 * Rebuilds the login hint token authorisation from its string encoding.
	 */
	@ProtoFactory
	public LoginHintTokenAuthorization create(final String encoded) {
		
		try {
			return LoginHintTokenAuthorization.parse(JSONObjectUtils.parse(encoded));
		} catch (ParseException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
	
	
	/**
	 * Returns the string encoding, as field number 1.
	 */
	@ProtoField(1)
	public String getValue(final LoginHintTokenAuthorization o) {
		
		return o.toJSONObject().toJSONString();
	}
}
