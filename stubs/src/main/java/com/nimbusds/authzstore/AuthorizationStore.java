// Stand-in for the maker's authorisation store class of this name (only the members this project calls).
package com.nimbusds.authzstore;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;

import com.nimbusds.authzstore.spi.TokenEncoderSPIContext;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.AuthorizationCodeGrant;
import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.ciba.AuthRequestID;
import com.nimbusds.oauth2.sdk.ciba.CIBAGrant;
import com.nimbusds.oauth2.sdk.id.Actor;
import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.oauth2.sdk.token.RefreshToken;
import com.nimbusds.oauth2.sdk.token.Tokens;
import com.nimbusds.openid.connect.provider.spi.events.AccessTokenIssueEventListener;
import com.nimbusds.openid.connect.provider.spi.tokens.AccessTokenAuthorization;
import com.nimbusds.tenants.manager.TenantContext;


/**
 * Authorisation store: authorisation codes, CIBA authorisations,
 * access and refresh tokens, and long-lived authorisation records.
 */
public interface AuthorizationStore {

	/** The generator of authorisation codes and CIBA request IDs. */
	GenericCodeGenerator getGenericCodeGenerator();

	/** Stores an authorisation under a one-time code. */
	void put(AuthorizationCode code, Authorization authz, TenantContext tenantCtx);

	/** Stores a CIBA authorisation for the specified lifetime, if the request is still pending. */
	void put(AuthRequestID authRequestID, Authorization authz, long lifetimeSeconds, TenantContext tenantCtx);

	/** Persists an access token created by {@link #createAccessToken}. */
	void put(AccessTokenWithMetadata accessToken, Authorization authz, TokenBinding binding, TokenEncoderSPIContext spiCtx, TenantContext tenantCtx);

	/** Persists the authorisation record if long-lived. */
	void put(Authorization authz, TenantContext tenantCtx);

	/** Creates (without persisting) an access token. */
	AccessTokenWithMetadata createAccessToken(Authorization authz, TokenBinding binding, TokenEncoderSPIContext spiCtx, TenantContext tenantCtx);

	/** Persists the authorisation and issues tokens for it. */
	Tokens putAndGetTokens(Authorization authz, TokenBinding binding, TokenEncoderSPIContext spiCtx, TenantContext tenantCtx);

	/**
	 * Exchanges an authorisation code, {@code null} if invalid, expired,
	 * issued to another client or on a redirection URI or PKCE mismatch.
	 */
	Tokens exchange(ClientID clientID, AuthorizationCodeGrant grant, TokenBinding binding,
			Function<ReadOnlyAuthorization, Base64URL> sidKeyResolver,
			TokenEncoderSPIContext spiCtx, TenantContext tenantCtx);

	/**
	 * Exchanges a CIBA grant, {@code null} with the error set if not
	 * (yet) possible.
	 */
	Tokens exchange(ClientID clientID, CIBAGrant grant, AtomicReference<ErrorObject> errorCapture,
			TokenBinding binding, TokenEncoderSPIContext spiCtx, TenantContext tenantCtx);

	/**
	 * Refreshes tokens, {@code null} if the refresh token is invalid,
	 * expired, issued to another client or rejected by the predicate.
	 */
	Tokens refresh(ClientID clientID, RefreshToken refreshToken, TokenBinding binding, RefreshPredicate predicate,
		       TokenEncoderSPIContext spiCtx, TenantContext tenantCtx);

	/** Returns the long-lived authorisation record, {@code null} if none. */
	AuthorizationRecord get(Subject subject, ClientID clientID, TenantContext tenantCtx);

	/** Returns the long-lived authorisation record of an impersonation, {@code null} if none. */
	AuthorizationRecord get(Subject impersonatedSubject, Actor actor, ClientID clientID, TenantContext tenantCtx);

	/**
	 * Inspects an access token, {@code null} if unknown, expired,
	 * revoked or not for the expected audience. With {@code revoke} the
	 * token is invalidated after a successful inspection.
	 */
	AccessTokenAuthorization inspect(AccessToken accessToken, boolean revoke, Audience expectedAudience, TenantContext tenantCtx);

	/** Revokes the authorisation of an access token, {@code null} if no match. */
	OptionalAuthorizationRecord revoke(ClientID clientID, AccessToken accessToken, TenantContext tenantCtx);

	/** Revokes the authorisation of a refresh token, {@code null} if no match. */
	OptionalAuthorizationRecord revoke(ClientID clientID, RefreshToken refreshToken, TenantContext tenantCtx);

	/** Revokes an authorisation code, returns the removed authorisation, {@code null} if none. */
	Object revokeAuthorizationCode(AuthorizationCode code, TenantContext tenantCtx);

	/** Revokes all authorisations of a client. */
	void revokeAll(ClientID clientID, Consumer<AuthorizationRecord> onEachRevoked, TenantContext tenantCtx);

	/** Sets the listener of access token issue events, {@code null} for none. */
	void setAccessTokenIssueEventListener(AccessTokenIssueEventListener listener);
}
