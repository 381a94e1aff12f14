package com.nimbusds.openid.connect.provider.jwkset;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKMatcher;
import com.nimbusds.jose.jwk.JWKSelector;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyType;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.OctetKeyPair;
import com.nimbusds.jose.jwk.OctetSequenceKey;
import com.nimbusds.jose.jwk.RSAKey;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Specifies which keys of the OpenID provider (OP) and the federation JWK
 * sets serve which purpose, and loads them.
 *
 * <p>OP JWK set:
 *
 * <ul>
 *     <li>Rotated RSA, EC and EdDSA signing keys: private keys with
 *         {@code "use":"sig"}, the first one is used for signing, all for
 *         verification.
 *     <li>Rotated access token direct encryption keys: {@code "kty":"oct"}
 *         with {@code "use":"enc"} and a size matching the content
 *         encryption method, any key ID other than the reserved ones below.
 *     <li>HMAC key: {@code "kty":"oct"}, {@code "use":"sig"},
 *         {@code "kid":"hmac"}, at least 256 bits.
 *     <li>Subject encryption key: {@code "kty":"oct"}, {@code "use":"enc"},
 *         {@code "kid":"subject-encrypt"}, 256, 384 or 512 bits (AES SIV).
 *     <li>Refresh token encryption key: {@code "kty":"oct"},
 *         {@code "use":"enc"}, {@code "kid":"refresh-token-encrypt"}, 128,
 *         192 or 256 bits (AES).
 * </ul>
 *
 * <p>Federation JWK set: rotated RSA signing keys.
 */
