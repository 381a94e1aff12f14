package com.nimbusds.openid.connect.provider.clientauth;

import com.nimbusds.oauth2.sdk.id.ClientID;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Client ID resolver interface.
 */
public interface ClientIDResolver {
	
	
	/**
	 * Returns the resolved client identifier.
	 *
	 * @return The resolved client identifier, {@code null} if not matched
	 *         or identified.
	 */
	@Nullable
	ClientID getClientID();
}
