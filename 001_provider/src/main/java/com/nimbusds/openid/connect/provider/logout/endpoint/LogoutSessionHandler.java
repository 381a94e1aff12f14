/*
 * Runs the end-session dialogue for two kinds of logout: OP-initiated logout, which ends the
 * subject session at once, and RP-initiated logout, which checks the request and either answers
 * with an error or final response or asks the end-user to confirm. For a prompt, the handler packs
 * the subject SID, client, redirect URI, state, locales and an expiry into a logout session, which
 * is encoded with the tenant's HMAC key. onConfirmation decodes that value with the same key, so
 * it depends on a prompt made earlier by onStart. Both steps share the subject session store and
 * the front-channel logout resolver.
 */
package com.nimbusds.openid.connect.provider.logout.endpoint;

import static com.nimbusds.common.log.LogSanitizer.sanitize;
import static com.nimbusds.openid.connect.provider.ProviderLoggers.LOGOUT;
import static com.nimbusds.tenants.manager.utils.LogUtils.log;

import com.nimbusds.common.id.SID;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jwt.proc.BadJWTException;
import com.nimbusds.langtag.LangTag;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.id.State;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.common.TypedMessage;
import com.nimbusds.openid.connect.provider.idtoken.IDTokenHintValidator;
import com.nimbusds.openid.connect.provider.idtoken.OIDCClientInformationSupplier;
import com.nimbusds.openid.connect.provider.jwkset.JWKsSpec;
import com.nimbusds.openid.connect.provider.jwt.ClientMetadataConflictException;
import com.nimbusds.openid.connect.provider.logout.channel.front.FrontChannelLogoutURIResolver;
import com.nimbusds.openid.connect.provider.logout.endpoint.messages.in.LogoutConfirmation;
import com.nimbusds.openid.connect.provider.logout.endpoint.messages.in.LogoutSessionStartRequest;
import com.nimbusds.openid.connect.provider.logout.endpoint.messages.out.ErrorMessage;
import com.nimbusds.openid.connect.provider.logout.endpoint.messages.out.FinalResponse;
import com.nimbusds.openid.connect.provider.logout.endpoint.messages.out.LogoutPrompt;
import com.nimbusds.openid.connect.provider.reg.ReadOnlyClientRegistry;
import com.nimbusds.openid.connect.sdk.LogoutRequest;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.sessionstore.SubjectSession;
import com.nimbusds.sessionstore.SubjectSessionStore;
import com.nimbusds.sessionstore.impl.id.SIDGenerator;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.utils.CachingJWKSetLoader;

import java.net.URI;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.crypto.SecretKey;

import net.jcip.annotations.ThreadSafe;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Handler for logout request / response dialogues.
 */
