package com.nimbusds.openid.connect.provider.common;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.KeyType;
import com.nimbusds.jose.jwk.RSAKey;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
 * Static helpers converting JWKs into JCA keys.
 */
public final class JWKUtils {

	
	/**
	 * Key conversion utility method.
	 *
	 * @param jwks The JWK set that contains public keys. Must not be
	 *             {@code null}.
	 *
	 * @return The converted public keys.
	 *
	 * @throws JOSEException If conversion failed.
	 */
	public static List<PublicKey> convertPublicKeys(final Collection<JWK> jwks)
		throws JOSEException {

		List<PublicKey> out = new LinkedList<>();

		for (JWK jwk: jwks) {

			// Keys of other types, such as OKP or oct, are skipped silently, so the output can be
			// shorter than the input.
			if (KeyType.RSA.equals(jwk.getKeyType())) {

				// The cast relies on a JWK reporting key type RSA being an RSAKey instance.
				RSAKey rsaKey = (RSAKey) jwk;
				out.add(rsaKey.toRSAPublicKey());
			} else if (KeyType.EC.equals(jwk.getKeyType())) {

				ECKey ecKey = (ECKey) jwk;
				out.add(ecKey.toECPublicKey());
			}
		}

		return out;
	}


	/**
	 * Key conversion utility method.
	 *
	 * @param jwks The JWK set that contains private keys. Must not be
	 *             {@code null}.
	 *
	 * @return The converted private keys.
	 *
	 * @throws JOSEException If conversion failed.
	 */
	public static List<PrivateKey> convertPrivateKeys(final Collection<JWK> jwks)
		throws JOSEException {

		List<PrivateKey> out = new LinkedList<>();

		for (JWK jwk: jwks) {

			// Same type filter as for public keys; non-RSA, non-EC keys are dropped without error.
			if (KeyType.RSA.equals(jwk.getKeyType())) {

				RSAKey rsaKey = (RSAKey) jwk;
				// For a public-only RSA JWK this may yield null and add a null entry, because the
				// key type alone is checked.
				out.add(rsaKey.toRSAPrivateKey());
			} else if (KeyType.EC.equals(jwk.getKeyType())) {

				ECKey ecKey = (ECKey) jwk;
				out.add(ecKey.toECPrivateKey());
			}
		}

		return out;
	}
}
