// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk.dpop;

import java.util.Objects;

import net.minidev.json.JSONObject;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.util.Base64URL;

/** JWK SHA-256 thumbprint confirmation: cnf "jkt" (RFC 9449 section 6). */
public final class JWKThumbprintConfirmation {

	private final Base64URL jkt;

	public JWKThumbprintConfirmation(final Base64URL jkt) { this.jkt = Objects.requireNonNull(jkt); }

	public Base64URL getValue() { return jkt; }

	/** The confirmation of a JWK, by its RFC 7638 SHA-256 thumbprint. */
	public static JWKThumbprintConfirmation of(final JWK jwk) throws JOSEException {
		return new JWKThumbprintConfirmation(jwk.computeThumbprint("SHA-256"));
	}

	/** The "cnf" claim object. */
	public JSONObject toJSONObject() {
		JSONObject cnf = new JSONObject();
		cnf.put("jkt", jkt.toString());
		JSONObject o = new JSONObject();
		o.put("cnf", cnf);
		return o;
	}

	@Override
	public boolean equals(final Object o) { return o instanceof JWKThumbprintConfirmation && jkt.toString().equals(((JWKThumbprintConfirmation) o).jkt.toString()); }

	@Override
	public int hashCode() { return jkt.toString().hashCode(); }

	@Override
	public String toString() { return jkt.toString(); }
}