public final class JWKsSpec {
	
	
	/**
	 * The key ID of the HMAC key.
	 */
	public static final String HMAC_KEY_ID = "hmac";
	
	
	/**
	 * The key ID of the subject encryption key.
	 */
	public static final String SUBJECT_ENCRYPTION_KEY_ID = "subject-encrypt";
	
	
	/**
	 * The key ID of the refresh token encryption key.
	 */
	public static final String REFRESH_TOKEN_ENCRYPTION_KEY_ID = "refresh-token-encrypt";
	
	
	/**
	 * The minimum RSA key size, in bits.
	 */
	public static final int MIN_RSA_KEY_BIT_LENGTH = 2048;
	
	
	/**
	 * OpenID provider (OP) JWK set keys.
	 */
	public static final class OP {
		
		
		/**
		 * Rotated RSA signing keys.
		 */
		public static final class RotatedRSASigning {
			
			
			/**
			 * Creates a matcher for the RSA signing keys. An RSA key
			 * can produce all RSA JWS algorithms, hence the algorithm
			 * doesn't narrow the match.
			 *
			 * @param alg The JWS algorithm, {@code null} if not
			 *            specified.
			 *
			 * @return The JWK matcher.
			 */
			public static JWKMatcher createKeyMatcher(final @Nullable JWSAlgorithm alg) {
				return rsaSigningMatcher();
			}
			
			
			/**
			 * Loads the RSA signing keys.
			 *
			 * @param jwkSet The OP JWK set. Must not be {@code null}.
			 * @param alg    The JWS algorithm.
			 *
			 * @return The RSA keys, empty list if none.
			 *
			 * @throws JOSEException If a key is invalid.
			 */
			public static List<RSAKey> loadKeys(final JWKSet jwkSet, final @Nullable JWSAlgorithm alg)
				throws JOSEException {
				return loadRSASigningKeys(jwkSet);
			}
			
			
			private RotatedRSASigning() {}
		}
		
		
		/**
		 * Rotated EC signing keys.
		 */
		public static final class RotatedECSigning {
			
			
			/**
			 * Creates a matcher for the EC signing keys with the
			 * curve of the specified EC JWS algorithm.
			 *
			 * @param alg The EC JWS algorithm. Must not be
			 *            {@code null}.
			 *
			 * @return The JWK matcher.
			 */
			public static JWKMatcher createKeyMatcher(final JWSAlgorithm alg) {
				
				Set<Curve> curves = Curve.forJWSAlgorithm(alg);
				if (curves == null || curves.isEmpty()) {
					throw new IllegalArgumentException("Not an EC JWS algorithm: " + alg);
				}
				return new JWKMatcher.Builder()
					.keyType(KeyType.EC)
					.keyUses(KeyUse.SIGNATURE)
					.curves(curves)
					.privateOnly(true)
					.build();
			}
			
			
			/**
			 * Loads the EC signing keys for the specified EC JWS
			 * algorithm.
			 *
			 * @param jwkSet The OP JWK set. Must not be {@code null}.
			 * @param alg    The EC JWS algorithm. Must not be
			 *               {@code null}.
			 *
			 * @return The EC keys, empty list if none.
			 *
			 * @throws JOSEException If a key is invalid.
			 */
			public static List<ECKey> loadKeys(final JWKSet jwkSet, final JWSAlgorithm alg)
				throws JOSEException {
				
				List<ECKey> keys = new LinkedList<>();
				for (JWK jwk: new JWKSelector(createKeyMatcher(alg)).select(jwkSet)) {
					ECKey ecKey = (ECKey) jwk;
					ecKey.toECPublicKey(); // checks the point is on the curve
					keys.add(ecKey);
				}
				return keys;
			}
			
			
			private RotatedECSigning() {}
		}
		
		
		/**
		 * Rotated EdDSA (Ed25519) signing keys.
		 */
		public static final class RotatedEdDSASigning {
			
			
			/**
			 * The matcher for the Ed25519 signing keys.
			 */
			public static final JWKMatcher KEY_MATCHER = new JWKMatcher.Builder()
				.keyUses(KeyUse.SIGNATURE)
				.curve(Curve.Ed25519)
				.privateOnly(true)
				.build();
			
			
			/**
			 * Loads the Ed25519 signing keys.
			 *
			 * @param jwkSet The OP JWK set. Must not be {@code null}.
			 *
			 * @return The Ed25519 keys, empty list if none.
			 *
			 * @throws JOSEException If a key is invalid.
			 */
			public static List<OctetKeyPair> loadKeys(final JWKSet jwkSet)
				throws JOSEException {
				
				List<OctetKeyPair> keys = new LinkedList<>();
				for (JWK jwk: new JWKSelector(KEY_MATCHER).select(jwkSet)) {
					if (! (jwk instanceof OctetKeyPair)) {
						throw new JOSEException("The Ed25519 key " + jwk.getKeyID() + " must be an octet key pair");
					}
					keys.add((OctetKeyPair) jwk);
				}
				return keys;
			}
			
			
			private RotatedEdDSASigning() {}
		}
		
		
		/**
		 * Rotated access token direct (dir) encryption keys.
		 */
		public static final class RotatedAccessTokenDirectEncryption {
			
			
			/**
			 * Loads the access token direct encryption keys for the
			 * specified content encryption method.
			 *
			 * @param jwkSet The OP JWK set. Must not be {@code null}.
			 * @param enc    The content encryption method. Must not
			 *               be {@code null}.
			 *
			 * @return The AES keys, empty list if none.
			 *
			 * @throws JOSEException If the encryption method is not
			 *                       supported.
			 */
			public static List<SecretKey> loadKeys(final JWKSet jwkSet, final EncryptionMethod enc)
				throws JOSEException {
				
				int bitLength = cekBitLength(enc);
				
				List<SecretKey> keys = new LinkedList<>();
				for (JWK jwk: new JWKSelector(new JWKMatcher.Builder()
					.keyType(KeyType.OCT)
					.keyUses(KeyUse.ENCRYPTION)
					.build()).select(jwkSet)) {
					
					if (SUBJECT_ENCRYPTION_KEY_ID.equals(jwk.getKeyID()) || REFRESH_TOKEN_ENCRYPTION_KEY_ID.equals(jwk.getKeyID())) {
						continue;
					}
					byte[] keyBytes = toKeyBytes(jwk);
					if (keyBytes.length * 8 == bitLength) {
						keys.add(new SecretKeySpec(keyBytes, "AES"));
					}
				}
				return keys;
			}
			
			
			private RotatedAccessTokenDirectEncryption() {}
		}
		
		
		/**
		 * The HMAC key.
		 */
		public static final class HMAC {
			
			
			/**
			 * Loads the HMAC key.
			 *
			 * @param jwkSet The OP JWK set. Must not be {@code null}.
			 *
			 * @return The HMAC key.
			 *
			 * @throws JOSEException If the key is missing or invalid.
			 */
			public static SecretKey loadKey(final JWKSet jwkSet)
				throws JOSEException {
				
				byte[] keyBytes = loadSecret(jwkSet, HMAC_KEY_ID, KeyUse.SIGNATURE, "HMAC");
				if (keyBytes.length < 32) {
					throw new JOSEException("The HMAC key must be at least 256 bits long");
				}
				return new SecretKeySpec(keyBytes, "HmacSHA256");
			}
			
			
			private HMAC() {}
		}
		
		
		/**
		 * The subject (pairwise identifier) encryption key.
		 */
		public static final class SubjectEncryption {
			
			
			/**
			 * Loads the AES SIV subject encryption key.
			 *
			 * @param jwkSet The OP JWK set. Must not be {@code null}.
			 *
			 * @return The AES key.
			 *
			 * @throws JOSEException If the key is missing or invalid.
			 */
			public static SecretKey loadKey(final JWKSet jwkSet)
				throws JOSEException {
				
				byte[] keyBytes = loadSecret(jwkSet, SUBJECT_ENCRYPTION_KEY_ID, KeyUse.ENCRYPTION, "subject encryption");
				if (keyBytes.length != 32 && keyBytes.length != 48 && keyBytes.length != 64) {
					throw new JOSEException("The subject encryption key must be 256, 384 or 512 bits long");
				}
				return new SecretKeySpec(keyBytes, "AES");
			}
			
			
			private SubjectEncryption() {}
		}
		
		
		/**
		 * The refresh token encryption key.
		 */
		public static final class RefreshTokenEncryption {
			
			
			/**
			 * Loads the AES refresh token encryption key.
			 *
			 * @param jwkSet The OP JWK set. Must not be {@code null}.
			 *
			 * @return The AES key.
			 *
			 * @throws JOSEException If the key is missing or invalid.
			 */
			public static SecretKey loadKey(final JWKSet jwkSet)
				throws JOSEException {
				
				byte[] keyBytes = loadSecret(jwkSet, REFRESH_TOKEN_ENCRYPTION_KEY_ID, KeyUse.ENCRYPTION, "refresh token encryption");
				if (keyBytes.length != 16 && keyBytes.length != 24 && keyBytes.length != 32) {
					throw new JOSEException("The refresh token encryption key must be 128, 192 or 256 bits long");
				}
				return new SecretKeySpec(keyBytes, "AES");
			}
			
			
			private RefreshTokenEncryption() {}
		}
		
		
		private OP() {}
	}
	
	
	/**
	 * Federation JWK set keys.
	 */
	public static final class Federation {
		
		
		/**
		 * Rotated RSA signing keys.
		 */
		public static final class RotatedRSASigning {
			
			
			/**
			 * Loads the federation RSA signing keys.
			 *
			 * @param jwkSet The federation JWK set. Must not be
			 *               {@code null}.
			 * @param alg    The JWS algorithm.
			 *
			 * @return The RSA keys, empty list if none.
			 *
			 * @throws JOSEException If a key is invalid.
			 */
			public static List<RSAKey> loadKeys(final JWKSet jwkSet, final @Nullable JWSAlgorithm alg)
				throws JOSEException {
				return loadRSASigningKeys(jwkSet);
			}
			
			
			private RotatedRSASigning() {}
		}
		
		
		private Federation() {}
	}
	
	
	private static JWKMatcher rsaSigningMatcher() {
		
		return new JWKMatcher.Builder()
			.keyType(KeyType.RSA)
			.keyUses(KeyUse.SIGNATURE)
			.privateOnly(true)
			.build();
	}
	
	
	private static List<RSAKey> loadRSASigningKeys(final JWKSet jwkSet)
		throws JOSEException {
		
		List<RSAKey> keys = new LinkedList<>();
		for (JWK jwk: new JWKSelector(rsaSigningMatcher()).select(jwkSet)) {
			RSAKey rsaKey = (RSAKey) jwk;
			if (rsaKey.toRSAPublicKey().getModulus().bitLength() < MIN_RSA_KEY_BIT_LENGTH) {
				throw new JOSEException("The RSA signing key " + rsaKey.getKeyID() + " must be at least " + MIN_RSA_KEY_BIT_LENGTH + " bits long");
			}
			keys.add(rsaKey);
		}
		return keys;
	}
	
	
	private static byte[] loadSecret(final JWKSet jwkSet, final String keyID, final KeyUse use, final String purpose)
		throws JOSEException {
		
		List<JWK> matches = new JWKSelector(new JWKMatcher.Builder()
			.keyType(KeyType.OCT)
			.keyUses(use)
			.keyID(keyID)
			.build()).select(jwkSet);
		
		if (matches.isEmpty()) {
			throw new JOSEException("Missing " + purpose + " key: kty=oct use=" + use + " kid=" + keyID);
		}
		return toKeyBytes(matches.get(0));
	}
	
	
	private static byte[] toKeyBytes(final JWK jwk)
		throws JOSEException {
		
		if (! (jwk instanceof OctetSequenceKey)) {
			throw new JOSEException("The key " + jwk.getKeyID() + " must be an octet sequence key");
		}
		byte[] keyBytes = ((OctetSequenceKey) jwk).toSecretKey().getEncoded();
		if (keyBytes == null || keyBytes.length == 0) {
			throw new JOSEException("The key " + jwk.getKeyID() + " has no key value");
		}
		return keyBytes;
	}
	
	
	private static int cekBitLength(final EncryptionMethod enc)
		throws JOSEException {
		
		switch (enc.getName()) {
			case "A128GCM": return 128;
			case "A192GCM": return 192;
			case "A256GCM":
			case "A128CBC-HS256":
			case "XC20P": return 256;
			case "A192CBC-HS384": return 384;
			case "A256CBC-HS512": return 512;
			default: throw new JOSEException("Unsupported content encryption method: " + enc);
		}
	}
	
	
	private JWKsSpec() {}
}
