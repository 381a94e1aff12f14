package com.nimbusds.openid.connect.provider.spi.grants;

import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.openid.connect.sdk.nativesso.DeviceSecret;

import java.net.URI;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Token request parameters passed to a {@link GrantHandler}, in addition
 * to the grant.
 */
public interface TokenRequestParameters {


	/**
	 * Returns the requested scope.
	 *
	 * @return The scope, {@code null} if not specified.
	 */
	@Nullable Scope getScope();


	/**
	 * Returns the resource indicators (RFC 8707).
	 *
	 * @return The resource URIs, {@code null} if not specified.
	 */
	@Nullable List<URI> getResources();


	/**
	 * Returns the device secret for OpenID Connect Native SSO. The
	 * default implementation returns {@code null}.
	 *
	 * @return The device secret, {@code null} if not specified.
	 */
	default @Nullable DeviceSecret getDeviceSecret() {
		return null;
	}


	/**
	 * Returns the other (custom) token request parameters.
	 *
	 * @return The custom parameters, empty map if none.
	 */
	Map<String, List<String>> getCustomParameters();
}
