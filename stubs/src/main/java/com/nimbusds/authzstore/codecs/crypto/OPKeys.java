// Stand-in for the maker's authorisation store key selection (only what this project needs).
package com.nimbusds.authzstore.codecs.crypto;

import java.util.List;

import javax.crypto.SecretKey;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.crypto.ECDSASigner;
import com.nimbusds.jose.crypto.Ed25519Signer;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.OctetKeyPair;
import com.nimbusds.jose.jwk.OctetSequenceKey;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.utils.CachingJWKSetLoader;


/**
 * Selects the keys the authorisation and session stores use from the
 * tenant's OP JWK set. Where keys are rotated the first matching key in
 * the set is the current one.
 */
public final class OPKeys {


	/** Returns the tenant's OP JWK set. */
	public static JWKSet load(final TenantContext tenantCtx) {
		JWKSet jwkSet = CachingJWKSetLoader.loadForOP(tenantCtx);
		if (jwkSet == null) {
			throw new IllegalStateException("No OP JWK set for the tenant");
		}
		return jwkSet;
	}


	private static boolean usable(final JWK jwk, final KeyUse use) {
		return jwk.getKeyUse() == null || use.equals(jwk.getKeyUse());
	}


	/**
	 * Returns the HMAC key: the "oct" key with ID "hmac", else the first
	 * other "oct" signing key of at least 256 bits.
	 */
	public static byte[] hmacKey(final TenantContext tenantCtx) {
		List<JWK> keys = load(tenantCtx).getKeys();
		for (JWK jwk : keys) {
			if (jwk instanceof OctetSequenceKey && "hmac".equalsIgnoreCase(jwk.getKeyID())) {
				return ((OctetSequenceKey) jwk).toByteArray();
			}
		}
		for (JWK jwk : keys) {
			if (jwk instanceof OctetSequenceKey oct && usable(jwk, KeyUse.SIGNATURE) && oct.toByteArray().length >= 32) {
				return oct.toByteArray();
			}
		}
		throw new IllegalStateException("No HMAC key (kty oct, kid hmac) in the OP JWK set");
	}


	/**
	 * Returns the direct encryption key of self-contained access tokens:
	 * the first "oct" encryption key, other than the subject and refresh
	 * token encryption keys, of 128 bits (A128GCM), else of 192 or 256
	 * bits.
	 */
	public static OctetSequenceKey accessTokenEncryptionKey(final TenantContext tenantCtx) {
		OctetSequenceKey found = null;
		for (JWK jwk : load(tenantCtx).getKeys()) {
			if (jwk instanceof OctetSequenceKey oct && KeyUse.ENCRYPTION.equals(jwk.getKeyUse())
				&& !"subject-encrypt".equals(jwk.getKeyID()) && !"refresh-token-encrypt".equals(jwk.getKeyID())) {
				int len = oct.toByteArray().length;
				if (len == 16) {
					return oct;
				}
				if (found == null && (len == 24 || len == 32)) {
					found = oct;
				}
			}
		}
		if (found == null) {
			throw new IllegalStateException("No access token encryption key (kty oct, use enc) in the OP JWK set");
		}
		return found;
	}


	/** Returns the AES key of the specified "oct" JWK. */
	public static SecretKey toAESKey(final OctetSequenceKey oct) {
		return oct.toSecretKey("AES");
	}


	/**
	 * Returns the current signing key for the specified JWS algorithm
	 * (RSA for RS / PS, EC of the matching curve for ES, Ed25519 for
	 * EdDSA) with a signer for it.
	 */
	public static KeyAndSigner signingKey(final JWSAlgorithm alg, final TenantContext tenantCtx)
		throws JOSEException {
		String name = alg.getName();
		for (JWK jwk : load(tenantCtx).getKeys()) {
			if (!jwk.isPrivate() || !usable(jwk, KeyUse.SIGNATURE)) {
				continue;
			}
			if ((name.startsWith("RS") || name.startsWith("PS")) && jwk instanceof RSAKey rsa) {
				return new KeyAndSigner(jwk, new RSASSASigner(rsa.toPrivateKey()));
			}
			if (name.startsWith("ES") && jwk instanceof ECKey ec) {
				java.util.Set<Curve> curves = Curve.forJWSAlgorithm(alg);
				if (curves != null && curves.contains(ec.getCurve())) {
					return new KeyAndSigner(jwk, new ECDSASigner(ec));
				}
			}
			if ("EdDSA".equals(name) && jwk instanceof OctetKeyPair okp && Curve.Ed25519.equals(okp.getCurve())) {
				return new KeyAndSigner(jwk, new Ed25519Signer(okp));
			}
		}
		throw new JOSEException("No private " + alg + " signing key in the OP JWK set");
	}


	/** A signing key with its signer. */
	public record KeyAndSigner(JWK jwk, JWSSigner signer) {}


	private OPKeys() {}
}
