// Stand-in for the maker's JOSE library class of this name (only the members this project calls).
package com.nimbusds.jose.util;

import java.io.ByteArrayOutputStream;

/** Byte array helpers. */
public final class ByteUtils {

	private ByteUtils() {}

	public static byte[] concat(final byte[]... arrays) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] a : arrays) if (a != null) out.writeBytes(a);
		return out.toByteArray();
	}

	public static byte[] subArray(final byte[] array, final int beginIndex, final int length) {
		byte[] sub = new byte[length];
		System.arraycopy(array, beginIndex, sub, 0, length);
		return sub;
	}

	public static int bitLength(final int byteLength) {
		return byteLength * 8;
	}

	public static int bitLength(final byte[] bytes) {
		return bytes == null ? 0 : bytes.length * 8;
	}

	/** Bytes needed to hold the given number of bits. */
	public static int byteLength(final int bitLength) {
		return (bitLength + 7) / 8;
	}

	/** Big-endian 32-bit representation. */
	public static byte[] intToBytes(final int i) {
		return new byte[]{(byte) (i >>> 24), (byte) (i >>> 16), (byte) (i >>> 8), (byte) i};
	}

	/** Big-endian 64-bit representation. */
	public static byte[] longToBytes(final long l) {
		byte[] b = new byte[8];
		for (int i = 0; i < 8; i++) b[i] = (byte) (l >>> (56 - 8 * i));
		return b;
	}
}
