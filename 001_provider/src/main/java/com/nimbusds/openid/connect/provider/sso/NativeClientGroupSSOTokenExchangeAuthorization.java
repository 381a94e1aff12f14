package com.nimbusds.openid.connect.provider.sso;

import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.openid.connect.provider.spi.grants.TokenExchangeAuthorization;
import com.nimbusds.openid.connect.sdk.nativesso.DeviceSecret;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Token exchange authorisation for native client group SSO, carrying the
 * device secret of the native client group session.
 */
@Immutable
public class NativeClientGroupSSOTokenExchangeAuthorization extends TokenExchangeAuthorization {
	
	
	/**
	 * The device secret.
	 */
	private final DeviceSecret deviceSecret;
	
	
	/**
	 * Creates a new native client group SSO token exchange
	 * authorisation.
	 *
	 * @param authz        The token exchange authorisation. Must not be
	 *                     {@code null}.
	 * @param deviceSecret The device secret. Must not be {@code null}.
	 */
	public NativeClientGroupSSOTokenExchangeAuthorization(final TokenExchangeAuthorization authz,
							       final DeviceSecret deviceSecret) {
		super(authz.getSubject(),
			authz.getScope(),
			authz.isLongLived(),
			authz.getAccessTokenSpec(),
			authz.getRefreshTokenSpec(),
			authz.getIDTokenSpec(),
			authz.getClaimsSpec(),
			authz.getData());
		this.deviceSecret = Objects.requireNonNull(deviceSecret);
	}
	
	
	/**
	 * Returns the device secret.
	 *
	 * @return The device secret.
	 */
	public DeviceSecret getDeviceSecret() {
		return deviceSecret;
	}
	
	
	/**
	 * Returns the subject session key of the native client group
	 * session.
	 *
	 * @return The subject session key.
	 */
	public Base64URL getSIDKey() {
		return NativeClientGroupSSOUtils.extractSIDKey(deviceSecret);
	}
}
