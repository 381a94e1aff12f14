// Stand-in for the maker's JOSE library crypto internals: shared JCA plumbing of the signers, verifiers, encrypters and decrypters.
package com.nimbusds.jose.crypto;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWECryptoParts;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.KeyLengthException;
import com.nimbusds.jose.jca.JCAContext;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jose.util.ByteUtils;

final class CryptoSupport {

	private CryptoSupport() {}

	@SafeVarargs
	static <T> Set<T> set(final Set<? extends T>... sets) {
		Set<T> s = new LinkedHashSet<>();
		for (Set<? extends T> x : sets) s.addAll(x);
		return Collections.unmodifiableSet(s);
	}

	static Cipher cipher(final String name, final Provider p) throws GeneralSecurityException {
		return p == null ? Cipher.getInstance(name) : Cipher.getInstance(name, p);
	}

	static byte[] hmac(final String jcaAlg, final byte[] key, final byte[] data, final Provider p) throws JOSEException {
		try {
			Mac mac = p == null ? Mac.getInstance(jcaAlg) : Mac.getInstance(jcaAlg, p);
			mac.init(new SecretKeySpec(key, jcaAlg));
			return mac.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new JOSEException("HMAC failed: " + e.getMessage(), e);
		}
	}

	// ---- ECDSA signature transcoding (RFC 7518 section 3.4) ----

	static byte[] derToConcat(final byte[] der, final int outLength) throws JOSEException {
		try {
			ASN1Sequence seq = ASN1Sequence.getInstance(der);
			byte[] out = new byte[outLength];
			fixed(ASN1Integer.getInstance(seq.getObjectAt(0)).getValue(), out, 0, outLength / 2);
			fixed(ASN1Integer.getInstance(seq.getObjectAt(1)).getValue(), out, outLength / 2, outLength / 2);
			return out;
		} catch (RuntimeException e) {
			throw new JOSEException("Invalid ECDSA signature format: " + e.getMessage(), e);
		}
	}

	private static void fixed(final BigInteger v, final byte[] out, final int off, final int len) throws JOSEException {
		byte[] b = v.toByteArray();
		int start = 0;
		while (start < b.length - 1 && b[start] == 0) start++;
		int n = b.length - start;
		if (n > len) throw new JOSEException("Invalid ECDSA signature value length");
		System.arraycopy(b, start, out, off + len - n, n);
	}

	static byte[] concatToDER(final byte[] concat) throws JOSEException {
		int half = concat.length / 2;
		BigInteger r = new BigInteger(1, Arrays.copyOfRange(concat, 0, half));
		BigInteger s = new BigInteger(1, Arrays.copyOfRange(concat, half, concat.length));
		try {
			return new DERSequence(new ASN1Encodable[]{new ASN1Integer(r), new ASN1Integer(s)}).getEncoded();
		} catch (java.io.IOException e) {
			throw new JOSEException(e.getMessage(), e);
		}
	}

	// ---- JWE content encryption (RFC 7518 section 5) ----

	static byte[] generateCEK(final EncryptionMethod enc, final SecureRandom random) throws JOSEException {
		int bits = enc.cekBitLength();
		if (bits == 0 || !Set.of("A128CBC-HS256", "A192CBC-HS384", "A256CBC-HS512", "A128GCM", "A192GCM", "A256GCM", "XC20P").contains(enc.getName()))
			throw new JOSEException("Unsupported encryption method " + enc);
		byte[] cek = new byte[bits / 8];
		random.nextBytes(cek);
		return cek;
	}

	static void checkCEK(final EncryptionMethod enc, final byte[] cek) throws KeyLengthException {
		if (enc.cekBitLength() != cek.length * 8)
			throw new KeyLengthException("The Content Encryption Key length for " + enc + " must be " + enc.cekBitLength() + " bits");
	}

	private static byte[] aad(final JWEHeader header) {
		return header.toBase64URL().toString().getBytes(StandardCharsets.US_ASCII);
	}

