package com.nimbusds.openid.connect.provider.token.grants;

import com.nimbusds.authzstore.Authorization;
import com.nimbusds.authzstore.AuthorizationStore;
import com.nimbusds.jwt.JWT;
import com.nimbusds.oauth2.sdk.AuthorizationGrant;
import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.TokenErrorResponse;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.idtoken.IDTokenFactory;
import com.nimbusds.openid.connect.provider.idtoken.IDTokenTaggedClaim;
import com.nimbusds.openid.connect.provider.jwt.ClientMetadataConflictException;
import com.nimbusds.openid.connect.provider.spi.grants.GrantAuthorization;
import com.nimbusds.openid.connect.provider.spi.grants.GrantHandler;
import com.nimbusds.openid.connect.provider.spi.grants.SubjectAuthorization;
import com.nimbusds.openid.connect.sdk.claims.ClaimsTransport;
import com.nimbusds.openid.connect.sdk.claims.IDTokenClaimsSet;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.sessionstore.SubjectAuthentication;
import com.nimbusds.tenants.manager.TenantContext;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Consumer;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Base abstract delegating token endpoint grant handler.
 */
abstract class DelegatingGrantHandler<T extends AuthorizationGrant> extends AbstractGrantHandler<T> {
	
	
	/**
	 * The grant handlers as loaded from the SPI classes.
	 */
	private final Set<GrantHandler> grantHandlerSPIs = new LinkedHashSet<>();
	
	
	/**
	 * Returns {@code true} if the grant handler from the SPI handle is
	 * instantiated and enabled.
	 *
	 * @param handler The grant handler SPI handler, may be
	 *                {@code null}.
	 *
	 * @return {@code true} if available (enabled) for use, else
	 *         {@code false}.
	 */
	static boolean isAvailable(final GrantHandler handler) {
		
		// Null counts as unavailable, so callers may pass an optional handler field straight in
		// without checking it first.
		return handler != null && handler.isEnabled();
	}
	
	
	/**
	 * Creates a new abstract delegating grant handler.
	 *
	 * @param authzStore     The authorisation store. Must not be
	 *                       {@code null}.
	 * @param idTokenFactory The ID Token factory. Must not be
	 *                       {@code null}.
	 * @param grantHandlers  The grant handlers service provider
	 *                       interface implementations, {@code null}
	 *                       entries are skipped.
	 */
	DelegatingGrantHandler(final AuthorizationStore authzStore,
			       final IDTokenFactory idTokenFactory,
			       final GrantHandler ... grantHandlers) {
		// Null entries are dropped here, so every element of grantHandlerSPIs is non-null; the
		// LinkedHashSet keeps the given order and collapses a handler passed twice into one entry.
		super(authzStore, idTokenFactory);
		
		for (GrantHandler h: grantHandlers) {
			if (h != null) {
				grantHandlerSPIs.add(h);
			}
		}
		
		// Logs every retained handler, disabled ones included, so the log shows what was found and
		// not only what will run.
		for (GrantHandler handler: grantHandlerSPIs) {
			
			ProviderLoggers.MAIN.info("[OP6210] Token request handler: Found delegating {} grant handler {}: {}",
				handler.getGrantType(),
				handler.getClass(),
				handler.isEnabled() ? "enabled" : "disabled");
		}
	}	
	
	
	/**
	 * Returns the grant handlers as loaded from the service provider
	 * interface implementing classes.
	 *
	 * @return The grant handlers, may be empty.
	 */
	public Set<GrantHandler> getGrantHandlerSPIs() {
		
		// Hands out the live internal set rather than a copy, so changes made by a caller are seen
		// by isAvailable().
		return grantHandlerSPIs;
	}
	
	
	/**
	 * Returns {@code true} if at least one of the grant handlers is
	 * available.
	 *
	 * @return {@code true} if available, else {@code false}.
	 */
	public boolean isAvailable() {
		// True as soon as any one handler is enabled; with no handlers, or only disabled ones, the
		// loop falls through to false.
		for (GrantHandler handler: getGrantHandlerSPIs()) {
			if (isAvailable(handler)) {
				return true;
			}
		}
		return false;
	}


