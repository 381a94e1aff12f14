package com.nimbusds.openid.connect.provider.token.grants;

import com.nimbusds.authzstore.AuthorizationRecord;
import com.nimbusds.authzstore.AuthorizationStore;
import com.nimbusds.authzstore.ReadOnlyBaseAuthorization;
import com.nimbusds.authzstore.TokenBinding;
import com.nimbusds.authzstore.TokensMetadata;
import com.nimbusds.authzstore.spi.TokenEncoderSPIContext;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jwt.JWT;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.RefreshTokenGrant;
import com.nimbusds.oauth2.sdk.TokenErrorResponse;
import com.nimbusds.oauth2.sdk.TokenResponse;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.token.RefreshToken;
import com.nimbusds.oauth2.sdk.token.Tokens;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.clientauth.ClientDetails;
import com.nimbusds.openid.connect.provider.clientauth.ClientType;
import com.nimbusds.openid.connect.provider.common.request.context.RequestContext;
import com.nimbusds.openid.connect.provider.config.Configuration;
import com.nimbusds.openid.connect.provider.config.IssuerAliasMode;
import com.nimbusds.openid.connect.provider.idtoken.IDTokenConfiguration;
import com.nimbusds.openid.connect.provider.idtoken.IDTokenFactory;
import com.nimbusds.openid.connect.provider.idtoken.IDTokenTaggedClaim;
import com.nimbusds.openid.connect.provider.jwt.ClientMetadataConflictException;
import com.nimbusds.openid.connect.provider.sso.NativeClientGroupSSOUtils;
import com.nimbusds.openid.connect.provider.token.ExtractedTokenRequestParameters;
import com.nimbusds.openid.connect.sdk.claims.IDTokenClaimsSet;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.sessionstore.SessionContext;
import com.nimbusds.sessionstore.SubjectSession;
import com.nimbusds.sessionstore.SubjectSessionStore;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.utils.LogUtils;

import java.util.Objects;

import net.jcip.annotations.ThreadSafe;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Refresh token grant handler.
 */
@ThreadSafe
public class RefreshTokenGrantHandler extends AbstractGrantHandler<RefreshTokenGrant> {


	/**
	 * The subject session store.
	 */
	private final SubjectSessionStore sessionStore;


	/**
	 * Creates a new refresh token grant handler.
	 *
	 * @param authzStore     The authorisation store. Not {@code null}.
	 * @param sessionStore   The subject session store. Not {@code null}.
	 * @param idTokenFactory The ID token factory. Not {@code null}.
	 */
	public RefreshTokenGrantHandler(final AuthorizationStore authzStore,
					final SubjectSessionStore sessionStore,
					final IDTokenFactory idTokenFactory) {
		super(authzStore, idTokenFactory);
		this.sessionStore = Objects.requireNonNull(sessionStore);
	}


	@Override
	public TokenResponse process(final RefreshTokenGrant grant,
				     final ExtractedTokenRequestParameters tokenRequestParams,
				     final ClientDetails clientDetails,
				     final RequestContext requestCtx) {

		RefreshToken refreshToken = grant.getRefreshToken();

		// An unidentified client passes a null client ID to the store, so the refresh is not tied
		// to a named client; identified clients must match the client the refresh token was issued
		// to.
		ClientID clientID = ClientType.UNIDENTIFIED.equals(clientDetails.getType()) ? null : clientDetails.getInfo().getID();

		// The request context is passed as the tenant context, so the predicate sees this tenant's
		// issuer, alias settings and session store scope.
		var refreshPredicate = new RefreshPredicate(sessionStore, requestCtx);

		// The store returns null when the refresh token is rejected for any reason, including a
		// false result from the predicate; no detail of the cause reaches the client.
		Tokens tokens = getAuthorizationStore().refresh(
			clientID,
			refreshToken,
			new TokenBinding(
				requestCtx.getClientX509CertificateConfirmation(),
				requestCtx.getVerifiedJWKThumbprintConfirmation(),
				! ClientType.CONFIDENTIAL.equals(clientDetails.getType())),
			refreshPredicate,
			new TokenEncoderSPIContext(clientDetails.getInfo(), getAdvancedClaimsSource()),
			requestCtx);

		// All refresh failures collapse into invalid_grant, so the response does not reveal
		// whether the token was unknown, expired or blocked by the predicate.
		if (tokens == null) {
			return new TokenErrorResponse(OAuth2Error.INVALID_GRANT);
		}

		// Refresh ID token

		ReadOnlyBaseAuthorization baseAuthz = TokensMetadata.getBaseAuthorization(tokens);

		Base64URL sidKey = TokensMetadata.getSubjectSIDKey(tokens);

		JWT idToken = null;

		// An ID token is issued only if the authorisation allows it and a subject session key is
		// attached to the tokens; otherwise the response carries just the refreshed tokens.
		if (baseAuthz.allowsIDTokenRefresh() && sidKey != null) {
			// Refresh ID tokens for the authz audience
			idToken = refreshIDToken(baseAuthz, sidKey, clientDetails.getInfo(), requestCtx);
		}

		// The ID token may still be null here if the subject session has ended, and the response
		// is then built without one.
		return toTokenResponse(tokens, idToken);
	}


