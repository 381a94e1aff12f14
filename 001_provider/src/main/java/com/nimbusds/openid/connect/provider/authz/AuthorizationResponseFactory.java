package com.nimbusds.openid.connect.provider.authz;

import com.nimbusds.common.id.SID;
import com.nimbusds.oauth2.sdk.AuthorizationErrorResponse;
import com.nimbusds.oauth2.sdk.AuthorizationRequest;
import com.nimbusds.oauth2.sdk.AuthorizationResponse;
import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.ResponseMode;
import com.nimbusds.oauth2.sdk.id.State;
import com.nimbusds.openid.connect.provider.authz.jarm.JARMFactory;
import com.nimbusds.openid.connect.provider.authz.messages.out.DecoratedAuthorizationResponse;
import com.nimbusds.openid.connect.provider.authz.messages.out.MessageWithDetails;
import com.nimbusds.openid.connect.provider.authz.messages.out.NonRedirectingError;
import com.nimbusds.openid.connect.provider.authz.session.ConsentSession;
import com.nimbusds.openid.connect.provider.common.SubjectSessionManager;
import com.nimbusds.sessionstore.SubjectSessionStore;
import com.nimbusds.openid.connect.sdk.AuthenticationErrorResponse;
import com.nimbusds.openid.connect.sdk.AuthenticationSuccessResponse;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.sessionstore.SubjectSession;
import com.nimbusds.tenants.manager.TenantContext;

import java.net.URI;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;
import net.minidev.json.JSONObject;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Authorisation response factory.
 */
@ThreadSafe
class AuthorizationResponseFactory {


	/**
	 * The JARM token factory.
	 */
	private final JARMFactory jarmFactory;


	/**
	 * The OpenID Connect subject session manager.
	 */
	private final SubjectSessionManager subjectSessionManager;


	/**
	 * Creates a new authorisation response factory.
	 *
	 * @param jarmFactory           The JARM token factory. Must not
	 *                              be {@code null}.
	 * @param subjectSessionManager The OpenID Connect subject
	 *                              session manager. Must not be
	 *                              {@code null}.
	 */
	AuthorizationResponseFactory(final JARMFactory jarmFactory,
				     final SubjectSessionManager subjectSessionManager) {

		assert jarmFactory != null;
		this.jarmFactory = jarmFactory;

		assert subjectSessionManager != null;
		this.subjectSessionManager = subjectSessionManager;
	}


	/**
	 * Creates a new authorisation response factory with a subject
	 * session manager for the specified subject session store.
	 *
	 * @param jarmFactory         The JARM token factory. Must not be
	 *                            {@code null}.
	 * @param subjectSessionStore The subject session store. Must not be
	 *                            {@code null}.
	 */
	AuthorizationResponseFactory(final JARMFactory jarmFactory,
				     final SubjectSessionStore subjectSessionStore) {

		this(jarmFactory, new SubjectSessionManager(subjectSessionStore));
	}


	/**
	 * Composes an authorisation response indicating access was
	 * denied.
	 *
	 * @param consentSession The consent session. Must not be
	 *                       {@code null}.
	 * @param clientInfo     The client information, loaded from the
	 *                       authorisation request. Must not be
	 *                       {@code null}.
	 * @param tenantCtx      The tenant context. Must not be
	 *                       {@code null}.
	 *
	 * @return The authorisation response.
	 */
	DecoratedAuthorizationResponse composeAccessDeniedResponse(final ConsentSession consentSession,
								   final OIDCClientInformation clientInfo,
								   final TenantContext tenantCtx) {

		// The client's registered redirection URI is used when the request gives none.
		URI redirectURI = consentSession.getAuthorizationRequest().getRedirectionURI() != null
			? consentSession.getAuthorizationRequest().getRedirectionURI()
			: clientInfo.getMetadata().getRedirectionURI();

		AuthorizationEndpointConfiguration config = AuthorizationEndpointConfiguration.from(tenantCtx);

		// Send an error response back to the client, with the
		// implied response mode
		AuthorizationResponse authzResponse = new AuthenticationErrorResponse(
			redirectURI,
			OAuth2Error.ACCESS_DENIED,
			consentSession.getAuthorizationRequest().getState(),
			tenantCtx.getIssuer(),
			consentSession.getAuthorizationRequest().impliedResponseMode());

		// JARM is applied after the plain response is built, so it wraps the final error response.
		authzResponse = jarmFactory.applyOptionalJARM(authzResponse, clientInfo, tenantCtx);

		return new DecoratedAuthorizationResponse(
			authzResponse,
			null,
			config.includeSubjectSessionInFinalResponse ?
				subjectSessionManager.retrieveSubjectSessionEntry(consentSession.getSubjectSID(), tenantCtx) :
				null,
			config.includeClientInfoInFinalResponse ? clientInfo : null,
			consentSession.getData()
		);
	}


