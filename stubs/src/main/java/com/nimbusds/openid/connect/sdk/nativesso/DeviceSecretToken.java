// Stand-in for the maker's OpenID Connect SDK class of this name (only the members this project calls).
package com.nimbusds.openid.connect.sdk.nativesso;

import net.minidev.json.JSONObject;

import com.nimbusds.oauth2.sdk.token.Token;

/** Device secret as a token, e.g. for revocation (OpenID Connect Native SSO for Mobile Apps 1.0). */
public final class DeviceSecretToken extends Token {

	private static final long serialVersionUID = 1L;

	public DeviceSecretToken(final DeviceSecret deviceSecret) {
		super(deviceSecret.getValue());
	}

	public DeviceSecret getDeviceSecret() {
		return new DeviceSecret(getValue());
	}

	/** Returns the device_secret member of a token response. */
	@Override
	public JSONObject toJSONObject() {
		JSONObject o = new JSONObject();
		o.put("device_secret", getValue());
		return o;
	}
}