	/**
	 * The refresh predicate.
	 */
	static class RefreshPredicate implements com.nimbusds.authzstore.RefreshPredicate {


		/**
		 * The subject session store.
		 */
		private final SubjectSessionStore sessionStore;


		/**
		 * The tenant context.
		 */
		private final TenantContext tenantCtx;


		/**
		 * Creates a new refresh predicate.
		 *
		 * @param sessionStore The subject session store. Not {@code null}.
		 * @param tenantCtx    The tenant context. Must contain the
		 *                     issuer, issuer aliases enabling flag,
		 *                     issuer alias URIs, and issuer alias
		 *                     mode. Not {@code null}.
		 */
		RefreshPredicate(final SubjectSessionStore sessionStore,
				 final TenantContext tenantCtx) {

			this.sessionStore = Objects.requireNonNull(sessionStore);
			this.tenantCtx = Objects.requireNonNull(tenantCtx);
		}


		/**
		 * Both checks must pass; the issuer check runs first, so a token from the wrong issuer is
		 * rejected without a session store lookup.
		 */
		@Override
		public boolean test(final AuthorizationRecord authorizationRecord, final @Nullable Base64URL sidKey) {

			if (! doIssuerAliasingChecks(authorizationRecord)) {
				return false;
			}

			if (! doDeviceSSOChecks(authorizationRecord, sidKey)) {
				return false;
			}

			return true;
		}


		/**
		 * Returns true when aliasing is off or in migration mode; in persisted grant isolation
		 * mode the record must come from the current issuer and must not be long-lived.
		 */
		boolean doIssuerAliasingChecks(final AuthorizationRecord authorizationRecord) {

			if (! tenantCtx.getIssuerAliases().areConfigured()) {
				return true; // issuer aliasing not in use
			}

			if (IssuerAliasMode.MIGRATION.equals(Configuration.from(tenantCtx).issuerAliasMode)) {
				// It is by design to allow switching from original to alias issuer
				return true; // no issuer checks
			}

			// Otherwise, for refresh token to be used for a token request,
			// issuer must match

			assert IssuerAliasMode.PERSISTED_GRANT_ISOLATION.equals(Configuration.from(tenantCtx).issuerAliasMode);

			// With isolation mode, a refresh token issued under the original issuer cannot be used
			// through an alias, and the reverse.
			if (! tenantCtx.getIssuer().equals(authorizationRecord.getIssuer())) {
				ProviderLoggers.TOKEN.warn("[OP6230]{} Rejected token refresh: Issuer mismatch: iss={} refresh_token_iss={}",
					LogUtils.log(tenantCtx),
					tenantCtx.getIssuer(),
					authorizationRecord.getIssuer());
				return false;
			}

			// Long-lived authorisations are refused in isolation mode even when the issuer
			// matches.
			if (authorizationRecord.isLongLived()) {
				ProviderLoggers.TOKEN.warn("[OP6231]{} Rejected token refresh: Issuer alias mode {} incompatible with long_lived authorizations",
					LogUtils.log(tenantCtx),
					IssuerAliasMode.PERSISTED_GRANT_ISOLATION);
				return false;
			}

			return true;
		}


