// Stand-in for the maker's authorisation store class of this name (only the members this project calls).
package com.nimbusds.authzstore;

import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.auth.X509CertificateConfirmation;
import com.nimbusds.oauth2.sdk.dpop.JWKThumbprintConfirmation;


/**
 * Binding of issued tokens: to a client X.509 certificate (RFC 8705),
 * to a DPoP key (RFC 9449), and to a subject session.
 */
public final class TokenBinding {

	/** No binding. */
	public static final TokenBinding NONE = new TokenBinding(null, null, false);

	private final X509CertificateConfirmation x5t;
	private final JWKThumbprintConfirmation jkt;
	private final boolean publicClient;
	private final Base64URL sidKey;


	/**
	 * @param x5t          The client certificate confirmation, {@code null} if none.
	 * @param jkt          The DPoP JWK thumbprint confirmation, {@code null} if none.
	 * @param publicClient {@code true} if the client is not confidential:
	 *                     its refresh tokens are then bound to the DPoP key.
	 */
	public TokenBinding(final X509CertificateConfirmation x5t, final JWKThumbprintConfirmation jkt, final boolean publicClient) {
		this(x5t, jkt, publicClient, null);
	}

	private TokenBinding(final X509CertificateConfirmation x5t, final JWKThumbprintConfirmation jkt, final boolean publicClient, final Base64URL sidKey) {
		this.x5t = x5t;
		this.jkt = jkt;
		this.publicClient = publicClient;
		this.sidKey = sidKey;
	}

	/** Returns a copy bound to the specified subject session key. */
	public TokenBinding withSIDKey(final Base64URL sidKey) {
		return new TokenBinding(x5t, jkt, publicClient, sidKey);
	}

	public X509CertificateConfirmation getX509CertificateConfirmation() { return x5t; }

	public JWKThumbprintConfirmation getJWKThumbprintConfirmation() { return jkt; }

	public boolean isPublicClient() { return publicClient; }

	public Base64URL getSIDKey() { return sidKey; }
}
