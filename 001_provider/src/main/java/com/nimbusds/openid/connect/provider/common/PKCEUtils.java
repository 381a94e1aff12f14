package com.nimbusds.openid.connect.provider.common;

import com.nimbusds.oauth2.sdk.pkce.CodeChallengeMethod;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Proof Key for Code Exchange (PKCE, RFC 7636) helpers.
 */
public final class PKCEUtils {
	
	
	/**
	 * The name of the custom client metadata field for the required
	 * PKCE code challenge method.
	 */
	public static final String CLIENT_METADATA_FIELD = "code_challenge_method";
	
	
	/**
	 * Returns the PKCE code challenge method required for the client
	 * (custom {@code code_challenge_method} metadata field).
	 *
	 * @param clientMetadata The client metadata. Must not be
	 *                       {@code null}.
	 *
	 * @return The code challenge method, {@code null} if not specified.
	 */
	public static @Nullable CodeChallengeMethod getCodeChallengeMethod(final OIDCClientMetadata clientMetadata) {
		
		Object value = clientMetadata.getCustomFields().get(CLIENT_METADATA_FIELD);
		if (! (value instanceof String) || ((String) value).isBlank()) {
			return null;
		}
		return parseCodeChallengeMethod((String) value);
	}
	
	
	/**
	 * Parses a PKCE code challenge method.
	 *
	 * @param value The value to parse. Must not be {@code null}.
	 *
	 * @return The code challenge method.
	 */
	public static CodeChallengeMethod parseCodeChallengeMethod(final String value) {
		
		return CodeChallengeMethod.parse(value.trim());
	}
	
	
	private PKCEUtils() {}
}
