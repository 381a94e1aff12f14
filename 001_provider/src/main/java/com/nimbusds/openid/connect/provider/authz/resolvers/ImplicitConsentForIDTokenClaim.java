package com.nimbusds.openid.connect.provider.authz.resolvers;

import java.util.HashSet;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Implicit consent for ID token claim.
 *
 * <p>Helpers for claim names prefixed with {@code id_token:} in an
 * authorisation request.
 */
public class ImplicitConsentForIDTokenClaim {
	
	
	/**
	 * The prefix for ID token claim names, eg {@code id_token:sub}.
	 */
	private static final String ID_TOKEN_PREFIX = "id_token:";
	
	
	/**
	 * Returns {@code true} if the specified claim name has the
	 * {@link #ID_TOKEN_PREFIX}, else {@code false}.
	 *
	 * @param claimName The claim name.
	 *
	 * @return {@code true} if the claim name has an ID token prefix, else
	 * {@code false}.
	 */
	public static boolean hasPrefix(final @Nullable String claimName) {
		
		return claimName != null && claimName.startsWith(ID_TOKEN_PREFIX);
	}
	
	
	/**
	 * Strips the {@link #ID_TOKEN_PREFIX} from the specified claim name.
	 * If the claim name isn't prefixed nothing is done and it is returned
	 * as is.
	 *
	 * @param claimName The claim name.
	 *
	 * @return The stripped claim name.
	 */
	public static String stripPrefix(final String claimName) {
		
		if (hasPrefix(claimName)) {
			// Example: "id_token:email" becomes "email".
			return claimName.substring(ID_TOKEN_PREFIX.length());
		} else {
			return claimName;
		}
	}
	
	
	/**
	 * Strips the {@link #ID_TOKEN_PREFIX} from the specified claim names.
	 * Is a claim name isn't prefixed nothing is done and it is included
	 * as is.
	 *
	 * @param claimNames The claim names.
	 *
	 * @return The stripped claim names.
	 */
	public static Set<String> stripPrefix(final Set<String> claimNames) {
		
		// Stripping can merge names, so "id_token:email" and "email" give a single "email"; the
		// result may be smaller than the input.
		Set<String> out = new HashSet<>();
		for (String claimName: claimNames) {
			out.add(stripPrefix(claimName));
		}
		return out;
	}
	
	
	/**
	 * Removes the claim names with the {@link #ID_TOKEN_PREFIX} from the
	 * specified claim names.
	 *
	 * @param claimNames The claim names.
	 *
	 * @return The claim names without a prefix.
	 */
	public static Set<String> removePrefixed(final Set<String> claimNames) {
		
		// Prefixed names are dropped entirely, not stripped.
		Set<String> out = new HashSet<>();
		for (String claimName: claimNames) {
			if (! hasPrefix(claimName)) {
				out.add(claimName);
			}
		}
		return out;
	}
	
	
	/**
	 * Private constructor.
	 */
	private ImplicitConsentForIDTokenClaim() {
	
	}
	
}