	/**
	 * Composes an error response.
	 *
	 * @param e                       The exception. Must not be
	 *                                {@code null}.
	 * @param newSubjectSessionCreated If a new OpenID Connect
	 *                                 subject session was created
	 *                                 with this request.
	 * @param subjectSessionEntry     A new or existing subject
	 *                                session entry, {@code null}
	 *                                if there isn't any.
	 * @param clientInfo              The client information, loaded
	 *                                from the authorisation request.
	 *                                May be {@code null}.
	 * @param data                    Optional data to return with the
	 *                                response, {@code null} if none.
	 * @param tenantCtx               The tenant context. Must not be
	 *                                {@code null}.
	 *
	 * @return The authorisation (or error) response.
	 */
	MessageWithDetails composeErrorResponse(final GeneralException e,
						final boolean newSubjectSessionCreated,
						final Map.Entry<SID, SubjectSession> subjectSessionEntry,
						final @Nullable OIDCClientInformation clientInfo,
						final @Nullable JSONObject data,
						final TenantContext tenantCtx) {

		// The error is redirected only when the client, an error object and a redirect URI are all
		// known; otherwise it is shown without redirecting.
		if (clientInfo != null && e.getErrorObject() != null && e.getRedirectionURI() != null) {

			// Redirect the error to the client, use the exception
			// message as description if none is set
			ErrorObject errorObject = e.getErrorObject().getDescription() != null ?
				e.getErrorObject() :
				e.getErrorObject().setDescription(e.getMessage());

			return composeErrorResponse(errorObject, e.getRedirectionURI(), e.getState(), e.getResponseMode(),
				newSubjectSessionCreated, subjectSessionEntry, clientInfo, data, tenantCtx);
		}

		// Return a non-redirecting error
		AuthorizationEndpointConfiguration config = AuthorizationEndpointConfiguration.from(tenantCtx);
		// A non-redirecting error never carries client info, and it carries the session entry only
		// when the tenant config allows.
		return new NonRedirectingError(
			e,
			config.includeSubjectSessionInFinalResponse ? subjectSessionEntry : null,
			data);
	}


	/**
	 * Composes an error response to be returned to the client.
	 *
	 * @param errorObject             The OAuth 2.0 error to return.
	 *                                Must not be {@code null}.
	 * @param redirectURI             The client redirection URI. Must
	 *                                not be {@code null}.
	 * @param state                   The HTTP state parameter,
	 *                                {@code null} if not provided in
	 *                                the authorisation request.
	 * @param responseMode            The response mode.
	 * @param newSubjectSessionCreated If a new OpenID Connect
	 *                                 subject session was created
	 *                                 with this request.
	 * @param subjectSessionEntry     A new or existing subject
	 *                                session entry, {@code null}
	 *                                if there isn't any.
	 * @param clientInfo              The client information, loaded
	 *                                from the authorisation request.
	 *                                Must not be {@code null}.
	 * @param data                    Optional data to return with the
	 *                                response, {@code null} if none.
	 * @param tenantCtx               The tenant context. Must not be
	 *                                {@code null}.
	 *
	 * @return The authorisation error response.
	 */
	DecoratedAuthorizationResponse composeErrorResponse(final ErrorObject errorObject,
							    final URI redirectURI,
							    final @Nullable State state,
							    final ResponseMode responseMode,
							    final boolean newSubjectSessionCreated,
							    final Map.Entry<SID, SubjectSession> subjectSessionEntry,
							    final OIDCClientInformation clientInfo,
							    final @Nullable JSONObject data,
							    final TenantContext tenantCtx) {

		assert responseMode != null;
		assert clientInfo != null;

		AuthorizationResponse authzResponse = new AuthorizationErrorResponse(
			redirectURI,
			errorObject,
			state,
			tenantCtx.getIssuer(),
			responseMode);

		// The response goes through the optional JARM wrapping before it is decorated.
		authzResponse = jarmFactory.applyOptionalJARM(authzResponse, clientInfo, tenantCtx);

		AuthorizationEndpointConfiguration config = AuthorizationEndpointConfiguration.from(tenantCtx);

		return new DecoratedAuthorizationResponse(
			authzResponse,
			// Only provide subject SID if a new subject session was created with this request
			newSubjectSessionCreated && subjectSessionEntry != null ? subjectSessionEntry.getKey() : null,
			// Include the full subject session (with SID) optionally
			config.includeSubjectSessionInFinalResponse ? subjectSessionEntry : null,
			config.includeClientInfoInFinalResponse ? clientInfo : null,
			data);
	}


