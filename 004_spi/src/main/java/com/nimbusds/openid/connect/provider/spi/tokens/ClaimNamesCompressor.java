package com.nimbusds.openid.connect.provider.spi.tokens;

import com.nimbusds.oauth2.sdk.ParseException;

import java.util.Set;

/**
 * Compressor of OpenID claim names into a compact string form, for
 * including them in tokens and token responses, and back.
 */
public interface ClaimNamesCompressor {


	/**
	 * Compresses the specified claim names.
	 *
	 * @param claimNames The claim names. Must not be {@code null}.
	 *
	 * @return The compressed string.
	 */
	String compress(final Set<String> claimNames);


	/**
	 * Decompresses the specified string into claim names.
	 *
	 * @param compressed The compressed string. Must not be {@code null}.
	 *
	 * @return The claim names.
	 *
	 * @throws ParseException If the string is not a valid compressed
	 *                        form.
	 */
	Set<String> decompress(final String compressed)
		throws ParseException;
}
