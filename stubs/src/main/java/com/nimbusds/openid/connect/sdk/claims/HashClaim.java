// Stand-in for the maker's OpenID Connect SDK class of this name (only the members this project calls).
package com.nimbusds.openid.connect.sdk.claims;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.oauth2.sdk.id.Identifier;

/** Base of the hash claims at_hash, c_hash, s_hash, ds_hash (OIDC Core 3.3.2.11). */
public abstract class HashClaim extends Identifier {

	protected HashClaim(final String value) {
		super(value);
	}

	/** Returns the JCA digest name for the JWS algorithm (and curve for EdDSA), {@code null} if unsupported. */
	static String digestName(final JWSAlgorithm alg, final Curve crv) {
		if (alg == null) {
			return null;
		}
		String name = alg.getName();
		if ("EdDSA".equals(name) || "Ed25519".equals(name)) {
			return crv == null || Curve.Ed25519.equals(crv) ? "SHA-512" : null;
		}
		if (name.endsWith("256") || name.equals("ES256K")) {
			return "SHA-256";
		} else if (name.endsWith("384")) {
			return "SHA-384";
		} else if (name.endsWith("512")) {
			return "SHA-512";
		}
		return null;
	}

	/** Computes the base64url left-most half of the hash of the ASCII value, {@code null} if the algorithm is unsupported. */
	static String computeValue(final String value, final JWSAlgorithm alg, final Curve crv) {
		String digest = digestName(alg, crv);
		if (digest == null) {
			return null;
		}
		try {
			byte[] hash = MessageDigest.getInstance(digest).digest(value.getBytes(StandardCharsets.US_ASCII));
			return Base64.getUrlEncoder().withoutPadding().encodeToString(Arrays.copyOf(hash, hash.length / 2));
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}

	@Override
	public boolean equals(final Object o) {
		return o != null && o.getClass() == getClass() && getValue().equals(((Identifier) o).getValue());
	}

	@Override
	public int hashCode() {
		return getValue().hashCode();
	}
}
