package com.nimbusds.openid.connect.provider.common;

import com.nimbusds.oauth2.sdk.ResponseType;

import java.util.Set;
import java.util.stream.Collectors;

/**
 * OAuth 2.0 response type helpers.
 */
public final class ResponseTypeUtils {
	
	
	/**
	 * Returns a comma separated list of the specified response types,
	 * e.g. {@code "code,code id_token"}.
	 *
	 * @param responseTypes The response types. Must not be {@code null}.
	 *
	 * @return The comma separated list.
	 */
	public static String toCommaSeparatedList(final Set<ResponseType> responseTypes) {
		
		return responseTypes.stream().map(ResponseType::toString).collect(Collectors.joining(","));
	}
	
	
	private ResponseTypeUtils() {}
}
