// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk.dpop.verifiers;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.*;

import com.nimbusds.jose.*;
import com.nimbusds.jose.crypto.ECDSAVerifier;
import com.nimbusds.jose.crypto.Ed25519Verifier;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.OctetKeyPair;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.oauth2.sdk.dpop.JWKThumbprintConfirmation;
import com.nimbusds.oauth2.sdk.id.JWTID;
import com.nimbusds.oauth2.sdk.token.DPoPAccessToken;
import com.nimbusds.oauth2.sdk.util.singleuse.AlreadyUsedException;
import com.nimbusds.oauth2.sdk.util.singleuse.SingleUseChecker;
import com.nimbusds.openid.connect.sdk.Nonce;

/** DPoP proof verification shared by the token and resource endpoints (RFC 9449 section 4.3). */
abstract class DPoPCommonVerifier {

	/** The "typ" of DPoP proofs. */
	static final String TYPE = "dpop+jwt";

	static final Set<JWSAlgorithm> ASYMMETRIC_ALGS;

	static {
		Set<JWSAlgorithm> s = new LinkedHashSet<>();
		for (String n : new String[] { "RS256", "RS384", "RS512", "PS256", "PS384", "PS512", "ES256", "ES256K", "ES384", "ES512", "EdDSA" })
			s.add(JWSAlgorithm.parse(n));
		ASYMMETRIC_ALGS = Collections.unmodifiableSet(s);
	}

	private final Set<JWSAlgorithm> acceptedAlgs;
	private final long maxClockSkewSeconds;
	private final long maxAgeSeconds;
	private final SingleUseChecker<DPoPProofUse> singleUseChecker;

	DPoPCommonVerifier(final Set<JWSAlgorithm> acceptedAlgs, final long maxClockSkewSeconds, final long maxAgeSeconds,
			   final SingleUseChecker<DPoPProofUse> singleUseChecker) {
		if (acceptedAlgs == null || acceptedAlgs.isEmpty()) throw new IllegalArgumentException("The accepted JWS algorithms must not be null or empty");
		for (JWSAlgorithm a : acceptedAlgs)
			if (!ASYMMETRIC_ALGS.contains(a)) throw new IllegalArgumentException("Unsupported DPoP JWS algorithm: " + a);
		this.acceptedAlgs = Collections.unmodifiableSet(new LinkedHashSet<>(acceptedAlgs));
		this.maxClockSkewSeconds = maxClockSkewSeconds;
		this.maxAgeSeconds = maxAgeSeconds;
		this.singleUseChecker = singleUseChecker;
	}

	public long getMaxAge() { return maxAgeSeconds; }

	private static URI stripQueryAndFragment(final URI uri) {
		try {
			return new URI(uri.getScheme() != null ? uri.getScheme().toLowerCase(Locale.ROOT) : null,
				uri.getRawAuthority() != null ? uri.getAuthority().toLowerCase(Locale.ROOT) : null,
				uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath(), null, null).normalize();
		} catch (java.net.URISyntaxException e) {
			return uri;
		}
	}

	private static JWSVerifier verifierFor(final JWK jwk) throws JOSEException {
		if (jwk instanceof RSAKey) return new RSASSAVerifier((RSAKey) jwk);
		if (jwk instanceof ECKey) return new ECDSAVerifier((ECKey) jwk);
		if (jwk instanceof OctetKeyPair) return new Ed25519Verifier((OctetKeyPair) jwk);
		throw new JOSEException("Unsupported DPoP proof JWK type: " + jwk.getKeyType());
	}

