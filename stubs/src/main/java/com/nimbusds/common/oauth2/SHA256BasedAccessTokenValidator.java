// Stand-in for the maker's common utilities library class of this name (only the members this project calls).
package com.nimbusds.common.oauth2;


import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.*;

import com.nimbusds.oauth2.sdk.token.BearerAccessToken;
import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;


/**
 * Master access token validator that keeps only the SHA-256 hashes (hex) of
 * the accepted tokens.
 */
public class SHA256BasedAccessTokenValidator implements MasterAccessTokenValidator {


	private final List<byte[]> hashes;


	/**
	 * Creates a validator for the given token hashes.
	 *
	 * @param sha256Hex The SHA-256 hashes, hex encoded, one or more.
	 */
	public SHA256BasedAccessTokenValidator(final List<String> sha256Hex) {
		if (sha256Hex == null || sha256Hex.isEmpty()) {
			throw new IllegalArgumentException("At least one token hash must be specified");
		}
		hashes = new ArrayList<>();
		for (String hex: sha256Hex) {
			hashes.add(HexFormat.of().parseHex(hex));
		}
	}


	/**
	 * Creates a validator from properties.
	 *
	 * @param pr                   The property retriever.
	 * @param propName             The property holding the hash of the
	 *                             main token.
	 * @param required             {@code true} if the main token hash is
	 *                             required.
	 * @param additionalPropPrefix Prefix of optional properties holding
	 *                             hashes of additional tokens,
	 *                             {@code null} if none.
	 *
	 * @return The validator, {@code null} if not required and no hash is
	 *         configured.
	 */
	public static SHA256BasedAccessTokenValidator from(final PropertyRetriever pr,
							   final String propName,
							   final boolean required,
							   final String additionalPropPrefix)
		throws PropertyParseException {

		List<String> hexList = new ArrayList<>();
		String main = required ? pr.getString(propName) : pr.getOptString(propName, null);
		if (main != null) {
			hexList.add(checkHex(propName, main));
		}
		if (additionalPropPrefix != null) {
			List<String> more = pr.getOptStringListMulti(additionalPropPrefix, Collections.emptyList());
			for (String hex: more) {
				hexList.add(checkHex(additionalPropPrefix + "*", hex));
			}
		}
		if (hexList.isEmpty()) {
			return null;
		}
		if (main == null) {
			throw new PropertyParseException("Missing main token hash, additional ones are set", propName);
		}
		return new SHA256BasedAccessTokenValidator(hexList);
	}


	private static String checkHex(final String key, final String hex)
		throws PropertyParseException {
		if (!hex.matches("[0-9a-fA-F]{64}")) {
			throw new PropertyParseException("Invalid SHA-256 hash, must be 64 hex characters", key, hex);
		}
		return hex;
	}


	/**
	 * Returns the number of configured tokens (main plus additional).
	 */
	public int getNumberConfiguredTokens() {
		return hashes.size();
	}


	@Override
	public boolean isValid(final BearerAccessToken token) {
		if (token == null || token.getValue() == null || token.getValue().isEmpty()) {
			return false;
		}
		byte[] hash;
		try {
			hash = MessageDigest.getInstance("SHA-256").digest(token.getValue().getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		boolean match = false;
		for (byte[] h: hashes) {
			match |= MessageDigest.isEqual(h, hash);
		}
		return match;
	}
}
