// Stand-in for the maker's authorisation store code generator (only the members this project calls).
package com.nimbusds.authzstore;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Objects;

import com.nimbusds.authzstore.codecs.crypto.HMAC;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.ciba.AuthRequestID;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.tenants.manager.TenantContext;


/**
 * Generates authorisation codes (random 256-bit values) and CIBA
 * request IDs of the form {@code <key>.<hmac>}, where the HMAC (128 bits
 * of HMAC-SHA256 with the tenant's HMAC key) covers the key, the client
 * ID and the expiration time, so the ID can be rebuilt from them.
 */
public class GenericCodeGenerator {


	/** A key with its HMAC. */
	public static final class CodeWithHMAC {

		private final Base64URL key;
		private final Base64URL hmac;

		public CodeWithHMAC(final Base64URL key, final Base64URL hmac) {
			this.key = Objects.requireNonNull(key);
			this.hmac = Objects.requireNonNull(hmac);
		}

		public Base64URL getKey() { return key; }

		public AuthRequestID toAuthRequestID() { return new AuthRequestID(toString()); }

		@Override
		public String toString() { return key + "." + hmac; }
	}


	/** Receives the newly generated CIBA request IDs. */
	public interface AuthRequestIDListener {

		void generated(AuthRequestID id, ClientID clientID, Instant exp, TenantContext tenantCtx);
	}


	private static final SecureRandom RANDOM = new SecureRandom();

	private final AuthRequestIDListener listener;


	/**
	 * @param listener Notified of each generated CIBA request ID,
	 *                 {@code null} if none.
	 */
	public GenericCodeGenerator(final AuthRequestIDListener listener) {
		this.listener = listener;
	}


	private static Base64URL randomKey() {
		byte[] bytes = new byte[32];
		RANDOM.nextBytes(bytes);
		return Base64URL.encode(bytes);
	}


	/** Generates a new authorisation code. */
	public AuthorizationCode generateAuthorizationCode(final TenantContext tenantCtx) {
		return new AuthorizationCode(randomKey().toString());
	}


	/** Rebuilds a CIBA request ID from its key, client ID and expiration. */
	public CodeWithHMAC applyHMAC(final Base64URL key, final ClientID clientID, final Instant exp, final TenantContext tenantCtx) {
		String input = key + "|" + clientID.getValue() + "|" + exp.getEpochSecond();
		byte[] hmac = HMAC.computeHMACSHA256(input.getBytes(StandardCharsets.UTF_8), tenantCtx);
		byte[] truncated = new byte[16];
		System.arraycopy(hmac, 0, truncated, 0, 16);
		return new CodeWithHMAC(key, Base64URL.encode(truncated));
	}


	/**
	 * Generates a new CIBA request ID, pending in the store until the
	 * authorisation is received or it expires.
	 */
	public CodeWithHMAC generateAuthRequestID(final ClientID clientID, final Instant exp, final TenantContext tenantCtx) {
		CodeWithHMAC id = applyHMAC(randomKey(), clientID, exp, tenantCtx);
		if (listener != null) {
			listener.generated(id.toAuthRequestID(), clientID, exp, tenantCtx);
		}
		return id;
	}
}
