package com.nimbusds.openid.connect.provider.reg.validation;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyType;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.openid.connect.provider.spi.reg.InvalidRegistrationException;

import net.jcip.annotations.Immutable;

/**
 * Validator of {@link JWKSet} for OpenID Connect client registration.
 */
@Immutable
final class PublicJWKSetValidator {
	
	
	/**
	 * Validates the specified JWK set for use with an OpenID Connect
	 * client registration. Ensures the public keys only are present.
	 *
	 * @param jwkSet The JWK set to validate, or {@code null} if no
	 *               JWK set has been supplied.
	 *
	 * @throws InvalidRegistrationException On a private or invalid RSA
	 *                                      key in the JWK set.
	 */
	public static void validate(final JWKSet jwkSet)
		throws InvalidRegistrationException {
	
		if (jwkSet == null) {
			return;
		}
		
		// The JWK#isPrivate method ensures only public keys pass validation
		for (JWK jwk : jwkSet.getKeys()) {
			
			// A private key in the set is rejected outright, not stripped, so the whole
			// registration fails.
			if (jwk.isPrivate()) {
				
				throw new InvalidRegistrationException("jwks / jwks_uri", "JWK set contains private key(s)");
			}
			
			if (KeyType.RSA.equals(jwk.getKeyType())) {
				// The cast holds because the library builds an RSAKey for every JWK of type RSA.
				RSAKey rsaKey = (RSAKey) jwk;
				
				try {
					// The result is discarded; the call only serves to prove the modulus and
					// exponent form a usable public key.
					rsaKey.toRSAPublicKey();
					
				} catch (JOSEException e) {
					String msg = "JWK set contains invalid RSA key";
					// The key ID is appended only when present, to point the client at the faulty
					// entry.
					if (rsaKey.getKeyID() != null) {
						msg = msg + " with ID " + rsaKey.getKeyID();
					}
					throw new InvalidRegistrationException("jwks / jwks_uri", msg);
				}
			}
		}
	}
	
	
	/**
	 * Prevents public instantiation.
	 */
	private PublicJWKSetValidator() {}
}
