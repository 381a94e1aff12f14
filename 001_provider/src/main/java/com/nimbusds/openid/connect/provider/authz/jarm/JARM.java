package com.nimbusds.openid.connect.provider.authz.jarm;

import com.nimbusds.oauth2.sdk.AuthorizationResponse;
import com.nimbusds.oauth2.sdk.ResponseMode;
import com.nimbusds.oauth2.sdk.client.ClientMetadata;
import com.nimbusds.oauth2.sdk.jarm.JARMUtils;

/**
 * JARM utilities.
 */
public final class JARM {
	
	
	/**
	 * Determines if JARM is required by the client.
	 *
	 * @param clientMetadata The client metadata. Must not be
	 *                       {@code null}.
	 *
	 * @return {@code true} if JARM is required, else {@code false}.
	 */
	public static boolean isRequiredByClient(final ClientMetadata clientMetadata) {
		// Registering a JARM signing or encryption algorithm is what makes the client require
		// JARM for every response.
		return clientMetadata.getAuthorizationJWSAlg() != null || clientMetadata.getAuthorizationJWEAlg() != null;
	}
	
	
	/**
	 * Determines if JARM for the authorisation response is requested.
	 *
	 * @param authzResponse The authorisation response. Must not be
	 *                      {@code null}
	 *
	 * @return {@code true} if JARM is requested, else {@code false}.
	 */
	public static boolean isExplicitlyRequested(final AuthorizationResponse authzResponse) {
		
		// True only when the request used one of the JWT response modes.
		return JARMUtils.RESPONSE_MODES.contains(authzResponse.getResponseMode());
	}
	
	
	/**
	 * Returns the corresponding JARM response mode.
	 *
	 * <ul>
	 *     <li>{@code ResponseMode.QUERY} -> {@code ResponseMode.QUERY_JWT}
	 *     <li>{@code ResponseMode.FRAGMENT} -> {@code ResponseMode.FRAGMENT_JWT}
	 *     <li>{@code ResponseMode.FORM_POST} -> {@code ResponseMode.FORM_POST_JWT}
	 *     <li>If the original response mode is already a JARM response
	 *     mode it is returned as is.
	 * </ul>
	 *
	 * @param responseMode The original response mode. Must not be
	 *                     {@code null} or
	 *                     {@code ResponseMode.JWT}.
	 *
	 * @return The corresponding JARM response mode.
	 */
	public static ResponseMode resolveJARM(final ResponseMode responseMode) {
		
		// Plain "jwt" has no query, fragment or form_post form to derive, so callers must resolve
		// it first.
		assert ! ResponseMode.JWT.equals(responseMode);
		
		if (ResponseMode.QUERY.equals(responseMode)) {
			return ResponseMode.QUERY_JWT;
			
		} else if (ResponseMode.FRAGMENT.equals(responseMode)) {
			return ResponseMode.FRAGMENT_JWT;
			
		} else if (ResponseMode.FORM_POST.equals(responseMode)) {
			return ResponseMode.FORM_POST_JWT;
		}
		
		// Any other input must already be a JARM mode and is returned unchanged.
		assert JARMUtils.RESPONSE_MODES.contains(responseMode);
		
		return responseMode;
	}
	
	
	/**
	 * Prevents public instantiation.
	 */
	private JARM() {}
}
