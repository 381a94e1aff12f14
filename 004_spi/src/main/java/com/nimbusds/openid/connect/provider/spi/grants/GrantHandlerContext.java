package com.nimbusds.openid.connect.provider.spi.grants;

import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.id.Issuer;

import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Context passed to {@link GrantHandler} methods.
 */
public interface GrantHandlerContext {


	/**
	 * Resolves the OpenID claim names implied by the specified scope
	 * values, including any custom claims mapped to scope values in the
	 * provider configuration.
	 *
	 * @param scope The scope, {@code null} if none.
	 *
	 * @return The claim names, empty set if none.
	 */
	Set<String> resolveClaimNames(final @Nullable Scope scope);


	/**
	 * Returns the OpenID provider issuer.
	 *
	 * @return The issuer.
	 */
	Issuer getIssuer();
}
