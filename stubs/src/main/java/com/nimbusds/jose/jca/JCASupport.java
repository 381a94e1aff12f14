// Stand-in for the maker's JOSE library class of this name (only the members this project calls).
package com.nimbusds.jose.jca;

import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;

import com.nimbusds.jose.Algorithm;
import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWSAlgorithm;

/** Tells whether the installed JCA providers support a JOSE algorithm. */
public final class JCASupport {

	private JCASupport() {}

	public static boolean isSupported(final Algorithm alg) {
		try {
			String n = alg.getName();
			if (JWSAlgorithm.Family.HMAC_SHA.contains(alg)) {
				Mac.getInstance("HmacSHA" + n.substring(2));
			} else if (JWSAlgorithm.Family.RSA.contains(alg)) {
				Signature.getInstance(n.startsWith("RS") ? "SHA" + n.substring(2) + "withRSA" : "RSASSA-PSS");
			} else if (JWSAlgorithm.ES256K.equals(alg)) {
				KeyPairGenerator.getInstance("EC").initialize(new ECGenParameterSpec("secp256k1"));
			} else if (JWSAlgorithm.Family.EC.contains(alg)) {
				Signature.getInstance("SHA" + n.substring(2) + "withECDSA");
			} else if (JWSAlgorithm.EdDSA.equals(alg)) {
				Signature.getInstance("Ed25519");
			} else if (JWEAlgorithm.Family.RSA.contains(alg)) {
				Cipher.getInstance(JWEAlgorithm.RSA1_5.equals(alg) ? "RSA/ECB/PKCS1Padding" : "RSA/ECB/OAEPPadding");
			} else if (JWEAlgorithm.Family.AES_KW.contains(alg)) {
				Cipher.getInstance("AESWrap");
			} else if (JWEAlgorithm.Family.AES_GCM_KW.contains(alg) || EncryptionMethod.Family.AES_GCM.contains(alg)) {
				Cipher.getInstance("AES/GCM/NoPadding");
			} else if (JWEAlgorithm.Family.ECDH_ES.contains(alg)) {
				KeyAgreement.getInstance("ECDH");
				if (!JWEAlgorithm.ECDH_ES.equals(alg)) Cipher.getInstance("AESWrap");
			} else if (JWEAlgorithm.DIR.equals(alg)) {
				return true;
			} else if (EncryptionMethod.Family.AES_CBC_HMAC_SHA.contains(alg)) {
				Cipher.getInstance("AES/CBC/PKCS5Padding");
				Mac.getInstance(n.endsWith("256") ? "HmacSHA256" : n.endsWith("384") ? "HmacSHA384" : "HmacSHA512");
			} else if (EncryptionMethod.XC20P.equals(alg)) {
				Cipher.getInstance("ChaCha20-Poly1305");
			} else {
				// Algorithms not listed here give false, "none" among them; the library's check
				// gives true for "none".
				return false;
			}
			return true;
		} catch (GeneralSecurityException | RuntimeException e) {
			return false;
		}
	}
}
