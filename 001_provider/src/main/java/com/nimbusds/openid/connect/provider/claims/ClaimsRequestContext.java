package com.nimbusds.openid.connect.provider.claims;

import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.openid.connect.provider.spi.claims.ClaimsSourceRequestContext;
import com.nimbusds.openid.connect.sdk.claims.ClaimsTransport;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Immutable claims source request context implementation.
 */
@Immutable
public final class ClaimsRequestContext implements ClaimsSourceRequestContext {


	/**
	 * The issuer.
	 */
	private final Issuer issuer;


	/**
	 * The ID of the OAuth 2.0 / OpenID Connect RP client asking for the
	 * claims.
	 */
	private final ClientID clientID;


	/**
	 * Claims transport.
	 */
	private final ClaimsTransport claimsTransport;


	/**
	 * Claims data as specified in the original authorisation or
	 * ID token request, {@code null} if not specified.
	 */
	private final @Nullable JSONObject claimsData;


	/**
	 * Optional client IP address.
	 */
	private final @Nullable String clientIPAddress;


	/**
	 * The UserInfo endpoint access token, {@code null} if UserInfo
	 * endpoint auth. wasn't available.
	 */
	private final @Nullable AccessToken accessToken;


	/**
	 * Creates a new claims source request context instance.
	 *
	 * @param issuer          The OpenID Provider (OP) issuer identifier
	 *                        URI. Must not be {@code null}.
	 * @param clientID        The OAuth 2.0 / OpenID Connect client ID.
	 *                        May be the OAuth 2.0 generic ones not used
	 *                        by the OIDC profile. Must not be
	 *                        {@code null}.
	 * @param claimsTransport The claims transport. Must not be
	 *                        {@code null}.
	 * @param claimsData      Claims data as specified in the original
	 *                        authorisation or ID token request,
	 *                        {@code null} if not specified.
	 * @param clientIPAddress The optional client IP address,
	 *                        {@code null} if not specified or if not
	 *                        applicable.
	 * @param accessToken     The UserInfo endpoint access token,
	 *                        {@code null} if UserInfo endpoint auth.
	 *                        wasn't available.
	 */
	public ClaimsRequestContext(final Issuer issuer,
				    final ClientID clientID,
				    final ClaimsTransport claimsTransport,
				    final @Nullable JSONObject claimsData,
				    final @Nullable String clientIPAddress,
				    final @Nullable AccessToken accessToken) {
		// These checks run only with assertions enabled. Without them, a null is stored and
		// surfaces later in callers.
		assert issuer != null;
		this.issuer = issuer;
		assert clientID != null;
		this.clientID = clientID;
		assert claimsTransport != null;
		this.claimsTransport = claimsTransport;
		this.claimsData = claimsData;
		this.clientIPAddress = clientIPAddress;
		this.accessToken = accessToken;
	}


	// Docs inherited from interface ClaimsSourceRequestContext
	@Override
	public Issuer getIssuer() {

		return issuer;
	}


	// Docs inherited from interface ClaimsSourceRequestContext
	@Override
	public ClientID getClientID() {

		return clientID;
	}


	// Docs inherited from interface ClaimsSourceRequestContext
	@Override
	public ClaimsTransport getClaimsTransport() {

		return claimsTransport;
	}

	
	// Docs inherited from interface ClaimsSourceRequestContext
	@Override
	public @Nullable JSONObject getClaimsData() {

		return claimsData;
	}
	
	
	// Docs inherited from interface ClaimsSourceRequestContext
	@Override
	public @Nullable String getClientIPAddress() {

		return clientIPAddress;
	}
	
	
	// Docs inherited from interface ClaimsSourceRequestContext
	@Override
	public @Nullable AccessToken getUserInfoAccessToken() {

		return accessToken;
	}
}
