package com.nimbusds.openid.connect.provider.idtoken;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Claim names tagged for release in the ID token, e.g.
 * {@code "id_token:email"}.
 */
public final class IDTokenTaggedClaim {
	
	
	/**
	 * The ID token claim tag prefix.
	 */
	public static final String PREFIX = "id_token:";
	
	
	/**
	 * Returns {@code true} if the specified claim name is tagged for
	 * release in the ID token.
	 *
	 * @param claimName The claim name, {@code null} if none.
	 *
	 * @return {@code true} if tagged.
	 */
	public static boolean isTagged(final String claimName) {
		return claimName != null && claimName.startsWith(PREFIX) && claimName.length() > PREFIX.length();
	}
	
	
	/**
	 * Strips the ID token tag prefix from the specified claim name, if
	 * tagged.
	 *
	 * @param claimName The claim name. Must not be {@code null}.
	 *
	 * @return The bare claim name.
	 */
	public static String stripPrefix(final String claimName) {
		return isTagged(claimName) ? claimName.substring(PREFIX.length()) : claimName;
	}
	
	
	/**
	 * Strips the ID token tag prefix from the specified claim names.
	 *
	 * @param claimNames The claim names, {@code null} if none.
	 *
	 * @return The bare claim names, empty set if none.
	 */
	public static Set<String> stripPrefix(final Set<String> claimNames) {
		Set<String> out = new LinkedHashSet<>();
		if (claimNames != null) {
			claimNames.forEach(name -> out.add(stripPrefix(name)));
		}
		return out;
	}
	
	
	/**
	 * Removes the claim names tagged for the ID token.
	 *
	 * @param claimNames The claim names, {@code null} if none.
	 *
	 * @return The untagged claim names, empty set if none.
	 */
	public static Set<String> removeTagged(final Set<String> claimNames) {
		Set<String> out = new LinkedHashSet<>();
		if (claimNames != null) {
			claimNames.stream().filter(name -> ! isTagged(name)).forEach(out::add);
		}
		return out;
	}
	
	
	/**
	 * Selects the claim names tagged for the ID token and strips their
	 * prefix.
	 *
	 * @param claimNames The claim names, {@code null} if none.
	 *
	 * @return The bare names of the tagged claims, empty set if none.
	 */
	public static Set<String> filterTaggedAndStripPrefix(final Set<String> claimNames) {
		Set<String> out = new LinkedHashSet<>();
		if (claimNames != null) {
			claimNames.stream().filter(IDTokenTaggedClaim::isTagged).forEach(name -> out.add(stripPrefix(name)));
		}
		return out;
	}
	
	
	private IDTokenTaggedClaim() {}
}