@ThreadSafe
public class LogoutSessionHandler {
	
	
	/**
	 * The subject session store.
	 */
	private final SubjectSessionStore sessionStore;
	
	
	/**
	 * The ID token hint validator.
	 */
	private final IDTokenHintValidator idTokenHintValidator;
	
	
	/**
	 * The queryable OIDC client registry.
	 */
	private final ReadOnlyClientRegistry clientRegistry;
	
	
	/**
	 * The front-channel logout URI resolver.
	 */
	private final FrontChannelLogoutURIResolver frontChannelLogoutResolver;
	
	
	/**
	 * Creates a new logout session handler.
	 *
	 * @param sessionStore          The subject session store. Must not be
	 *                              {@code null}.
	 * @param idTokenHintValidator  The ID token hint validator. Must not be
	 *                              {@code null}.
	 * @param clientRegistry        The queryable OIDC client registry. Must
	 *                              not be {@code null}.
	 */
	public LogoutSessionHandler(final SubjectSessionStore sessionStore,
				    final IDTokenHintValidator idTokenHintValidator,
				    final ReadOnlyClientRegistry clientRegistry) {
		
		// A null dependency fails here with a NullPointerException, so the handler is never built
		// half-configured.
		this.sessionStore = Objects.requireNonNull(sessionStore);
		this.idTokenHintValidator = Objects.requireNonNull(idTokenHintValidator);
		this.clientRegistry = Objects.requireNonNull(clientRegistry);
		
		// The resolver is built on the same client registry used for client_id lookups, so both
		// see the same set of clients.
		frontChannelLogoutResolver = new FrontChannelLogoutURIResolver(clientRegistry);
	}
	
	
	/**
	 * Handles the start of the logout session / dialogue.
	 *
	 * @param startRequest The start request. Must not be {@code null}.
	 * @param tenantCtx    The tenant context, must not be {@code null}.
	 */
	TypedMessage onStart(final LogoutSessionStartRequest startRequest,
			     final TenantContext tenantCtx) {
		
		// Only the presence of the subject SID is logged, not its value.
		LOGOUT.info("[OP2710]{} New logout request: initiator={} sub_sid_present={}",
			log(tenantCtx),
			startRequest.getInitiator(),
			startRequest.getSubjectSID() != null);
		
		// OP-initiated logout skips the endpoint-enabled check, request parsing and the prompt,
		// and ends the session straight away.
		if (LogoutInitiator.OP.equals(startRequest.getInitiator())) {
			// OP logout
			Set<URI> frontChannelLogoutURIs = null;
			boolean subjectSessionEnded = false;
			if (startRequest.getSubjectSID() != null) {
				// end hands back the session it closed; null is taken to mean there was no live
				// session for this SID.
				SubjectSession subjectSession = sessionStore.end(startRequest.getSubjectSID(), tenantCtx);
				if (subjectSession != null) {
					subjectSessionEnded = true;
					LOGOUT.info("[OP2721]{} Ended session: sub={} sid_key={}",
						log(tenantCtx),
						subjectSession.getSubject(),
						SIDGenerator.extractSIDKey(startRequest.getSubjectSID()));
					
					// Front-channel URIs are resolved from the session object returned by end,
					// because the store no longer holds it.
					frontChannelLogoutURIs = frontChannelLogoutResolver.resolveURIs(
						startRequest.getSubjectSID(),
						subjectSession,
						tenantCtx);
				} else {
					LOGOUT.info("[OP2722]{} No session to end, invalid / expired session", log(tenantCtx));
				}
			}
			// With no SID or no live session this is a final response with subjectSessionEnded
			// false and no front-channel URIs.
			return new FinalResponse(
				subjectSessionEnded,
				null,
				null,
				null,
				frontChannelLogoutURIs
			);
		}
		
		// RP-initiated logout
		if (LogoutEndpointConfiguration.from(tenantCtx).endpoint == null) {
			// RP-initiated logout is refused whenever the tenant's logout configuration has no
			// end-session endpoint.
			LOGOUT.info("[OP2720]{} RP-init logout refused, end-session endpoint disabled", () -> log(tenantCtx));
			return ErrorMessage.RP_INITIATED_LOGOUT_REFUSED;
		}
		
		// The RP path only reads the session; it is ended only in onConfirmation, after the
		// end-user agrees.
		SubjectSession subjectSession = startRequest.getSubjectSID() != null ?
			sessionStore.get(startRequest.getSubjectSID(), tenantCtx):
			null;
		
		if (subjectSession != null) {
			LOGOUT.info("[OP2721]{} Found session: sub={} sid_key={}",
				log(tenantCtx),
				subjectSession.getSubject(),
				SIDGenerator.extractSIDKey(startRequest.getSubjectSID()));
		} else if (startRequest.getSubjectSID() != null) {
			LOGOUT.info("[OP2722]{} No session to end, invalid / expired session", log(tenantCtx));
		} else {
			LOGOUT.info("[OP2722]{} No session to end", log(tenantCtx));
		}
		
		LogoutRequest rpLogoutRequest;
		
		try {
			rpLogoutRequest = LogoutRequest.parse(startRequest.getURIQueryString());
			
		} catch (com.nimbusds.oauth2.sdk.ParseException e) {
			// Parse failures are sorted by message prefix: a message starting "Invalid
			// id_token_hint:" gives INVALID_ID_TOKEN_HINT_OR_CLIENT_ID, and any other gives
			// INVALID_REQUEST. No UI locales are attached, since the request could not be parsed.
			if (e.getMessage().startsWith("Invalid id_token_hint:")) {
				// Invalid ID token hint
				LOGOUT.info("[OP2719]{} Invalid id_token_hint: sub={} message={}",
					log(tenantCtx),
					subjectSession != null ? subjectSession.getSubject() : null,
					e.getMessage());
				return ErrorMessage.INVALID_ID_TOKEN_HINT_OR_CLIENT_ID;
			}
			LOGOUT.info("[OP2719]{} Invalid logout request: sub={} message={}",
				log(tenantCtx),
				getSubject(subjectSession),
				e.getMessage());
			return ErrorMessage.INVALID_REQUEST;
		}
		
		// The logout_hint and ui_locales parameters do not count here; only these three decide the
		// no-parameter case.
		if (rpLogoutRequest.getIDTokenHint() == null &&
			rpLogoutRequest.getClientID() == null &&
			rpLogoutRequest.getPostLogoutRedirectionURI() == null) {
			// All three have been omitted, i.e. "If the End-Session Endpoint is called with no query parameters"
			
			if (subjectSession != null) {
				LOGOUT.info("[OP2711]{} Logout prompt: id_token_hint_presented=false client_id=null redirect_uri=null sub={}",
					log(tenantCtx),
					getSubject(subjectSession));
				// No client info is passed, so the encoded logout session holds only the SID,
				// locales and expiry, with no client or redirect.
				return composeLogoutPrompt(
					startRequest.getSubjectSID(),
					subjectSession,
					false,
					rpLogoutRequest.getLogoutHint(),
					null,
					rpLogoutRequest.getUILocales(),
					null,
					null,
					tenantCtx);
			} else {
				// "simply return a stateless HTTP 200 OK response"
				return new FinalResponse(false, rpLogoutRequest.getUILocales());
			}
		}
		
		// Example: a request with only post_logout_redirect_uri ends here. After this check,
		// either client_id or id_token_hint is present.
		if (rpLogoutRequest.getPostLogoutRedirectionURI() != null &&
			rpLogoutRequest.getIDTokenHint() == null &&
			rpLogoutRequest.getClientID() == null) {
			// "If either of these parameters is provided, both MUST be provided"
			LOGOUT.info("[OP2711]{} Missing required id_token_hint and / or client ID for post-logout redirection: redirect_uri={} sub={}",
				log(tenantCtx),
				rpLogoutRequest.getPostLogoutRedirectionURI(),
				getSubject(subjectSession));
			return ErrorMessage.POST_LOGOUT_REQUIRES_ID_TOKEN_HINT.withUILocales(rpLogoutRequest.getUILocales());
		}
		
		final OIDCClientInformationSupplier clientInfoSupplier;
		
		// An explicit client_id takes precedence. An unknown client gets the same error as a bad
		// hint, so the response does not show which of the two failed.
		if (rpLogoutRequest.getClientID() != null) {
			OIDCClientInformation clientInfo = clientRegistry.getClient(rpLogoutRequest.getClientID(), tenantCtx);
			if (clientInfo == null) {
				// Invalid client ID
				LOGOUT.info("[OP2713]{} Invalid client ID: client_id={} sub={}",
					log(tenantCtx),
					sanitize(rpLogoutRequest.getClientID()),
					getSubject(subjectSession));
				return ErrorMessage.INVALID_ID_TOKEN_HINT_OR_CLIENT_ID.withUILocales(rpLogoutRequest.getUILocales());
			} else {
				// The lambda captures the client that was looked up, so every get() returns that
				// same object.
				clientInfoSupplier = () -> clientInfo;
			}
		} else {
			// Reached only when id_token_hint is present, because client_id is null and the
			// earlier checks require one of the two. The hint is therefore validated through this
			// supplier before the supplier's get() is called below.
			clientInfoSupplier = new IDTokenBasedOIDCClientInformationSupplier(clientRegistry);
		}
		
		if (rpLogoutRequest.getIDTokenHint() != null) {
			Subject claimedSubject;
			try {
				// The validator returns an object whose authenticated() call yields the token's
				// subject. Bad tokens are reported as exceptions.
				claimedSubject = idTokenHintValidator.validateIDTokenHint(
					rpLogoutRequest.getIDTokenHint(),
					clientInfoSupplier,
					tenantCtx).authenticated();
			} catch (BadJWTException | GeneralException e) {
				// The full query string, which holds the hint, is added to the log only when debug
				// logging is on.
				LOGOUT.info("[OP2715]{} Invalid id_token_hint: client_id={} sub={} {}msg={}",
					log(tenantCtx),
					sanitize(rpLogoutRequest.getClientID()),
					getSubject(subjectSession),
					LOGOUT.isDebugEnabled() ? "query="+ startRequest.getURIQueryString() + " " : "",
					e.getMessage());
				return ErrorMessage.INVALID_ID_TOKEN_HINT_OR_CLIENT_ID.withUILocales(rpLogoutRequest.getUILocales());
			} catch (ClientMetadataConflictException e) {
				// A client metadata conflict is logged as an error with its stack trace, yet the
				// caller gets the same error as for a bad hint.
				LOGOUT.error("[OP2716]{} {}", log(tenantCtx), e.getMessage(), e);
				return ErrorMessage.INVALID_ID_TOKEN_HINT_OR_CLIENT_ID.withUILocales(rpLogoutRequest.getUILocales());
			}
			
			// If there is no live session, any valid hint is accepted. With a session, the hint's
			// subject must equal the session subject.
			if (subjectSession != null && ! claimedSubject.equals(subjectSession.getSubject())) {
				LOGOUT.info("[OP2717]{} ID token subject doesn't match current session: id_token_sub={} session_sub={} client_id={}",
					log(tenantCtx),
					claimedSubject,
					subjectSession.getSubject(),
					sanitize(clientInfoSupplier.get().getID()));
				return ErrorMessage.INVALID_ID_TOKEN_HINT_OR_CLIENT_ID.withUILocales(rpLogoutRequest.getUILocales());
			}
		}
		
		// When client_id is absent, this runs only after the hint has been validated through the
		// supplier.
		final OIDCClientInformation clientInfo = clientInfoSupplier.get();
		
		if (rpLogoutRequest.getPostLogoutRedirectionURI() != null) {
			Set<URI> registeredURIs = clientInfo.getOIDCMetadata().getPostLogoutRedirectionURIs();
			// Membership is exact on the URI. A client with no registered set (null) rejects every
			// redirect URI.
			if (registeredURIs == null ||
				! registeredURIs.contains(rpLogoutRequest.getPostLogoutRedirectionURI())) {
				
				LOGOUT.info("[OP2718]{} Post logout redirect not registered: redirect_uri={} client_id={} sub={}",
					log(tenantCtx),
					rpLogoutRequest.getPostLogoutRedirectionURI(),
					sanitize(clientInfo.getID()),
					getSubject(subjectSession));
				return ErrorMessage.POST_LOGOUT_REDIRECT_URI_NOT_REGISTERED.withUILocales(rpLogoutRequest.getUILocales());
			}
		}
		
		
		// Without a live session nothing is ended, but the validated redirect URI and state are
		// still returned to the RP.
		if (subjectSession == null) {
			// "If the End-Session Endpoint is called with an ID Token that was issued for a now logged-out End-User,
			// an implementation MAY simply return a stateless HTTP 200 OK response"
			return new FinalResponse(
				false,
				rpLogoutRequest.getUILocales(),
				rpLogoutRequest.getPostLogoutRedirectionURI(),
				rpLogoutRequest.getState(),
				null);
		}
		
		// Else send logout prompt to end-user
		LOGOUT.info("[OP2711]{} Logout prompt: id_token_hint_presented={} client_id={} redirect_uri={} sub={}",
			log(tenantCtx),
			rpLogoutRequest.getIDTokenHint() != null,
			sanitize(clientInfo.getID()),
			rpLogoutRequest.getPostLogoutRedirectionURI(),
			getSubject(subjectSession));
		// The prompt carries the client info, so confirmation can later end the session or remove
		// just this RP.
		return composeLogoutPrompt(
			startRequest.getSubjectSID(),
			subjectSession,
			rpLogoutRequest.getIDTokenHint() != null,
			rpLogoutRequest.getLogoutHint(),
			clientInfo,
			rpLogoutRequest.getUILocales(),
			rpLogoutRequest.getPostLogoutRedirectionURI(),
			rpLogoutRequest.getState(),
			tenantCtx);
	}
	
	
	/**
	 * Builds the prompt for both RP paths. The encoded logout session carries the state that
	 * onConfirmation needs, and its expiry is enforced when it is decoded.
	 */
	private LogoutPrompt composeLogoutPrompt(final SID subjectSID,
						 final SubjectSession subjectSession,
						 final boolean idTokenHintPresented,
						 @Nullable final String logoutHint,
						 @Nullable final OIDCClientInformation clientInfo,
						 @Nullable final List<LangTag> uiLocales,
						 @Nullable final URI postLogoutRedirectURI,
						 @Nullable final State state,
						 final TenantContext tenantCtx) {
		
		// The expiry is now plus the tenant's sessionLifetime in minutes. For example, a lifetime
		// of 15 starting at 10:00 gives 10:15.
		Instant exp = Instant.now().plus(LogoutEndpointConfiguration.from(tenantCtx).sessionLifetime, ChronoUnit.MINUTES);
		
		final LogoutSession logoutSession;
		
		// With no client (the no-parameter prompt), the short constructor is used and no client
		// ID, redirect URI or state is stored.
		if (clientInfo == null) {
			logoutSession = new LogoutSession(subjectSID, uiLocales, Date.from(exp));
		} else {
			logoutSession = new LogoutSession(subjectSID, clientInfo.getID(), postLogoutRedirectURI, state, uiLocales, Date.from(exp));
		}
		
		// The session is encoded with the tenant HMAC key. A key load failure surfaces as a
		// ProviderException from loadHMACKey.
		return new LogoutPrompt(
			SessionCodec.encode(logoutSession, loadHMACKey(tenantCtx)),
			subjectSession,
			idTokenHintPresented,
			logoutHint,
			clientInfo,
			uiLocales,
			postLogoutRedirectURI);
	}
	
	
	/**
	 * Finishes the dialogue from the value produced by composeLogoutPrompt. The end-user's choice
	 * decides between ending the whole session and removing only the one RP.
	 */
	FinalResponse onConfirmation(final SID sid,
				     final LogoutConfirmation confirmation,
				     final TenantContext tenantCtx) {
		LogoutSession logoutSession;
		
		try {
			// A value that fails decoding, for example because its signature or expiry check
			// fails, ends the dialogue with no session ended, no locales and no redirect.
			logoutSession = SessionCodec.decode(sid, loadHMACKey(tenantCtx));
		} catch (BadJWTException e) {
			// Invalid JWT
			LOGOUT.info("[OP2730]{} Bad / expired logout SID: {}", log(tenantCtx), e.getMessage());
			return new FinalResponse(false, null);
		}
		
		// The subject session may have expired or been ended since the prompt was shown, so it is
		// looked up again.
		SubjectSession subjectSession = sessionStore.get(logoutSession.getSubjectSID(), tenantCtx);
		
		if (subjectSession == null) {
			// Session is no longer active
			LOGOUT.info("[OP2731]{} Logout confirmed: request_op_logout={} client_id={} sub_sid=expired",
				log(tenantCtx),
				confirmation.isOPLogoutRequested(),
				sanitize(logoutSession.getClientID()));
			// Even with the session gone, the stored redirect URI and state are returned so the RP
			// still gets its redirect.
			return new FinalResponse(
				false,
				logoutSession.getUILocales(),
				logoutSession.getPostLogoutRedirectURI(),
				logoutSession.getState(),
				null);
		}
		
		LOGOUT.info("[OP2731]{} Logout confirmed: request_op_logout={} client_id={} sub={}",
			log(tenantCtx),
			confirmation.isOPLogoutRequested(),
			sanitize(logoutSession.getClientID()),
			subjectSession.getSubject());
		
		if (confirmation.isOPLogoutRequested()) {
			// Full OP session termination
			boolean subjectSessionClosed = null != sessionStore.end(logoutSession.getSubjectSID(), tenantCtx);
			
			// The session read earlier is passed in, because the store no longer holds it after
			// end.
			Set<URI> frontChannelLogoutURIs = frontChannelLogoutResolver.resolveURIs(
				logoutSession.getSubjectSID(),
				subjectSession,
				tenantCtx);
			
			return new FinalResponse(
				subjectSessionClosed,
				logoutSession.getUILocales(),
				logoutSession.getPostLogoutRedirectURI(),
				logoutSession.getState(),
				frontChannelLogoutURIs);
			
		} else {
			// Terminate / remove RP association only
			if (logoutSession.getClientID() != null) {
				// The session itself stays open; only this client's association is dropped.
				sessionStore.removeRelyingParty(logoutSession.getSubjectSID(), logoutSession.getClientID(), tenantCtx);
			}
			
			// A single URI is resolved for this client. A null result means no front-channel call
			// is returned.
			URI frontChannelLogoutURIWithParams = frontChannelLogoutResolver.resolveURI(
				logoutSession.getClientID(),
				logoutSession.getSubjectSID(),
				tenantCtx);
			
			if (frontChannelLogoutURIWithParams != null) {
				return new FinalResponse(
					false,
					logoutSession.getUILocales(),
					logoutSession.getPostLogoutRedirectURI(),
					logoutSession.getState(),
					Collections.singleton(frontChannelLogoutURIWithParams));
			} else {
				return new FinalResponse(
					false,
					logoutSession.getUILocales(),
					logoutSession.getPostLogoutRedirectURI(),
					logoutSession.getState(),
					null);
			}
		}
	}
	
	
	/**
	 * Each call goes through the caching loader for the tenant's OP JWK set and picks its HMAC
	 * key. A JOSEException is logged and rethrown unchecked as ProviderException.
	 */
	private static SecretKey loadHMACKey(final TenantContext tenantCtx) {
		try {
			return JWKsSpec.OP.HMAC.loadKey(CachingJWKSetLoader.loadForOP(tenantCtx));
		} catch (JOSEException e) {
			LOGOUT.error("[OP2732]{} Couldn't load HMAC key: {}", log(tenantCtx), e.getMessage());
			throw new ProviderException(e.getMessage(), e);
		}
	}
	
	
	/**
	 * Returns null for null. Otherwise the SID string is cut to at most 25 characters, so a
	 * 40-character SID becomes its first 22 characters plus "...".
	 */
	@Nullable
	protected static String abbreviate(@Nullable final SID subjectSID) {
		if (subjectSID == null) {
			return null;
		}
		return StringUtils.abbreviate(subjectSID.toString(), 25);
	}
	
	
	/**
	 * A null-safe subject for log lines, giving null when there is no live session.
	 */
	@Nullable
	private static Subject getSubject(@Nullable final SubjectSession subjectSession) {
		return subjectSession != null ? subjectSession.getSubject() : null;
	}
}