	/**
	 * Creates an {@code unsupported grant type} token error response.
	 *
	 * @param grantType The grant type.
	 *
	 * @return The error response.
	 */
	TokenErrorResponse createTokenErrorResponseForUnavailable(final GrantType grantType) {

		// The grant type is appended to the standard description, e.g. "...: password" for
		// GrantType.PASSWORD.
		return new TokenErrorResponse(OAuth2Error.UNSUPPORTED_GRANT_TYPE.appendDescription(": " + grantType));
	}
	
	
	/**
	 * Creates a new authorisation for the specified subject / grant
	 * handler response.
	 *
	 * @param issuer          The authorisation server issuer. Must not
	 *                        be {@code null}.
	 * @param subject         The subject of the authorisation. Must not
	 *                        be {@code null}.
	 * @param clientID        The client identifier. Not {@code null}.
	 * @param handlerResponse The grant handler response. Must not be
	 *                        {@code null}.
	 *
	 * @return The new authorisation.
	 */
	Authorization createAuthorization(final Issuer issuer,
					  final Subject subject,
					  final ClientID clientID,
					  final GrantAuthorization handlerResponse) {
		
		// Builds a short-lived authorisation with no refresh token. Subclasses that support
		// long-lived grants or refresh tokens must override these two settings after this call, as
		// the password handler does.
		Authorization authz = new Authorization(subject, clientID);
		authz.setIssuer(issuer);
		authz.setScope(handlerResponse.getScope());
		authz.setAudienceList(handlerResponse.getAudience());
		authz.setLongLived(false);
		authz.setAccessTokenLifetime(handlerResponse.getAccessTokenSpec().getLifetime());
		authz.setAccessTokenEncoding(handlerResponse.getAccessTokenSpec().getEncoding());
		authz.setIssuesEncryptedAccessToken(handlerResponse.getAccessTokenSpec().encrypt());
		authz.setClaimNames(handlerResponse.getClaimsSpec().getNames());
		authz.setClaimsLocales(handlerResponse.getClaimsSpec().getLocales());
		authz.setClaimsData(handlerResponse.getClaimsSpec().getData());
		authz.setPresetUserInfoClaims(handlerResponse.getClaimsSpec().getPresetUserInfoClaims());
		// Must stay false here; only a subtype that knows the grant's refresh token spec may
		// switch it on.
		authz.setIssuesRefreshToken(false); // override if true
		authz.setData(handlerResponse.getData());
		return authz;
	}
	
	
	/**
	 * Creates a new authorisation for the specified subject / grant
	 * handler response.
	 *
	 * @param issuer          The authorisation server issuer. Must not
	 *                        be {@code null}.
	 * @param clientID        The client identifier. Not {@code null}.
	 * @param handlerResponse The grant handler response. Must not be
	 *                        {@code null}.
	 *
	 * @return The new authorisation.
	 */
	Authorization createAuthorization(final Issuer issuer,
					  final ClientID clientID,
					  final SubjectAuthorization handlerResponse) {
		
		Authorization baseAuthz = createAuthorization(
			issuer,
			handlerResponse.getSubject(),
			clientID,
			handlerResponse);
		
		// Claims tagged for the ID Token are removed from the names stored with the authorisation,
		// so they are released only through createIDToken and not with the access token.
		baseAuthz.setClaimNames(IDTokenTaggedClaim.removeTagged(handlerResponse.getClaimsSpec().getNames()));
		// Locales and preset UserInfo claims are set again from the same claims spec as the base
		// call, so the stored values match.
		baseAuthz.setClaimsLocales(handlerResponse.getClaimsSpec().getLocales());
		baseAuthz.setPresetUserInfoClaims(handlerResponse.getClaimsSpec().getPresetUserInfoClaims());
		
		return baseAuthz;
	}
	
	
	/**
	 * Creates an ID Token for the specified grant handler response
	 * if requested.
	 *
	 * @param clientInfo     The client information. Must not be
	 *                       {@code null}.
	 * @param authzResponse  The grant handler response. Must not be
	 *                       {@code null}.
	 * @param claimsModifier Optional ID Token claims set modifier,
	 *                       {@code null} if none.
	 * @param tenantCtx      The tenant context.
	 *
	 * @return The created ID Token, {@code null} if not requested.
	 */
	@Nullable JWT createIDToken(final OIDCClientInformation clientInfo,
				    final SubjectAuthorization authzResponse,
				    final @Nullable Consumer<IDTokenClaimsSet> claimsModifier,
				    final TenantContext tenantCtx) {
		
		// Returns null unless the handler's ID Token spec asks for one; callers must accept a null
		// ID Token.
		if (! authzResponse.getIDTokenSpec().issue()) {
			// No ID Token
			return null;
		}
		
		Set<String> additionalClaimNames = new HashSet<>();
		
		// Claim names tagged for the ID Token are collected with the tag prefix stripped.
		for (String claimName: authzResponse.getClaimsSpec().getNames()) {
			if (IDTokenTaggedClaim.isTagged(claimName)) {
				additionalClaimNames.add(IDTokenTaggedClaim.stripPrefix(claimName));
			}
		}
		
		// When the claims transport is the ID Token, every claim name goes into the ID Token and
		// the tagged-only set built above is replaced.
		if (ClaimsTransport.ID_TOKEN.equals(authzResponse.getClaimsSpec().getTransport())) {
			additionalClaimNames = IDTokenTaggedClaim.stripPrefix(authzResponse.getClaimsSpec().getNames());
		}
		
		try {
			IDTokenClaimsSet claimsSet = getIDTokenFactory().createIDTokenClaimsSet(
				clientInfo,
				null,
				new SubjectAuthentication(
					authzResponse.getSubject(),
					authzResponse.getAuthTime() != null ? authzResponse.getAuthTime().toInstant() : null,
					authzResponse.getACR(),
					authzResponse.getAMRList()),
				authzResponse.getIDTokenSpec().getImpersonatedSubject(),
				authzResponse.getIDTokenSpec().getLifetime(),
				clientInfo.getOIDCMetadata().requiresAuthTime(),
				null,
				null,
				null,
				null,
				additionalClaimNames,
				authzResponse.getClaimsSpec().getLocales(),
				authzResponse.getClaimsSpec().getPresetIDTokenClaims(),
				null,
				null,
				authzResponse.getScope(),
				tenantCtx);
			
			// The modifier runs after the claims set is built but before signing, so its changes
			// end up in the token.
			if (claimsModifier != null) {
				claimsModifier.accept(claimsSet);
			}
			
			return getIDTokenFactory().createIDToken(
				claimsSet,
				authzResponse.getSubject(),
				clientInfo,
				tenantCtx);

		} catch (ClientMetadataConflictException e) {
			// A conflict with the client's metadata is treated as a server-side failure, not
			// returned as an OAuth error response.
			throw new ProviderException("Couldn't generate ID token for token response: " + e.getMessage(), e);
		}
	}
}