	/** Encrypts the content with the CEK under the final header. */
	static JWECryptoParts encrypt(final JWEHeader header, final byte[] clearText, final byte[] cek, final Base64URL encryptedKey,
				      final JCAContext jca) throws JOSEException {
		// Any "zip" value fails here, including "DEF"; the library deflates the clear text before
		// encrypting when "zip" is "DEF".
		if (header.getCompressionAlgorithm() != null) throw new JOSEException("Unsupported compression algorithm: " + header.getCompressionAlgorithm());
		EncryptionMethod enc = header.getEncryptionMethod();
		checkCEK(enc, cek);
		byte[] aad = aad(header);
		Provider p = jca.getProvider();
		try {
			if (EncryptionMethod.Family.AES_CBC_HMAC_SHA.contains(enc)) {
				byte[] iv = random(jca, 16);
				int half = cek.length / 2;
				Cipher c = cipher("AES/CBC/PKCS5Padding", p);
				c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(cek, half, half, "AES"), new IvParameterSpec(iv));
				byte[] ct = c.doFinal(clearText);
				return new JWECryptoParts(header, encryptedKey, Base64URL.encode(iv), Base64URL.encode(ct), Base64URL.encode(cbcTag(enc, cek, aad, iv, ct, p)));
			}
			byte[] iv;
			byte[] out;
			if (EncryptionMethod.Family.AES_GCM.contains(enc)) {
				iv = random(jca, 12);
				Cipher c = cipher("AES/GCM/NoPadding", p);
				c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(cek, "AES"), new GCMParameterSpec(128, iv));
				c.updateAAD(aad);
				out = c.doFinal(clearText);
			} else if (EncryptionMethod.XC20P.equals(enc)) {
				iv = random(jca, 24);
				Cipher c = xc20p(Cipher.ENCRYPT_MODE, cek, iv, p);
				c.updateAAD(aad);
				out = c.doFinal(clearText);
			} else {
				throw new JOSEException("Unsupported encryption method " + enc);
			}
			return new JWECryptoParts(header, encryptedKey, Base64URL.encode(iv),
				Base64URL.encode(Arrays.copyOf(out, out.length - 16)), Base64URL.encode(Arrays.copyOfRange(out, out.length - 16, out.length)));
		} catch (GeneralSecurityException e) {
			throw new JOSEException("Content encryption failed: " + e.getMessage(), e);
		}
	}

	/** Decrypts and authenticates the content with the CEK. */
	static byte[] decrypt(final JWEHeader header, final Base64URL iv, final Base64URL cipherText, final Base64URL authTag,
			      final byte[] cek, final JCAContext jca) throws JOSEException {
		// Any "zip" value fails here, where the library inflates the decrypted content when "zip"
		// is "DEF".
		if (header.getCompressionAlgorithm() != null) throw new JOSEException("Unsupported compression algorithm: " + header.getCompressionAlgorithm());
		if (iv == null || authTag == null) throw new JOSEException("Missing JWE initialization vector or authentication tag");
		EncryptionMethod enc = header.getEncryptionMethod();
		checkCEK(enc, cek);
		byte[] aad = aad(header);
		byte[] ivb = iv.decode(), ct = cipherText.decode(), tag = authTag.decode();
		Provider p = jca.getProvider();
		try {
			if (EncryptionMethod.Family.AES_CBC_HMAC_SHA.contains(enc)) {
				if (!MessageDigest.isEqual(cbcTag(enc, cek, aad, ivb, ct, p), tag)) throw new JOSEException("MAC check failed");
				int half = cek.length / 2;
				Cipher c = cipher("AES/CBC/PKCS5Padding", p);
				c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(cek, half, half, "AES"), new IvParameterSpec(ivb));
				return c.doFinal(ct);
			}
			Cipher c;
			if (EncryptionMethod.Family.AES_GCM.contains(enc)) {
				if (ivb.length != 12 || tag.length != 16) throw new JOSEException("Invalid AES/GCM IV or tag length");
				c = cipher("AES/GCM/NoPadding", p);
				c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(cek, "AES"), new GCMParameterSpec(128, ivb));
			} else if (EncryptionMethod.XC20P.equals(enc)) {
				if (ivb.length != 24 || tag.length != 16) throw new JOSEException("Invalid XC20P IV or tag length");
				c = xc20p(Cipher.DECRYPT_MODE, cek, ivb, p);
			} else {
				throw new JOSEException("Unsupported encryption method " + enc);
			}
			c.updateAAD(aad);
			return c.doFinal(ByteUtils.concat(ct, tag));
		} catch (GeneralSecurityException e) {
			throw new JOSEException("Content decryption failed: " + e.getMessage(), e);
		}
	}

	private static byte[] random(final JCAContext jca, final int len) {
		byte[] b = new byte[len];
		jca.getSecureRandom().nextBytes(b);
		return b;
	}

	private static byte[] cbcTag(final EncryptionMethod enc, final byte[] cek, final byte[] aad, final byte[] iv, final byte[] ct,
				     final Provider p) throws JOSEException {
		int half = cek.length / 2;
		String mac = half == 16 ? "HmacSHA256" : half == 24 ? "HmacSHA384" : "HmacSHA512";
		byte[] full = hmac(mac, Arrays.copyOf(cek, half), ByteUtils.concat(aad, iv, ct, ByteUtils.longToBytes(aad.length * 8L)), p);
		return Arrays.copyOf(full, half);
	}

	/** XChaCha20-Poly1305: HChaCha20 subkey, then the JCA ChaCha20-Poly1305 cipher. */
	private static Cipher xc20p(final int mode, final byte[] key, final byte[] nonce24, final Provider p) throws GeneralSecurityException {
		byte[] subKey = hChaCha20(key, Arrays.copyOf(nonce24, 16));
		byte[] nonce12 = new byte[12];
		System.arraycopy(nonce24, 16, nonce12, 4, 8);
		Cipher c = cipher("ChaCha20-Poly1305", p);
		c.init(mode, new SecretKeySpec(subKey, "ChaCha20"), new IvParameterSpec(nonce12));
		return c;
	}

	static byte[] hChaCha20(final byte[] key, final byte[] nonce16) {
		int[] x = new int[16];
		x[0] = 0x61707865; x[1] = 0x3320646e; x[2] = 0x79622d32; x[3] = 0x6b206574;
		for (int i = 0; i < 8; i++) x[4 + i] = le(key, 4 * i);
		for (int i = 0; i < 4; i++) x[12 + i] = le(nonce16, 4 * i);
		for (int r = 0; r < 10; r++) {
			qr(x, 0, 4, 8, 12); qr(x, 1, 5, 9, 13); qr(x, 2, 6, 10, 14); qr(x, 3, 7, 11, 15);
			qr(x, 0, 5, 10, 15); qr(x, 1, 6, 11, 12); qr(x, 2, 7, 8, 13); qr(x, 3, 4, 9, 14);
		}
		byte[] out = new byte[32];
		int[] idx = {0, 1, 2, 3, 12, 13, 14, 15};
		for (int i = 0; i < 8; i++) for (int j = 0; j < 4; j++) out[4 * i + j] = (byte) (x[idx[i]] >>> (8 * j));
		return out;
	}

	private static int le(final byte[] b, final int off) {
		return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16 | (b[off + 3] & 0xff) << 24;
	}

	private static void qr(final int[] x, final int a, final int b, final int c, final int d) {
		x[a] += x[b]; x[d] = Integer.rotateLeft(x[d] ^ x[a], 16);
		x[c] += x[d]; x[b] = Integer.rotateLeft(x[b] ^ x[c], 12);
		x[a] += x[b]; x[d] = Integer.rotateLeft(x[d] ^ x[a], 8);
		x[c] += x[d]; x[b] = Integer.rotateLeft(x[b] ^ x[c], 7);
	}

	// ---- Key wrapping (RFC 7518 sections 4.4, 4.7) ----

	static byte[] aesWrap(final byte[] kek, final byte[] cek, final Provider p) throws JOSEException {
		try {
			Cipher c = cipher("AESWrap", p);
			c.init(Cipher.WRAP_MODE, new SecretKeySpec(kek, "AES"));
			return c.wrap(new SecretKeySpec(cek, "AES"));
		} catch (GeneralSecurityException e) {
			throw new JOSEException("AES key wrap failed: " + e.getMessage(), e);
		}
	}

	static byte[] aesUnwrap(final byte[] kek, final byte[] wrapped, final Provider p) throws JOSEException {
		try {
			Cipher c = cipher("AESWrap", p);
			c.init(Cipher.UNWRAP_MODE, new SecretKeySpec(kek, "AES"));
			return ((SecretKey) c.unwrap(wrapped, "AES", Cipher.SECRET_KEY)).getEncoded();
		} catch (GeneralSecurityException e) {
			throw new JOSEException("AES key unwrap failed: " + e.getMessage(), e);
		}
	}

	/** AES-GCM key encryption: returns encrypted key then tag. */
	static byte[][] gcmKeyEncrypt(final byte[] kek, final byte[] iv, final byte[] cek, final Provider p) throws JOSEException {
		try {
			Cipher c = cipher("AES/GCM/NoPadding", p);
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(kek, "AES"), new GCMParameterSpec(128, iv));
			byte[] out = c.doFinal(cek);
			return new byte[][]{Arrays.copyOf(out, out.length - 16), Arrays.copyOfRange(out, out.length - 16, out.length)};
		} catch (GeneralSecurityException e) {
			throw new JOSEException("AES/GCM key encryption failed: " + e.getMessage(), e);
		}
	}

	static byte[] gcmKeyDecrypt(final byte[] kek, final byte[] iv, final byte[] encryptedKey, final byte[] tag, final Provider p) throws JOSEException {
		try {
			Cipher c = cipher("AES/GCM/NoPadding", p);
			c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(kek, "AES"), new GCMParameterSpec(128, iv));
			return c.doFinal(ByteUtils.concat(encryptedKey, tag));
		} catch (GeneralSecurityException e) {
			throw new JOSEException("AES/GCM key decryption failed: " + e.getMessage(), e);
		}
	}

	// ---- Concat KDF (NIST SP 800-56A, RFC 7518 section 4.6.2) ----

	static byte[] concatKDF(final byte[] z, final int keyBits, final String algId, final Base64URL apu, final Base64URL apv) throws JOSEException {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] otherInfo = ByteUtils.concat(lengthPrefixed(algId.getBytes(StandardCharsets.US_ASCII)),
				lengthPrefixed(apu == null ? new byte[0] : apu.decode()), lengthPrefixed(apv == null ? new byte[0] : apv.decode()),
				ByteUtils.intToBytes(keyBits));
			byte[] out = new byte[0];
			for (int counter = 1; out.length * 8 < keyBits; counter++) {
				md.update(ByteUtils.intToBytes(counter));
				md.update(z);
				md.update(otherInfo);
				out = ByteUtils.concat(out, md.digest());
			}
			return Arrays.copyOf(out, keyBits / 8);
		} catch (GeneralSecurityException e) {
			throw new JOSEException(e.getMessage(), e);
		}
	}

	private static byte[] lengthPrefixed(final byte[] data) {
		return ByteUtils.concat(ByteUtils.intToBytes(data.length), data);
	}
}
