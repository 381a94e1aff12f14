package com.nimbusds.openid.connect.provider.jwkset;

import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.JWKMatcher;
import com.nimbusds.jose.jwk.KeyType;
import com.nimbusds.jose.jwk.KeyUse;

import java.util.Set;

/**
 * Specifies the asymmetric encryption keys in the OpenID provider (OP) JWK
 * set, for decrypting JWTs (request objects, client assertions) that
 * clients encrypt to the OP.
 */
public final class JWKSetSpec {
	
	
	/**
	 * Rotated RSA encryption keys: private RSA keys with
	 * {@code "use":"enc"}.
	 */
	public static final class RotatedRSAEncryption {
		
		
		/**
		 * The RSA encryption key matcher.
		 */
		public static final JWKMatcher KEY_MATCHER = new JWKMatcher.Builder()
			.keyType(KeyType.RSA)
			.keyUses(KeyUse.ENCRYPTION)
			.privateOnly(true)
			.build();
		
		
		private RotatedRSAEncryption() {}
	}
	
	
	/**
	 * Rotated ECDH encryption keys: private EC keys with
	 * {@code "use":"enc"} on the P-256, P-384 or P-521 curve.
	 */
	public static final class RotatedECDHEncryption {
		
		
		/**
		 * The ECDH encryption key matcher.
		 */
		public static final JWKMatcher KEY_MATCHER = new JWKMatcher.Builder()
			.keyType(KeyType.EC)
			.keyUses(KeyUse.ENCRYPTION)
			.curves(Set.of(Curve.P_256, Curve.P_384, Curve.P_521))
			.privateOnly(true)
			.build();
		
		
		private RotatedECDHEncryption() {}
	}
	
	
	private JWKSetSpec() {}
}
