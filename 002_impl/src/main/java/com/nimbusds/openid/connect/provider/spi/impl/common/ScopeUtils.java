package com.nimbusds.openid.connect.provider.spi.impl.common;

import com.nimbusds.oauth2.sdk.Scope;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Scope utilities.
 */
public final class ScopeUtils {


	/**
	 * Resolves the authorised scope of a token request: the requested
	 * scope values that the client is registered for. If no scope is
	 * requested the registered scope is authorised. A client without a
	 * registered scope is authorised none.
	 *
	 * @param requested  The requested scope, {@code null} if not
	 *                   specified.
	 * @param registered The registered client scope, {@code null} if
	 *                   not specified.
	 *
	 * @return The authorised scope, empty if none.
	 */
	public static Scope resolveAuthorizedScope(final @Nullable Scope requested, final @Nullable Scope registered) {

		Scope authorized = new Scope();

		if (registered == null) {
			return authorized;
		}

		for (Scope.Value value: requested != null ? requested : registered) {
			if (registered.contains(value)) {
				authorized.add(value);
			}
		}

		return authorized;
	}


	/**
	 * Prevents public instantiation.
	 */
	private ScopeUtils() {}
}