	/**
	 * Composes a successful authorisation response to be returned to
	 * the client.
	 *
	 * @param authzRequest          The original authorisation request.
	 *                              Must not be {@code null}.
	 * @param clientInfo            The client information, loaded
	 *                              from the authorisation request.
	 *                              Must not be {@code null}.
	 * @param subjectSID            The subject SID. Must not be
	 *                              {@code null}.
	 * @param includeSubjectSID     If to include the subject SID to
	 *                              the decorated authorisation
	 *                              response.
	 * @param subjectSession        To store the subject session in
	 *                              the decorated authorisation
	 *                              response, or {@code null} to
	 *                              resolve it from the OpenID
	 *                              Connect provider.
	 * @param securityObjects       The authorisation security
	 *                              objects. Must not be {@code null}.
	 * @param sessionState          The OpenID Connect Session
	 *                              Management session state,
	 *                              {@code null} if none.
	 * @param data                  Optional data to return with the
	 *                              response, {@code null} if none.
	 * @param tenantCtx             The tenant context. Must not be
	 *                              {@code null}.
	 *
	 * @return The authorisation response.
	 */
	DecoratedAuthorizationResponse composeAuthorizationResponse(final AuthorizationRequest authzRequest,
								    final OIDCClientInformation clientInfo,
								    final SID subjectSID,
								    final boolean includeSubjectSID,
								    final @Nullable SubjectSession subjectSession,
								    final OIDCSecurityObjects securityObjects,
								    final @Nullable State sessionState,
								    final @Nullable JSONObject data,
								    final TenantContext tenantCtx) {

		// If the request gives no redirection URI, the client's registered one is used.
		URI redirectURI = authzRequest.getRedirectionURI() != null ?
			authzRequest.getRedirectionURI() :
			clientInfo.getMetadata().getRedirectionURI();
	
		AuthorizationResponse authzResponse = new AuthenticationSuccessResponse(
			redirectURI,
			securityObjects.getAuthorizationCode(),
			securityObjects.getIDToken(),
			securityObjects.getAccessToken(),
			authzRequest.getState(),
			sessionState,
			tenantCtx.getIssuer(),
			authzRequest.impliedResponseMode());

		authzResponse = jarmFactory.applyOptionalJARM(authzResponse, clientInfo, tenantCtx);
		
		AuthorizationEndpointConfiguration config = AuthorizationEndpointConfiguration.from(tenantCtx);

		// The session entry stays null unless the tenant config asks for it. A session passed in
		// is used first, to avoid a store lookup.
		Map.Entry<SID,SubjectSession> subjectSessionEntryToReturn = null;
		if (config.includeSubjectSessionInFinalResponse) {
			if (subjectSession != null) {
				subjectSessionEntryToReturn = new ImmutablePair<>(subjectSID, subjectSession);
			} else {
				subjectSessionEntryToReturn = subjectSessionManager.retrieveSubjectSessionEntry(subjectSID, tenantCtx);
			}
		}
		
		return new DecoratedAuthorizationResponse(
			authzResponse,
			includeSubjectSID ? subjectSID : null,
			subjectSessionEntryToReturn,
			config.includeClientInfoInFinalResponse ? clientInfo : null,
			data);
	}
}
