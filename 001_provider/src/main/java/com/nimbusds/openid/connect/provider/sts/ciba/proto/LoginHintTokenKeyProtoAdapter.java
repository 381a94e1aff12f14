package com.nimbusds.openid.connect.provider.sts.ciba.proto;

import com.nimbusds.openid.connect.provider.sts.ciba.LoginHintTokenKey;

import org.infinispan.protostream.annotations.ProtoAdapter;
import org.infinispan.protostream.annotations.ProtoFactory;
import org.infinispan.protostream.annotations.ProtoField;

/**
 * Login hint token key Protostream adapter.
 */
@ProtoAdapter(LoginHintTokenKey.class)
public class LoginHintTokenKeyProtoAdapter {
	
	
	/**
	 * Rebuilds the login hint token key from its string encoding.
	 */
	@ProtoFactory
	public LoginHintTokenKey create(final String encoded) {
		
		return LoginHintTokenKey.parse(encoded);
	}
	
	
	/**
	 * Returns the string encoding, as field number 1.
	 */
	@ProtoField(1)
	public String getValue(final LoginHintTokenKey o) {
		
		return o.toString();
	}
}
