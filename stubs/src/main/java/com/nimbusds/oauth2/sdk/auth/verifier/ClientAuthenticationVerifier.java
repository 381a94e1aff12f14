// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk.auth.verifier;

import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.*;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.ECDSAVerifier;
import com.nimbusds.jose.crypto.MACVerifier;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.oauth2.sdk.auth.*;
import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.JWTID;

/**
 * Verifies client authentication: secrets (constant time), JWT assertions
 * (RFC 7523 section 3: signature, iss = sub = client_id, aud, exp, nbf,
 * optional jti replay check) and mutual TLS (RFC 8705).
 */
public class ClientAuthenticationVerifier<T> {

	/** Max clock skew in seconds for JWT exp / nbf checks. */
	public static final long MAX_CLOCK_SKEW_SECONDS = 60L;

	private final ClientCredentialsSelector<T> selector;
	private final PKIClientX509CertificateBindingVerifier<?> certBindingVerifier;
	private final Set<Audience> expectedAudience;
	private final JWTAudienceCheck audCheck;
	private final ExpendedJTIChecker<T> jtiChecker;
	private final long expMaxAhead;

	/**
	 * @param expMaxAhead Max seconds a JWT exp may lie in the future, zero
	 *                    or negative for no limit.
	 */
	public ClientAuthenticationVerifier(final ClientCredentialsSelector<T> selector,
					    final PKIClientX509CertificateBindingVerifier<?> certBindingVerifier,
					    final Set<Audience> expectedAudience,
					    final JWTAudienceCheck audCheck,
					    final ExpendedJTIChecker<T> jtiChecker,
					    final long expMaxAhead) {
		this.selector = Objects.requireNonNull(selector);
		this.certBindingVerifier = certBindingVerifier;
		this.expectedAudience = Collections.unmodifiableSet(new HashSet<>(expectedAudience));
		this.audCheck = audCheck != null ? audCheck : JWTAudienceCheck.LEGACY;
		this.jtiChecker = jtiChecker;
		this.expMaxAhead = expMaxAhead;
	}

	/** Verifies the client authentication, returns normally on success. */
	public void verify(final ClientAuthentication auth, final Set<Hint> hints, final Context<T> context) throws InvalidClientException, JOSEException {
		ClientID clientID = auth.getClientID();
		if (auth instanceof PlainClientSecret) {
			List<Secret> secrets = selector.selectClientSecrets(clientID, auth.getMethod(), context);
			if (secrets == null || secrets.isEmpty()) throw InvalidClientException.NO_REGISTERED_SECRET;
			Secret presented = ((PlainClientSecret) auth).getClientSecret();
			for (Secret s : secrets) if (s != null && s.equals(presented)) return;
			throw InvalidClientException.BAD_SECRET;
		}
		if (auth instanceof ClientSecretJWT) {
			SignedJWT jwt = ((ClientSecretJWT) auth).getClientAssertion();
			List<Secret> secrets = selector.selectClientSecrets(clientID, auth.getMethod(), context);
			if (secrets == null || secrets.isEmpty()) throw InvalidClientException.NO_REGISTERED_SECRET;
			boolean ok = false;
			for (Secret s : secrets) {
				if (s == null || s.getValueBytes() == null) continue;
				try {
					if (jwt.verify(new MACVerifier(s.getValueBytes()))) { ok = true; break; }
				} catch (JOSEException e) {
					// Secret too short for the HMAC algorithm: no match
				}
			}
			if (!ok) throw InvalidClientException.BAD_JWT_HMAC;
			verifyClaims((JWTAuthentication) auth, context);
			return;
		}
		if (auth instanceof PrivateKeyJWT) {
			SignedJWT jwt = ((PrivateKeyJWT) auth).getClientAssertion();
			boolean remote = hints != null && hints.contains(Hint.CLIENT_HAS_REMOTE_JWK_SET);
			List<? extends PublicKey> keys = selector.selectPublicKeys(clientID, auth.getMethod(), jwt.getHeader(), false, context);
			boolean ok = verifySignature(jwt, keys);
			if (!ok && remote) ok = verifySignature(jwt, selector.selectPublicKeys(clientID, auth.getMethod(), jwt.getHeader(), true, context));
			if (!ok) throw (keys == null || keys.isEmpty()) && !remote ? InvalidClientException.NO_MATCHING_JWK : InvalidClientException.BAD_JWT_SIGNATURE;
			verifyClaims((JWTAuthentication) auth, context);
			return;
		}
		if (auth instanceof SelfSignedTLSClientAuthentication) {
			X509Certificate cert = ((TLSClientAuthentication) auth).getClientX509Certificate();
			if (cert == null) throw new InvalidClientException("Missing client X.509 certificate");
			boolean remote = hints != null && hints.contains(Hint.CLIENT_HAS_REMOTE_JWK_SET);
			if (matchesPublicKey(cert, selector.selectPublicKeys(clientID, auth.getMethod(), null, false, context))) return;
			if (remote && matchesPublicKey(cert, selector.selectPublicKeys(clientID, auth.getMethod(), null, true, context))) return;
			throw InvalidClientException.BAD_SELF_SIGNED_CLIENT_CERTIFICATE;
		}
		if (auth instanceof PKITLSClientAuthentication) {
			X509Certificate cert = ((TLSClientAuthentication) auth).getClientX509Certificate();
			if (cert == null) throw new InvalidClientException("Missing client X.509 certificate");
			if (certBindingVerifier == null) throw new InvalidClientException("Mutual TLS client authentication (tls_client_auth) not supported");
			@SuppressWarnings("unchecked")
			PKIClientX509CertificateBindingVerifier<Object> v = (PKIClientX509CertificateBindingVerifier<Object>) certBindingVerifier;
			@SuppressWarnings("unchecked")
			Context<Object> ctx = (Context<Object>) (Context<?>) context;
			v.verifyCertificateBinding(clientID, cert, ctx);
			return;
		}
		throw new InvalidClientException("Unsupported client authentication method: " + auth.getMethod());
	}