		/**
		 * Applies only to authorisations whose scope holds device SSO; they need a live native
		 * client group session, so ending that session stops further refreshes.
		 */
		boolean doDeviceSSOChecks(final AuthorizationRecord authorizationRecord, final @Nullable Base64URL sidKey) {

			if (NativeClientGroupSSOUtils.containsDeviceSSO(authorizationRecord.getScope())) {

				// A device SSO authorisation with no session key can never pass.
				if (sidKey == null) {
					return false;
				}

				// The true argument is passed through unchanged to the store lookup; a null result
				// counts as an invalid or expired group session.
				if (sessionStore.get(sidKey, SessionContext.NCG, true, tenantCtx) == null) {
					ProviderLoggers.TOKEN.info("[OP6232]{} Rejected token refresh: Invalid / expired native client group session: sub={} client_id={} sid_key={}",
						LogUtils.log(tenantCtx),
						authorizationRecord.getSubject(), authorizationRecord.getClientID(), sidKey);
					return false;
				}
			}

			return true;
		}
	}


	/**
	 * Refreshes an ID token.
	 *
	 * @param baseAuthz  The base authorisation. Must {@link ReadOnlyBaseAuthorization#allowsIDTokenRefresh()}.
	 * @param sidKey     The subject session ID (SID) key. Not {@code null}.
	 * @param clientInfo The intended client information. Not {@code null}.
	 * @param tenantCtx  The tenant context. Must contain the issuer,
	 *                   issuer aliases enabling flag, issuer alias
	 *                   URIs, ID token factory and ID token
	 *                   configuration. Not {@code null}.
	 *
	 * @return The ID token, {@code null} if no active subject session
	 * was found.
	 */
	@Nullable
	JWT refreshIDToken(final ReadOnlyBaseAuthorization baseAuthz,
			   final Base64URL sidKey,
			   final OIDCClientInformation clientInfo,
			   final TenantContext tenantCtx) {

		assert baseAuthz.allowsIDTokenRefresh();

		// The lookup for an ID token refresh is marked to skip the last-used update, so refreshing
		// does not extend the session's activity.
		boolean skipLastUsedUpdate = true;
		SubjectSession subjectSession = sessionStore.get(sidKey, skipLastUsedUpdate, tenantCtx);
		if (subjectSession == null) {
			// No active subject session, no ID token
			return null;
		}

		// Only the subject session claims allowed by the tenant's ID token configuration are
		// copied into the new ID token.
		JSONObject subjectClaims = IDTokenConfiguration.from(tenantCtx).includeSubjectSessionClaims.filter(subjectSession);

		IDTokenClaimsSet idTokenClaimsSet;

		try {
			// The session ID claim is the HMAC of the key, not the raw key; the actor's subject is
			// included only when the authorisation has an actor.
			idTokenClaimsSet = getIDTokenFactory().createIDTokenClaimsSet(
				clientInfo,
				sessionStore.applyHMAC(sidKey, tenantCtx),
				subjectSession.getSubjectAuthentication(),
				baseAuthz.getActor() != null ? baseAuthz.getActor().getSubject() : null,
				IDTokenConfiguration.from(tenantCtx).defaultLifetime,
				false,
				null,
				null,
				null,
				null,
				IDTokenTaggedClaim.filterTaggedAndStripPrefix(baseAuthz.getClaimNames()),
				baseAuthz.getClaimsLocales(),
				subjectClaims,
				baseAuthz.getClaimsData(),
				subjectSession,
				baseAuthz.getScope(),
				tenantCtx);
		} catch (ClientMetadataConflictException e) {
			// A client metadata conflict here is raised as a provider exception rather than
			// returned as a token error.
			throw new ProviderException(e.getMessage(), e);
		}

		try {
			return getIDTokenFactory().createIDToken(idTokenClaimsSet, subjectSession.getSubject(), clientInfo, tenantCtx);
		} catch (ClientMetadataConflictException e) {
			throw new ProviderException(e.getMessage(), e);
		}
	}
}
