package com.nimbusds.openid.connect.provider.discovery;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.OctetKeyPair;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.openid.connect.provider.ProviderException;

import java.util.LinkedList;
import java.util.List;

/**
 * Exports the public key fields of the keys in a JSON Web Key (JWK) set.
 */
class PublicJWKSetExporter {


	/**
	 * Exports the public key fields of keys in a JSON Web Key (JWK) set.
	 *
	 * @param opJWKSet The source JWK set. Not {@code null}.
	 *
	 * @return The public key fields / public JWK set.
	 */
	public static JWKSet export(final JWKSet opJWKSet) {

		// Each key is rebuilt from its public part, copying only the key use and key ID and, for
		// RSA and EC, the X.509 chain. Any other key type, such as a symmetric octet sequence key,
		// is left out. An empty input gives an empty set.
		List<JWK> publicKeys = new LinkedList<>();

		for (JWK jwk: opJWKSet.getKeys()) {

			if (jwk instanceof RSAKey) {

				RSAKey rsaJWK = (RSAKey)jwk;

				try {
					publicKeys.add(new RSAKey.Builder(rsaJWK.toRSAPublicKey())
						.keyUse(rsaJWK.getKeyUse())
						.keyID(rsaJWK.getKeyID())
						.x509CertChain(rsaJWK.getX509CertChain())
						.build());
				} catch (JOSEException e) {

					// One key that can't be converted aborts the whole export with an unchecked
					// exception.
					throw new ProviderException(e.getMessage(), e);
				}

			} else if (jwk instanceof ECKey) {

				ECKey ecJWK = (ECKey) jwk;

				try {
					publicKeys.add(new ECKey.Builder(ecJWK.getCurve(), ecJWK.toECPublicKey())
						.keyUse(ecJWK.getKeyUse())
						.keyID(ecJWK.getKeyID())
						.x509CertChain(ecJWK.getX509CertChain())
						.build());
				} catch (JOSEException e) {

					throw new ProviderException(e.getMessage(), e);
				}

			} else if (jwk instanceof OctetKeyPair) {

				OctetKeyPair okpJWK = (OctetKeyPair) jwk;

				// Only the curve and the public x value are carried over; the private d value and
				// any certificate chain are not.
				publicKeys.add(new OctetKeyPair.Builder(okpJWK.getCurve(), okpJWK.getX())
					.keyUse(okpJWK.getKeyUse())
					.keyID(okpJWK.getKeyID())
					.build());
			}
		}

		return new JWKSet(publicKeys);
	}
}
