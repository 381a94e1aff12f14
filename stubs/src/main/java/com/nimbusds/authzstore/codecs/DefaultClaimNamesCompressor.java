// Stand-in for the maker's authorisation store class of this name (only the members this project calls).
package com.nimbusds.authzstore.codecs;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.openid.connect.provider.spi.tokens.ClaimNamesCompressor;
import com.nimbusds.tenants.manager.TenantContext;


/**
 * Compresses sets of claim names into a compact string for self-contained
 * tokens: the space-separated names, with each standard OpenID claim
 * replaced by its index in the standard list. A literal name made of
 * digits or starting with an apostrophe is prefixed with an apostrophe.
 */
public final class DefaultClaimNamesCompressor implements ClaimNamesCompressor {

	/** The standard claims (OpenID Connect Core 1.0, section 5.1). */
	static final List<String> STANDARD = List.of(
		"sub", "name", "given_name", "family_name", "middle_name", "nickname", "preferred_username",
		"profile", "picture", "website", "email", "email_verified", "gender", "birthdate", "zoneinfo",
		"locale", "phone_number", "phone_number_verified", "address", "updated_at");

	private static final DefaultClaimNamesCompressor INSTANCE = new DefaultClaimNamesCompressor();


	/** Returns the compressor for the tenant. */
	public static ClaimNamesCompressor from(final TenantContext tenantCtx) {
		return INSTANCE;
	}


	@Override
	public String compress(final Set<String> claimNames) {
		if (claimNames == null || claimNames.isEmpty()) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (String name : claimNames) {
			if (name.isEmpty() || name.contains(" ")) {
				throw new IllegalArgumentException("Invalid claim name: " + name);
			}
			if (sb.length() > 0) {
				sb.append(' ');
			}
			int index = STANDARD.indexOf(name);
			if (index >= 0) {
				sb.append(index);
			} else if (name.chars().allMatch(Character::isDigit) || name.startsWith("'")) {
				sb.append('\'').append(name);
			} else {
				sb.append(name);
			}
		}
		return sb.toString();
	}


	@Override
	public Set<String> decompress(final String compressed)
		throws ParseException {
		Set<String> names = new LinkedHashSet<>();
		if (compressed == null || compressed.isBlank()) {
			return names;
		}
		for (String token : compressed.trim().split(" +")) {
			if (token.startsWith("'")) {
				names.add(token.substring(1));
			} else if (token.chars().allMatch(Character::isDigit)) {
				int index = Integer.parseInt(token);
				if (index >= STANDARD.size()) {
					throw new ParseException("Invalid compressed claim index: " + token);
				}
				names.add(STANDARD.get(index));
			} else {
				names.add(token);
			}
		}
		return names;
	}
}
