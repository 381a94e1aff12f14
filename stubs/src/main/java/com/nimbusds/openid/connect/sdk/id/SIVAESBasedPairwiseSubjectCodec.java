// Stand-in for the maker's OpenID Connect SDK class of this name (only the members this project calls).
package com.nimbusds.openid.connect.sdk.id;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

import javax.crypto.SecretKey;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.modes.SICBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

import com.nimbusds.oauth2.sdk.id.Subject;

/**
 * Reversible pairwise subject codec: the sector ID and the local subject
 * are encrypted with deterministic AES-SIV (RFC 5297), so the same pair
 * always gives the same pairwise subject, which decodes back to both. The
 * key is 256, 384 or 512 bits (MAC half, then CTR half).
 */
public class SIVAESBasedPairwiseSubjectCodec {

	private final byte[] macKey;

	private final byte[] ctrKey;

	private final int padLength;

	public SIVAESBasedPairwiseSubjectCodec(final SecretKey secretKey) {
		this(secretKey, -1);
	}

	/** Creates a codec padding local subjects to the given length (if positive) to hide their length. */
	public SIVAESBasedPairwiseSubjectCodec(final SecretKey secretKey, final int padLength) {
		byte[] key = secretKey.getEncoded();
		if (key == null || (key.length != 32 && key.length != 48 && key.length != 64)) {
			throw new IllegalArgumentException("The SIV AES key must be 256, 384 or 512 bits long");
		}
		macKey = Arrays.copyOfRange(key, 0, key.length / 2);
		ctrKey = Arrays.copyOfRange(key, key.length / 2, key.length);
		this.padLength = padLength;
	}

	private static byte[] dbl(final byte[] in) {
		byte[] out = new byte[16];
		int carry = 0;
		for (int i = 15; i >= 0; i--) {
			int b = in[i] & 0xff;
			out[i] = (byte) ((b << 1) | carry);
			carry = b >>> 7;
		}
		if ((in[0] & 0x80) != 0) {
			out[15] ^= (byte) 0x87;
		}
		return out;
	}

	private byte[] cmac(final byte[] data) {
		CMac mac = new CMac(AESEngine.newInstance());
		mac.init(new KeyParameter(macKey));
		mac.update(data, 0, data.length);
		byte[] out = new byte[16];
		mac.doFinal(out, 0);
		return out;
	}

	/** S2V of RFC 5297 2.4 with the plaintext as only string. */
	private byte[] s2v(final byte[] plaintext) {
		byte[] d = cmac(new byte[16]);
		byte[] t;
		if (plaintext.length >= 16) {
			t = plaintext.clone();
			for (int i = 0; i < 16; i++) {
				t[t.length - 16 + i] ^= d[i];
			}
		} else {
			byte[] padded = new byte[16];
			System.arraycopy(plaintext, 0, padded, 0, plaintext.length);
			padded[plaintext.length] = (byte) 0x80;
			t = dbl(d);
			for (int i = 0; i < 16; i++) {
				t[i] ^= padded[i];
			}
		}
		return cmac(t);
	}

	private byte[] ctr(final byte[] v, final byte[] in) {
		byte[] q = v.clone();
		q[8] &= 0x7f;
		q[12] &= 0x7f;
		SICBlockCipher cipher = new SICBlockCipher(AESEngine.newInstance());
		cipher.init(true, new ParametersWithIV(new KeyParameter(ctrKey), q));
		byte[] out = new byte[in.length];
		cipher.processBytes(in, 0, in.length, out, 0);
		return out;
	}

	/** Encodes the local subject for the sector into a pairwise subject. */
	public Subject encode(final SectorID sectorID, final Subject localSubject) {
		byte[] sector = sectorID.getValue().getBytes(StandardCharsets.UTF_8);
		byte[] sub = localSubject.getValue().getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream pt = new ByteArrayOutputStream();
		pt.write(sector.length >>> 8);
		pt.write(sector.length);
		pt.writeBytes(sector);
		pt.writeBytes(sub);
		for (int i = sub.length; i < padLength; i++) {
			pt.write(0);
		}
		byte[] plaintext = pt.toByteArray();
		byte[] v = s2v(plaintext);
		byte[] c = ctr(v, plaintext);
		byte[] out = new byte[16 + c.length];
		System.arraycopy(v, 0, out, 0, 16);
		System.arraycopy(c, 0, out, 16, c.length);
		return new Subject(Base64.getUrlEncoder().withoutPadding().encodeToString(out));
	}

	/** Decodes a pairwise subject into its sector ID and local subject; throws if not authentic. */
	public Map.Entry<SectorID, Subject> decode(final Subject pairwiseSubject) {
		byte[] in = Base64.getUrlDecoder().decode(pairwiseSubject.getValue());
		if (in.length < 18) {
			throw new IllegalArgumentException("Invalid pairwise subject");
		}
		byte[] v = Arrays.copyOfRange(in, 0, 16);
		byte[] plaintext = ctr(v, Arrays.copyOfRange(in, 16, in.length));
		if (!MessageDigest.isEqual(v, s2v(plaintext))) {
			throw new IllegalArgumentException("Invalid pairwise subject: authentication failed");
		}
		int sectorLength = ((plaintext[0] & 0xff) << 8) | (plaintext[1] & 0xff);
		if (2 + sectorLength > plaintext.length) {
			throw new IllegalArgumentException("Invalid pairwise subject");
		}
		String sector = new String(plaintext, 2, sectorLength, StandardCharsets.UTF_8);
		int end = plaintext.length;
		while (end > 2 + sectorLength && plaintext[end - 1] == 0) {
			end--;
		}
		String sub = new String(plaintext, 2 + sectorLength, end - 2 - sectorLength, StandardCharsets.UTF_8);
		return new AbstractMap.SimpleImmutableEntry<>(new SectorID(sector), new Subject(sub));
	}
}