	/**
	 * Verifies a proof for the HTTP method and URI: header (typ, alg, public
	 * jwk), signature, jti, htm, htu, iat window, nonce, ath (if an access
	 * token is given) and replay; returns the JWK thumbprint.
	 */
	JWKThumbprintConfirmation verify(final String method, final URI uri, final DPoPIssuer issuer, final SignedJWT proof,
					 final DPoPAccessToken accessToken, final Nonce nonce)
		throws InvalidDPoPProofException, JOSEException {

		if (proof == null) throw new InvalidDPoPProofException("Missing required DPoP proof");
		JWSHeader header = proof.getHeader();
		if (header.getType() == null || !TYPE.equalsIgnoreCase(header.getType().getType()))
			throw new InvalidDPoPProofException("Invalid DPoP proof: The typ must be " + TYPE);
		if (!acceptedAlgs.contains(header.getAlgorithm()))
			throw new InvalidDPoPProofException("Invalid DPoP proof: Unsupported JWS algorithm: " + header.getAlgorithm());
		JWK jwk = header.getJWK();
		if (jwk == null) throw new InvalidDPoPProofException("Invalid DPoP proof: Missing or invalid jwk header parameter");
		if (jwk.isPrivate()) throw new InvalidDPoPProofException("Invalid DPoP proof: The jwk header parameter must be a public key");

		boolean valid;
		try {
			valid = proof.verify(verifierFor(jwk));
		} catch (JOSEException e) {
			throw new InvalidDPoPProofException("Invalid DPoP proof: " + e.getMessage(), e);
		}
		if (!valid) throw new InvalidDPoPProofException("Invalid DPoP proof: Bad JWS signature");

		JWTClaimsSet claims;
		try {
			claims = proof.getJWTClaimsSet();
		} catch (java.text.ParseException e) {
			throw new InvalidDPoPProofException("Invalid DPoP proof: " + e.getMessage(), e);
		}
		String jti = claims.getJWTID();
		if (jti == null || jti.isBlank()) throw new InvalidDPoPProofException("Invalid DPoP proof: Missing jti claim");
		Object htm = claims.getClaim("htm");
		if (!(htm instanceof String) || !method.equals(htm)) throw new InvalidDPoPProofException("Invalid DPoP proof: The htm claim must be " + method);
		Object htu = claims.getClaim("htu");
		URI htuURI;
		try {
			htuURI = htu instanceof String ? new URI((String) htu) : null;
		} catch (java.net.URISyntaxException e) {
			htuURI = null;
		}
		if (htuURI == null || !stripQueryAndFragment(htuURI).equals(stripQueryAndFragment(uri)))
			throw new InvalidDPoPProofException("Invalid DPoP proof: The htu claim must be " + stripQueryAndFragment(uri));
		Date iat = claims.getIssueTime();
		if (iat == null) throw new InvalidDPoPProofException("Invalid DPoP proof: Missing iat claim");
		long now = System.currentTimeMillis();
		if (iat.getTime() > now + maxClockSkewSeconds * 1000L) throw new InvalidDPoPProofException("Invalid DPoP proof: The iat claim is ahead of the current time");
		if (iat.getTime() < now - (maxAgeSeconds + maxClockSkewSeconds) * 1000L) throw new InvalidDPoPProofException("Invalid DPoP proof: The iat claim is too old");
		if (nonce != null && !nonce.getValue().equals(claims.getClaim("nonce")))
			throw new InvalidDPoPProofException("Invalid DPoP proof: Missing or unexpected nonce claim");
		if (accessToken != null) {
			Object ath = claims.getClaim("ath");
			String expected;
			try {
				expected = Base64URL.encode(MessageDigest.getInstance("SHA-256").digest(accessToken.getValue().getBytes(StandardCharsets.US_ASCII))).toString();
			} catch (java.security.NoSuchAlgorithmException e) {
				throw new JOSEException(e.getMessage(), e);
			}
			if (!(ath instanceof String) || !expected.equals(ath)) throw new InvalidDPoPProofException("Invalid DPoP proof: Missing or bad ath claim");
		}
		if (singleUseChecker != null) {
			try {
				singleUseChecker.markAsUsed(new DPoPProofUse(issuer, new JWTID(jti), maxAgeSeconds + maxClockSkewSeconds));
			} catch (AlreadyUsedException e) {
				throw new InvalidDPoPProofException("Detected DPoP proof replay: " + e.getMessage(), e);
			}
		}
		return JWKThumbprintConfirmation.of(jwk);
	}
}
