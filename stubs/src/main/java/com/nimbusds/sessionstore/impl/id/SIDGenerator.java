// Stand-in for the maker's subject session store class of this name (only the members this project calls).
package com.nimbusds.sessionstore.impl.id;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import com.nimbusds.authzstore.codecs.crypto.HMAC;
import com.nimbusds.common.id.SID;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.tenants.manager.TenantContext;


/**
 * Subject session identifiers of the form {@code <key>.<hmac>}: a
 * random 256-bit key and its HMAC-SHA256 (first 128 bits) with the
 * tenant's HMAC key, both Base64URL-encoded.
 */
public final class SIDGenerator {

	private static final SecureRandom RANDOM = new SecureRandom();


	/** Generates a new random session key. */
	public static Base64URL generateSIDKey() {
		byte[] key = new byte[32];
		RANDOM.nextBytes(key);
		return Base64URL.encode(key);
	}


	/** Creates the SID for the specified key with the tenant's HMAC. */
	public static SID applyHMAC(final Base64URL sidKey, final TenantContext tenantCtx) {
		byte[] hmac = HMAC.computeHMACSHA256(sidKey.toString().getBytes(StandardCharsets.UTF_8), tenantCtx);
		byte[] truncated = new byte[16];
		System.arraycopy(hmac, 0, truncated, 0, 16);
		return new SID(sidKey + "." + Base64URL.encode(truncated));
	}


	/** Returns {@code true} if the SID carries a valid HMAC. */
	public static boolean isValid(final SID sid, final TenantContext tenantCtx) {
		if (sid == null || sid.getValue().indexOf('.') < 1) {
			return false;
		}
		return MessageDigest.isEqual(
			applyHMAC(extractSIDKey(sid), tenantCtx).getValue().getBytes(StandardCharsets.UTF_8),
			sid.getValue().getBytes(StandardCharsets.UTF_8));
	}


	/** Extracts the key part of a SID (without checking the HMAC). */
	public static Base64URL extractSIDKey(final SID sid) {
		String value = sid.getValue();
		int dot = value.indexOf('.');
		return new Base64URL(dot < 0 ? value : value.substring(0, dot));
	}


	private SIDGenerator() {}
}
