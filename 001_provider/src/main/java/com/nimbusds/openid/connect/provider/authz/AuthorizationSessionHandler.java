package com.nimbusds.openid.connect.provider.authz;

import com.nimbusds.common.id.SID;
import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.openid.connect.provider.authz.messages.in.AuthorizationSessionStartRequest;
import com.nimbusds.openid.connect.provider.authz.messages.in.Consent;
import com.nimbusds.openid.connect.provider.authz.messages.out.DecoratedAuthorizationResponse;
import com.nimbusds.openid.connect.provider.authz.session.AuthorizationSession;
import com.nimbusds.openid.connect.provider.common.TypedMessage;
import com.nimbusds.openid.connect.sdk.OIDCError;
import com.nimbusds.sessionstore.SessionQuotaException;
import com.nimbusds.sessionstore.SubjectSession;
import com.nimbusds.tenants.manager.TenantContext;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Authorisation session handler interface.
 */
public interface AuthorizationSessionHandler {
	
	
	/**
	 * The permitted OAuth 2.0 / OpenId Connect errors for an
	 * authorisation session cancellation.
	 */
	Set<ErrorObject> PERMITTED_AUTHZ_CANCEL_ERRORS = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(
		
		// OAuth 2.0
		OAuth2Error.ACCESS_DENIED,
		OAuth2Error.INVALID_REQUEST,
		OAuth2Error.UNAUTHORIZED_CLIENT,
		OAuth2Error.UNSUPPORTED_RESPONSE_TYPE,
		OAuth2Error.INVALID_SCOPE,
		OAuth2Error.SERVER_ERROR,
		OAuth2Error.TEMPORARILY_UNAVAILABLE,
		OAuth2Error.REQUEST_URI_NOT_SUPPORTED,
		OAuth2Error.REQUEST_NOT_SUPPORTED,
		OAuth2Error.INVALID_REQUEST_URI,
		OAuth2Error.INVALID_REQUEST_OBJECT,
		
		// OIDC:
		OIDCError.LOGIN_REQUIRED,
		OIDCError.CONSENT_REQUIRED,
		OIDCError.INTERACTION_REQUIRED,
		OIDCError.ACCOUNT_SELECTION_REQUIRED,
		OIDCError.UNMET_AUTHENTICATION_REQUIREMENTS)));
	
	
	/**
	 * Starts a new authorisation session.
	 *
	 * @param authRequest The authorisation session start request. Not
	 *                    {@code null}.
	 * @param tenantCtx   The tenant context. Not {@code null}.
	 *
	 * @return The response message.
	 */
	TypedMessage startAuthorizationSession(final AuthorizationSessionStartRequest authRequest,
					       final TenantContext tenantCtx);
	
	
	/**
	 * Submits the result of an authenticator's authentication.
	 *
	 * @param sid            The authorisation session identifier.
	 *                       Must not be {@code null}.
	 * @param subjectSession The subject session.
	 * @param tenantCtx      The tenant context. Not {@code null}.
	 *
	 * @return The response message if the {@code sid} identifier is
	 *         valid, else {@code null}.
	 *
	 * @throws BadAPIRequestException If the submission is invalid.
	 * @throws SessionQuotaException  If the maximum number of
	 *                                concurrent sessions for the
	 *                                subject was reached.
	 */
	@Nullable
	TypedMessage submitSubjectSession(final SID sid, final SubjectSession subjectSession, final TenantContext tenantCtx)
		throws BadAPIRequestException, SessionQuotaException;
	
	
	/**
	 * Submits a consenter's user consent.
	 *
	 * @param sid       The authorisation session identifier. Must not
	 *                  be {@code null}.
	 * @param consent   The user consent.
	 * @param tenantCtx The tenant context. Not {@code null}.
	 *
	 * @return The response message if the {@code sid} identifier is
	 *         valid, else {@code null}.
	 *
	 * @throws BadAPIRequestException If the submission is invalid.
	 */
	@Nullable
	TypedMessage submitConsent(final SID sid, final Consent consent, final TenantContext tenantCtx)
		throws BadAPIRequestException;
	
	
	/**
	 * Cancels an authorisation session.
	 *
	 * @param sid       The authorisation session identifier. Must not
	 *                  be {@code null}.
	 * @param error     The OAuth 2.0 / OpenID Connect error.
	 * @param tenantCtx The tenant context. Not {@code null}.
	 *
	 * @return The authorisation response if the {@code sid}
	 *         identifier is valid, else {@code null}.
	 *
	 * @throws BadAPIRequestException If the authorisation session
	 *                                cannot be cancelled.
	 */
	@Nullable
	DecoratedAuthorizationResponse cancelAuthorization(final SID sid, final ErrorObject error, final TenantContext tenantCtx)
		throws BadAPIRequestException;
	
	
	/**
	 * Gets an existing authorisation session.
	 *
	 * @param sid The session identifier. Must not be {@code null}.
	 *
	 * @return The authorisation session, {@code null} if the
	 *         {@code sid} identifier is not valid.
	 */
	@Nullable
	AuthorizationSession getAuthorizationSession(final SID sid);
	
	
	/**
	 * Updates the custom authorisation session data.
	 *
	 * @param sid        The authorisation session identifier. Must
	 *                   not be {@code null}.
	 * @param jsonObject The JSON object to associate with the session,
	 *                   {@code null} to remove the current data.
	 * @param tenantCtx  The tenant context. Not {@code null}.
	 *
	 * @return {@code true} if the session was found and the data
	 *         updated, {@code false} if the session {@code sid} was
	 *         not found.
	 */
	boolean updateAuthorizationSessionData(final SID sid, @Nullable final JSONObject jsonObject, final TenantContext tenantCtx);
	
	
	/**
	 * Shuts down the handler.
	 */
	void shutdown();
}
