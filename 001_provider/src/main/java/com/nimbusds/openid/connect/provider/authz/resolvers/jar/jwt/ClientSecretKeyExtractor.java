package com.nimbusds.openid.connect.provider.authz.resolvers.jar.jwt;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.KeySourceException;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.jose.SecretKeyDerivation;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Derives Java keys from the registered client secret, so a null or expired secret is never turned
 * into a key.
 */
class ClientSecretKeyExtractor {

	
	/**
	 * Returns the active (non-expired) secret for the specified client.
	 *
	 * @param clientInfo The client information. Must not be
	 *                   {@code null}.
	 *
	 * @return The active secret.
	 *
	 * @throws KeySourceException Registered client secret is null or
	 *                            expired.
	 */
	static Secret getActiveSecret(final OIDCClientInformation clientInfo)
		throws KeySourceException {
		
		final Secret registeredSecret = clientInfo.getSecret();
		
		if (registeredSecret == null) {
			// Unspecified secret. Should never happen in practice.
			throw new KeySourceException("Inconsistent client registration: No registered secret for client " + clientInfo.getID());
		}
		
		// An expired secret is rejected even when it is still registered, so HMAC and direct-mode
		// keys stop working once it expires.
		if (registeredSecret.expired()) {
			throw new KeySourceException("Expired secret for client " + clientInfo.getID());
		}
		
		return registeredSecret;
	}
	
	
	/**
	 * Extracts a Java HMAC key from the registered (non-expired) client
	 * secret.
	 *
	 * @param clientInfo The client information. Must not be
	 *                   {@code null}.
	 *
	 * @return The HMAC key.
	 *
	 * @throws KeySourceException Registered client secret is null or
	 *                            expired.
	 */
	static SecretKey extractHMACKey(final OIDCClientInformation clientInfo)
		throws KeySourceException {
		
		Secret clientSecret = getActiveSecret(clientInfo);
		
		// The raw secret bytes are used as the HMAC key, with no derivation, so the key length
		// equals the secret length.
		return new SecretKeySpec(clientSecret.getValueBytes(), "HmacSha");
	}
	
	
	/**
	 * Extracts a Java AES key from the registered (non-expired) client
	 * secret.
	 *
	 * @param clientInfo The client information. Must not be
	 *                   {@code null}.
	 * @param jweHeader  The JWE header. Must not be {@code null}.
	 *
	 * @return The AES key.
	 *
	 * @throws KeySourceException Registered client secret is null, expired,
	 *                            or couldn't be converted to a key for
	 *                            decryption of the JWE.
	 */
	static SecretKey extractAESKey(final OIDCClientInformation clientInfo,
					   final JWEHeader jweHeader)
		throws KeySourceException {
		
		// The secret is checked for expiry before derivation, so an expired secret fails here with
		// a key source error.
		final Secret clientSecret = getActiveSecret(clientInfo);

		try {
			// AES 128/256 CEK key
			return SecretKeyDerivation.deriveSecretKey(clientSecret, jweHeader.getAlgorithm(), jweHeader.getEncryptionMethod());
			
		} catch (JOSEException e) {
			// The algorithm, encryption method and client_id go into the message so an unsupported
			// or mismatched combination can be traced to its client.
			throw new KeySourceException("Couldn't derive AES key for JWE JAR: alg=" + jweHeader.getAlgorithm() + " enc=" + jweHeader.getEncryptionMethod() + " client_id=" + clientInfo.getID() + ": " + e.getMessage(), e);
		}
	}
}
