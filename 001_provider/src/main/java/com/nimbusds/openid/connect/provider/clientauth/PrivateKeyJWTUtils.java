package com.nimbusds.openid.connect.provider.clientauth;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.jwk.JWKMatcher;
import com.nimbusds.jose.jwk.KeyType;
import com.nimbusds.jose.util.Base64;
import com.nimbusds.jose.util.X509CertChainUtils;
import com.nimbusds.oauth2.sdk.auth.verifier.InvalidClientException;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;

import java.security.cert.X509Certificate;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.text.ParseException;
import java.util.List;

/**
 * Private key JWT client authentication utilities.
 */
class PrivateKeyJWTUtils {
	
	
	/**
	 * Ensures the specified JWS header is compliant with the registered
	 * JWS algorithm for the specified client.
	 *
	 * @param jwsHeader  The JWS header to verify. Must not be
	 *                   {@code null}.
	 * @param clientInfo The client information, including the client
	 *                   registered metadata. Must not be null.
	 *
	 * @throws InvalidClientException If the algorithm in the JWS header
	 *                                is not compliant with the
	 *                                registered one.
	 */
	static void ensureRegisteredJWSAlg(final JWSHeader jwsHeader, final OIDCClientInformation clientInfo)
		throws InvalidClientException {
		
		// Verify the algorithm is as registered
		JWSAlgorithm registeredAlg = clientInfo.getMetadata().getTokenEndpointAuthJWSAlg();
		
		// A missing registered algorithm is a server-side registration fault, so it raises
		// ProviderException, not an invalid-client error.
		if (registeredAlg == null) {
			throw new ProviderException("Client " + clientInfo.getID() + " has no registered JWS algorithm for private_key_jwt authentication");
		}
		
		// The header algorithm must equal the registered one exactly, so a client registered for
		// RS256 presenting PS256 is rejected.
		if (! registeredAlg.equals(jwsHeader.getAlgorithm())) {
			throw new InvalidClientException("The client is registered for private_key_jwt authentication with " + registeredAlg + ", not " + jwsHeader.getAlgorithm());
		}
	}
	
	
	/**
	 * Creates a matcher for an RSA or EC key for the specified JWS
	 * header.
	 *
	 * @param jwsHeader The JWS header. Must not be {@code null}.
	 * @param withX5C   {@code true} if an X.509 certificate chain is
	 *                  included in the JWS header, {@code false} if
	 *                  not.
	 *
	 * @return The corresponding JWK selection matcher.
	 */
	static JWKMatcher createJWKMatcher(final JWSHeader jwsHeader, final boolean withX5C) {
		
		KeyType keyType;
		
		// Only RSA and EC families are accepted; any other algorithm, including HMAC, is treated
		// as a provider fault.
		if (JWSAlgorithm.Family.RSA.contains(jwsHeader.getAlgorithm())) {
			keyType = KeyType.RSA;
		} else if (JWSAlgorithm.Family.EC.contains(jwsHeader.getAlgorithm())) {
			keyType = KeyType.EC;
		} else {
			throw new ProviderException("Unsupported JWS algorithm: " + jwsHeader.getAlgorithm());
		}
		
		// A null key ID or thumbprint from the header leaves that criterion unconstrained in the
		// matcher.
		return new JWKMatcher.Builder()
			.keyType(keyType)
			.keyID(jwsHeader.getKeyID())
			.x509CertSHA256Thumbprint(jwsHeader.getX509CertSHA256Thumbprint())
			.hasX509CertChain(withX5C)
			.build();
	}
	
	
	/**
	 * Parses the specified encoded X.509 certificate chain from the JWS
	 * header of the JWT client assertion.
	 *
	 * @param jwsHeader The JWS header. Must not be {@code null}.
	 *
	 * @return The parsed certificate chain.
	 *
	 * @throws InvalidClientException If the certificate chain failed to
	 *                                parse, has a zero length or its
	 *                                first certificate doesn't match
	 *                                the JWS algorithm.
	 */
	static List<X509Certificate> parseX5C(final JWSHeader jwsHeader)
		throws InvalidClientException {
		
		// The algorithm is checked against the first certificate only, which must hold the signing
		// key; the size check in the overload guarantees get(0) exists.
		final List<X509Certificate> x5c = parseX5C(jwsHeader.getX509CertChain());
		ensureAlgorithmMatch(x5c.get(0), jwsHeader.getAlgorithm());
		return x5c;
	}
	
	
	/**
	 * Parses the specified encoded X.509 certificate chain.
	 *
	 * @param x5c The encoded X.509 certificate chain.
	 *
	 * @return The parsed certificate chain.
	 *
	 * @throws InvalidClientException If the certificate chain failed to
	 *                                parse or has a zero length.
	 */
	static List<X509Certificate> parseX5C(final List<Base64> x5c)
		throws InvalidClientException {
		
		
		final List<X509Certificate> chain;
		try {
			chain = X509CertChainUtils.parse(x5c);
		} catch (ParseException e) {
			throw new InvalidClientException("Illegal private_key_jwt x5c: " + e.getMessage());
		}
		
		// A chain that parses to no certificates is rejected, so callers may index the first
		// element.
		if (chain.size() < 1) {
			throw new InvalidClientException("Illegal private_key_jwt x5c: Empty chain");
		}
		
		return chain;
	}
	
	
	/**
	 * Ensures the public key of the specified X.509 certificate matches
	 * the specified JWS algorithm.
	 *
	 * @param cert The certificate. Must not be {@code null}.
	 * @param alg  The JWS algorithm. Must not be {@code null}.
	 *
	 * @throws InvalidClientException If the algorithm doesn't match the
	 *                                public key.
	 */
	static void ensureAlgorithmMatch(final X509Certificate cert, final JWSAlgorithm alg)
		throws InvalidClientException {
		
		// Algorithm family and key type must agree, so an RS256 header with an EC certificate
		// falls through to the invalid-client error.
		if (JWSAlgorithm.Family.RSA.contains(alg)) {
			if (cert.getPublicKey() instanceof RSAKey) {
				// OK
				return;
			}
		} else if (JWSAlgorithm.Family.EC.contains(alg)) {
			if (cert.getPublicKey() instanceof ECKey) {
				// OK
				return;
			}
		} else {
			// Reached only for algorithms outside RSA and EC, which the matcher would already have
			// rejected.
			throw new ProviderException("Unsupported JWS algorithm: " + alg);
		}
		
		throw new InvalidClientException("Illegal private_key_jwt x5c: Certificate public " + cert.getPublicKey().getAlgorithm() + " key doesn't match the JWS algorithm " + alg);
	}
	
	
	/**
	 * Prevents public instantiation.
	 */
	private PrivateKeyJWTUtils() {
		// nop
	}
}
