package com.nimbusds.openid.connect.provider.authz.util;

import com.nimbusds.oauth2.sdk.AuthorizationRequest;
import com.nimbusds.oauth2.sdk.Scope;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Scope helpers.
 */
public final class ScopeUtils {
	
	
	/**
	 * Limits the scope of the specified authorisation request to the
	 * registered scope values of the client, removing all other values
	 * in place. If the client has no registered scope the request scope
	 * is left unchanged.
	 *
	 * @param authzRequest    The authorisation request. Must not be
	 *                        {@code null}.
	 * @param registeredScope The registered client scope, {@code null}
	 *                        if none.
	 */
	public static void filterScope(final AuthorizationRequest authzRequest, final @Nullable Scope registeredScope) {
		
		Scope requested = authzRequest.getScope();
		if (requested == null || registeredScope == null) {
			return;
		}
		requested.retainAll(registeredScope);
	}
	
	
	private ScopeUtils() {}
}