	private static boolean matchesPublicKey(final X509Certificate cert, final List<? extends PublicKey> keys) {
		if (keys == null) return false;
		PublicKey certKey = cert.getPublicKey();
		for (PublicKey k : keys) {
			if (k != null && Arrays.equals(k.getEncoded(), certKey.getEncoded())) {
				try {
					cert.verify(certKey); // self-signed: the signature must verify with its own key
					return true;
				} catch (Exception e) {
					return false;
				}
			}
		}
		return false;
	}

	private static boolean verifySignature(final SignedJWT jwt, final List<? extends PublicKey> keys) throws JOSEException {
		if (keys == null) return false;
		for (PublicKey k : keys) {
			try {
				JWSVerifier verifier;
				if (k instanceof RSAPublicKey) verifier = new RSASSAVerifier((RSAPublicKey) k);
				else if (k instanceof ECPublicKey) verifier = new ECDSAVerifier((ECPublicKey) k);
				else continue;
				if (jwt.verify(verifier)) return true;
			} catch (JOSEException e) {
				// Key / algorithm mismatch: try the next key
			}
		}
		return false;
	}

	private void verifyClaims(final JWTAuthentication auth, final Context<T> context) throws InvalidClientException {
		JWTClaimsSet claims;
		try {
			claims = auth.getClientAssertion().getJWTClaimsSet();
		} catch (java.text.ParseException e) {
			throw new InvalidClientException("Invalid client JWT assertion claims: " + e.getMessage());
		}
		String clientID = auth.getClientID().getValue();
		if (!clientID.equals(claims.getIssuer()) || !clientID.equals(claims.getSubject()))
			throw new InvalidClientException("Bad JWT iss or sub: must be the client_id");
		List<String> aud = claims.getAudience();
		if (aud == null || aud.isEmpty()) throw new InvalidClientException("Missing JWT audience (aud) claim");
		if (audCheck == JWTAudienceCheck.STRICT) {
			if (aud.size() != 1 || !expectedAudience.contains(new Audience(aud.get(0))))
				throw new InvalidClientException("Bad JWT audience (aud): must be a single value equal to the issuer");
		} else {
			boolean match = false;
			for (String a : aud) if (a != null && !a.isBlank() && expectedAudience.contains(new Audience(a))) { match = true; break; }
			if (!match) throw new InvalidClientException("Bad JWT audience (aud) claim");
		}
		Date exp = claims.getExpirationTime();
		if (exp == null) throw new InvalidClientException("Missing JWT expiration (exp) claim");
		long now = System.currentTimeMillis();
		if (exp.getTime() + MAX_CLOCK_SKEW_SECONDS * 1000L < now) throw new InvalidClientException("Expired JWT");
		if (expMaxAhead > 0 && exp.getTime() > now + (expMaxAhead + MAX_CLOCK_SKEW_SECONDS) * 1000L)
			throw new InvalidClientException("JWT expiration too far ahead, max " + expMaxAhead + " seconds");
		Date nbf = claims.getNotBeforeTime();
		if (nbf != null && nbf.getTime() - MAX_CLOCK_SKEW_SECONDS * 1000L > now) throw new InvalidClientException("JWT before use time");
		if (jtiChecker != null) {
			String jti = claims.getJWTID();
			if (jti == null || jti.isBlank()) throw new InvalidClientException("Missing JWT ID (jti) claim");
			JWTID id = new JWTID(jti);
			if (jtiChecker.isExpended(id, auth.getClientID(), auth.getMethod(), context))
				throw new InvalidClientException("Detected JWT ID replay");
			jtiChecker.markExpended(id, exp, auth.getClientID(), auth.getMethod(), context);
		}
	}
}
