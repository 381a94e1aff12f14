// Stand-in for the maker's OpenID Connect SDK class of this name (only the members this project calls).
package com.nimbusds.openid.connect.sdk.nativesso;

import com.nimbusds.oauth2.sdk.Scope;

/** Native SSO scope value (OpenID Connect Native SSO for Mobile Apps 1.0). */
public final class DeviceSSOScopeValue {

	/** The device_sso scope value. */
	public static final Scope.Value DEVICE_SSO = new Scope.Value("device_sso");

	private DeviceSSOScopeValue() {
	}
}
