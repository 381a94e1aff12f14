// Stand-in for the maker's JOSE library class of this name (only the members this project calls).
package com.nimbusds.jose.crypto;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.util.Set;

import javax.crypto.KeyAgreement;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWECryptoParts;
import com.nimbusds.jose.JWEEncrypter;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.jca.JCAContext;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.util.Base64URL;

/** ECDH-ES key agreement, direct or with AES key wrap (RFC 7518 section 4.6), on P-256, P-384 and P-521. */
public class ECDHEncrypter implements JWEEncrypter {

	public static final Set<JWEAlgorithm> SUPPORTED_ALGORITHMS = CryptoSupport.set(JWEAlgorithm.Family.ECDH_ES);

	public static final Set<Curve> SUPPORTED_ELLIPTIC_CURVES = Set.of(Curve.P_256, Curve.P_384, Curve.P_521);

	private final ECPublicKey publicKey;

	private final Curve curve;

	private final JCAContext jcaContext = new JCAContext();

	public ECDHEncrypter(final ECPublicKey publicKey) throws JOSEException {
		curve = Curve.forECParameterSpec(publicKey.getParams());
		if (!SUPPORTED_ELLIPTIC_CURVES.contains(curve)) throw new JOSEException("Unsupported elliptic curve " + curve + ", must be P-256, P-384 or P-521");
		this.publicKey = publicKey;
	}

	public ECDHEncrypter(final ECKey ecJWK) throws JOSEException {
		this(ecJWK.toECPublicKey());
	}

	public JCAContext getJCAContext() {
		return jcaContext;
	}

	static byte[] agree(final PrivateKey priv, final PublicKey pub, final Provider p) throws JOSEException {
		try {
			KeyAgreement ka = p == null ? KeyAgreement.getInstance("ECDH") : KeyAgreement.getInstance("ECDH", p);
			ka.init(priv);
			ka.doPhase(pub, true);
			return ka.generateSecret();
		} catch (GeneralSecurityException e) {
			throw new JOSEException("ECDH key agreement failed: " + e.getMessage(), e);
		}
	}

	/** The derived key length in bits: the CEK length (direct) or the AES KW key length. */
	static int keyBits(final JWEAlgorithm alg, final EncryptionMethod enc) throws JOSEException {
		if (JWEAlgorithm.ECDH_ES.equals(alg)) {
			if (enc.cekBitLength() == 0) throw new JOSEException("Unsupported encryption method " + enc);
			return enc.cekBitLength();
		}
		if (JWEAlgorithm.ECDH_ES_A128KW.equals(alg)) return 128;
		if (JWEAlgorithm.ECDH_ES_A192KW.equals(alg)) return 192;
		if (JWEAlgorithm.ECDH_ES_A256KW.equals(alg)) return 256;
		throw new JOSEException("Unsupported ECDH JWE algorithm: " + alg);
	}

	static byte[] deriveKey(final JWEHeader header, final byte[] z) throws JOSEException {
		JWEAlgorithm alg = header.getAlgorithm();
		EncryptionMethod enc = header.getEncryptionMethod();
		String algId = JWEAlgorithm.ECDH_ES.equals(alg) ? enc.getName() : alg.getName();
		return CryptoSupport.concatKDF(z, keyBits(alg, enc), algId, header.getAgreementPartyUInfo(), header.getAgreementPartyVInfo());
	}

	@Override
	public JWECryptoParts encrypt(final JWEHeader header, final byte[] clearText) throws JOSEException {
		JWEAlgorithm alg = header.getAlgorithm();
		keyBits(alg, header.getEncryptionMethod());
		KeyPair ephemeral;
		try {
			KeyPairGenerator g = jcaContext.getProvider() == null ? KeyPairGenerator.getInstance("EC") : KeyPairGenerator.getInstance("EC", jcaContext.getProvider());
			g.initialize(publicKey.getParams(), jcaContext.getSecureRandom());
			ephemeral = g.generateKeyPair();
		} catch (GeneralSecurityException e) {
			throw new JOSEException("Couldn't generate ephemeral EC key pair: " + e.getMessage(), e);
		}
		JWEHeader updated = new JWEHeader.Builder(header).ephemeralPublicKey(new ECKey.Builder(curve, (ECPublicKey) ephemeral.getPublic()).build()).build();
		byte[] shared = deriveKey(updated, agree(ephemeral.getPrivate(), publicKey, jcaContext.getProvider()));
		if (JWEAlgorithm.ECDH_ES.equals(alg)) return CryptoSupport.encrypt(updated, clearText, shared, null, jcaContext);
		byte[] cek = CryptoSupport.generateCEK(header.getEncryptionMethod(), jcaContext.getSecureRandom());
		return CryptoSupport.encrypt(updated, clearText, cek, Base64URL.encode(CryptoSupport.aesWrap(shared, cek, jcaContext.getProvider())), jcaContext);
	}
}
