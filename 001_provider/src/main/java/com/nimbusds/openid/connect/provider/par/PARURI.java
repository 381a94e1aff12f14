package com.nimbusds.openid.connect.provider.par;

import com.nimbusds.authzstore.codecs.crypto.HMAC;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jose.util.ByteUtils;
import com.nimbusds.oauth2.sdk.id.Identifier;
import com.nimbusds.tenants.manager.TenantContext;

import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Pushed Authorization Request (PAR) URI utility methods.
 */
public class PARURI {
	
	
	/**
	 * The URN prefix.
	 */
	static final String PREFIX = "urn:ietf:params:oauth:request_uri:";
	
	
	/**
	 * The length for the authorization request identifiers, in bytes.
	 */
	private static final int ID_LEN_BYTES = 16;
	
	
	/**
	 * The HMAC length, in bytes.
	 */
	private static final int HMAC_LEN_BYTES = 16;
	
	
	/**
	 * Generates a random PAR URI prefix (base URI).
	 *
	 * @return The URI.
	 */
	public static URI generate() {
		
		// A random 16-byte identifier is added after the URN prefix to form the base URI.
		return URI.create(PREFIX + new Identifier(ID_LEN_BYTES));
	}
	
	
	/**
	 * Computes the HMAC for the specified base PAR URI.
	 *
	 * @param baseURI  The base URI. Must not be {@code null}.
	 * @param tenantCtx The Tenant context. Must not be {@code null}.
	 *
	 * @return The HMAC (Base64URL encoded).
	 */
	private static String computeHMAC(final URI baseURI, final TenantContext tenantCtx) {
		
		// The HMAC is keyed per tenant, so a URI issued for one tenant does not validate under
		// another.
		byte[] hmac = HMAC.computeHMACSHA256(baseURI.toString().getBytes(StandardCharsets.UTF_8), tenantCtx);
		
		// The HMAC is truncated to its first 16 bytes, which Base64URL encodes as 22 characters.
		hmac = ByteUtils.subArray(hmac, 0, HMAC_LEN_BYTES);
		
		return Base64URL.encode(hmac).toString();
	}
	
	
	/**
	 * Appends HMAC for the specified base PAR URI.
	 *
	 * @param baseURI  The base URI. Must not be {@code null}.
	 * @param tenantCtx The Tenant context. Must not be {@code null}.
	 *
	 * @return The URI with HMAC appended.
	 */
	public static URI appendHMAC(final URI baseURI, final TenantContext tenantCtx) {
		
		// The base URI and the HMAC are joined by a '.'; stripHMAC removes everything from the
		// last '.'.
		return URI.create(baseURI + "." + computeHMAC(baseURI, tenantCtx));
	}
	
	
	/**
	 * Checks if the specified URI matches the PAR URI prefix / scheme.
	 *
	 * @param uri The URI, {@code null} if not specified.
	 *
	 * @return {@code true} if the URI matches the scheme, else
	 *         {@code false}.
	 */
	public static boolean matchesPrefix(@Nullable final URI uri) {
		
		return uri != null && uri.toString().startsWith(PREFIX);
	}
	
	
	/**
	 * Strips the HMAC from a PAR URI, if any.
	 *
	 * @param uri The URI. Must not be {@code null}.
	 *
	 * @return The URI without the HMAC, if any.
	 */
	public static URI stripHMAC(final URI uri)  {
		
		String parURIString = uri.toString();
		// The last dot is used. A URI with no dot, or one starting with a dot, is returned
		// unchanged.
		int dotPos = parURIString.lastIndexOf('.');
		if (dotPos <= 0)
			return uri;
		
		return URI.create(parURIString.substring(0, dotPos));
	}
	
	
	/**
	 * Validates the HMAC of the specified PAR URI.
	 *
	 * @param hmacPARURI The PAR request URI with the HMAC suffix.
	 * @param tenantCtx  The Tenant context. Must not be {@code null}.
	 *
	 * @return {@code true} if the HMAC is valid, else {@code false}.
	 */
	public static boolean validateHMAC(final URI hmacPARURI, final TenantContext tenantCtx) {
		
		URI basePARURI = stripHMAC(hmacPARURI);
		
		// The HMAC is recomputed from the stripped base and the whole URI is compared. A URI
		// without an HMAC, or with one altered, fails the check.
		URI reappendedURI = appendHMAC(basePARURI, tenantCtx);
		
		return hmacPARURI.equals(reappendedURI);
	}
	
	
	/**
	 * Prevents public instantiation.
	 */
	private PARURI() {}
}
