// Stand-in for the maker's authorisation store class of this name (only the members this project calls).
package com.nimbusds.authzstore.codecs.crypto;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.nimbusds.tenants.manager.TenantContext;


/**
 * HMAC-SHA256 with the tenant's OP HMAC key.
 */
public final class HMAC {


	/**
	 * Computes the HMAC-SHA256 of the data with the tenant's HMAC key.
	 *
	 * @return The 256-bit HMAC.
	 */
	public static byte[] computeHMACSHA256(final byte[] data, final TenantContext tenantCtx) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(OPKeys.hmacKey(tenantCtx), "HmacSHA256"));
			return mac.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("HMAC computation failed: " + e.getMessage(), e);
		}
	}


	private HMAC() {}
}
