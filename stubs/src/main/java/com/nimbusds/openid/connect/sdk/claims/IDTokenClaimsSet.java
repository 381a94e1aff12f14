// Stand-in for the maker's OpenID Connect SDK class of this name (only the members this project calls).
package com.nimbusds.openid.connect.sdk.claims;

import java.util.Date;
import java.util.List;
import java.util.Set;

import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.openid.connect.sdk.Nonce;

/** ID token claims set (OIDC Core 2). */
public class IDTokenClaimsSet extends ClaimsSet {

	private static final Set<String> STD_CLAIM_NAMES = Set.of("iss", "sub", "aud", "exp", "iat", "auth_time",
		"nonce", "acr", "amr", "azp", "at_hash", "c_hash", "s_hash", "sid", "sub_jwk");

	/** Creates a new ID token claims set with the required claims. */
	public IDTokenClaimsSet(final Issuer iss, final Subject sub, final List<Audience> aud, final Date exp, final Date iat) {
		setIssuer(iss);
		setClaim("sub", sub);
		setAudience(aud);
		setDateClaim("exp", exp);
		setDateClaim("iat", iat);
	}

	/** Creates an ID token claims set from a JWT claims set, checking the required claims. */
	public IDTokenClaimsSet(final JWTClaimsSet jwtClaims) throws ParseException {
		super(toJSON(jwtClaims));
		ensure("iss", "sub", "aud", "exp", "iat");
		if (getIssuer() == null || getSubject() == null || getDateClaim("exp") == null || getDateClaim("iat") == null) {
			throw new ParseException("Invalid ID token claims set");
		}
	}

	/** Returns the names of the standard ID token claims. */
	public static Set<String> getStandardClaimNames() {
		return STD_CLAIM_NAMES;
	}

	public void setAuthenticationTime(final Date authTime) {
		setDateClaim("auth_time", authTime);
	}

	public void setNonce(final Nonce nonce) {
		setClaim("nonce", nonce);
	}

	public void setACR(final ACR acr) {
		setClaim("acr", acr);
	}

	public void setAMR(final List<AMR> amr) {
		setClaim("amr", amr != null && !amr.isEmpty() ? amr : null);
	}

	public void setAccessTokenHash(final AccessTokenHash hash) {
		setClaim("at_hash", hash);
	}

	public void setCodeHash(final CodeHash hash) {
		setClaim("c_hash", hash);
	}

	public void setStateHash(final StateHash hash) {
		setClaim("s_hash", hash);
	}

	public void setSessionID(final SessionID sid) {
		setClaim("sid", sid);
	}

	public DeviceSecretHash getDeviceSecretHash() {
		String s = getStringClaim("ds_hash");
		return s != null ? new DeviceSecretHash(s) : null;
	}

	public void setDeviceSecretHash(final DeviceSecretHash hash) {
		setClaim("ds_hash", hash);
	}
}
