// Stand-in for the maker's OpenID Connect SDK class of this name (only the members this project calls).
package com.nimbusds.openid.connect.sdk.claims;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.openid.connect.sdk.nativesso.DeviceSecret;

/** The ds_hash claim (OpenID Connect Native SSO), computed like at_hash with SHA-256. */
public final class DeviceSecretHash extends HashClaim {

	public DeviceSecretHash(final String value) {
		super(value);
	}

	/** Computes the hash of the device secret. */
	public static DeviceSecretHash compute(final DeviceSecret deviceSecret) {
		return new DeviceSecretHash(computeValue(deviceSecret.getValue(), JWSAlgorithm.RS256, null));
	}
}
