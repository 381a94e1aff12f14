package com.nimbusds.openid.connect.provider.authz;

import com.nimbusds.authzstore.AccessTokenWithMetadata;
import com.nimbusds.authzstore.Authorization;
import com.nimbusds.authzstore.AuthorizationRecord;
import com.nimbusds.authzstore.AuthorizationStore;
import com.nimbusds.authzstore.Configuration;
import com.nimbusds.authzstore.IDTokenClaimsSpec;
import com.nimbusds.authzstore.ReadOnlyBaseAuthorization;
import com.nimbusds.authzstore.TokenBinding;
import com.nimbusds.authzstore.codecs.crypto.ConfiguredJWTSigner;
import com.nimbusds.authzstore.spi.TokenEncoderSPIContext;
import com.nimbusds.common.id.IdentifierWithHMAC;
import com.nimbusds.common.id.SID;
import com.nimbusds.common.log.LogSanitizer;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jwt.JWT;
import com.nimbusds.langtag.LangTag;
import com.nimbusds.oauth2.sdk.AccessTokenResponse;
import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.AuthorizationRequest;
import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.ResponseType;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.id.Actor;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.id.State;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.token.Tokens;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.ProviderMetadataFactory;
import com.nimbusds.openid.connect.provider.assurance.AssuranceConfiguration;
import com.nimbusds.openid.connect.provider.authz.jarm.JARMFactory;
import com.nimbusds.openid.connect.provider.authz.messages.in.AuthorizationSessionStartRequest;
import com.nimbusds.openid.connect.provider.authz.messages.in.Consent;
import com.nimbusds.openid.connect.provider.authz.messages.in.DirectAuthorizationRequest;
import com.nimbusds.openid.connect.provider.authz.messages.out.AuthenticationPrompt;
import com.nimbusds.openid.connect.provider.authz.messages.out.ConsentPrompt;
import com.nimbusds.openid.connect.provider.authz.messages.out.DecoratedAuthorizationResponse;
import com.nimbusds.openid.connect.provider.authz.messages.out.DirectAuthorizationResponse;
import com.nimbusds.openid.connect.provider.authz.messages.out.RequestParameterSelection;
import com.nimbusds.openid.connect.provider.authz.resolvers.AuthenticationTimeRequestResolver;
import com.nimbusds.openid.connect.provider.authz.resolvers.AuthorizationRecordResolver;
import com.nimbusds.openid.connect.provider.authz.resolvers.ConsentAllKeywordSupport;
import com.nimbusds.openid.connect.provider.authz.resolvers.ConsentRecord;
import com.nimbusds.openid.connect.provider.authz.resolvers.DisplayResolver;
import com.nimbusds.openid.connect.provider.authz.resolvers.HintedSubjectResolver;
import com.nimbusds.openid.connect.provider.authz.resolvers.PairwiseSubjectPolicy;
import com.nimbusds.openid.connect.provider.authz.resolvers.PromptResolver;
import com.nimbusds.openid.connect.provider.authz.resolvers.ResolvedScopeRequest;
import com.nimbusds.openid.connect.provider.authz.resolvers.SubjectAuthenticationRequest;
import com.nimbusds.openid.connect.provider.authz.resolvers.SubjectAuthenticationRequestResolver;
import com.nimbusds.openid.connect.provider.authz.resolvers.claims.ClaimsRequestResolver;
import com.nimbusds.openid.connect.provider.authz.resolvers.claims.ClaimsResponse;
import com.nimbusds.openid.connect.provider.authz.resolvers.claims.CustomClaimsMap;
import com.nimbusds.openid.connect.provider.authz.resolvers.claims.ResolvedClaimsRequest;
import com.nimbusds.openid.connect.provider.authz.session.AuthenticationSession;
import com.nimbusds.openid.connect.provider.authz.session.AuthorizationSession;
import com.nimbusds.openid.connect.provider.authz.session.AuthorizationSessionStore;
import com.nimbusds.openid.connect.provider.authz.session.ConsentSession;
import com.nimbusds.openid.connect.provider.checksession.SessionStateGenerator;
import com.nimbusds.openid.connect.provider.common.CustomErrors;
import com.nimbusds.openid.connect.provider.common.TypedMessage;
import com.nimbusds.openid.connect.provider.config.IssuerAliasMode;
import com.nimbusds.openid.connect.provider.events.SubjectAuthAndConsentEventWithLazySubjectSessionLoading;
import com.nimbusds.openid.connect.provider.federation.reg.FederationAutomaticClientRegistry;
import com.nimbusds.openid.connect.provider.idtoken.HintedSubject;
import com.nimbusds.openid.connect.provider.idtoken.IDTokenConfiguration;
import com.nimbusds.openid.connect.provider.idtoken.IDTokenFactory;
import com.nimbusds.openid.connect.provider.jwt.ClientMetadataConflictException;
import com.nimbusds.openid.connect.provider.reg.ExtendedReadOnlyClientRegistry;
import com.nimbusds.openid.connect.provider.spi.SPIInitContext;
import com.nimbusds.openid.connect.provider.spi.crypto.JWTSigner;
import com.nimbusds.openid.connect.provider.spi.events.EventContext;
import com.nimbusds.openid.connect.provider.spi.events.SubjectAuthAndConsentEventListener;
import com.nimbusds.openid.connect.sdk.AuthenticationRequest;
import com.nimbusds.openid.connect.sdk.Display;
import com.nimbusds.openid.connect.sdk.OIDCClaimsRequest;
import com.nimbusds.openid.connect.sdk.OIDCError;
import com.nimbusds.openid.connect.sdk.OIDCResponseTypeValue;
import com.nimbusds.openid.connect.sdk.OIDCScopeValue;
import com.nimbusds.openid.connect.sdk.OIDCTokenResponse;
import com.nimbusds.openid.connect.sdk.claims.AccessTokenHash;
import com.nimbusds.openid.connect.sdk.claims.ClaimsTransport;
import com.nimbusds.openid.connect.sdk.claims.CodeHash;
import com.nimbusds.openid.connect.sdk.claims.IDTokenClaimsSet;
import com.nimbusds.openid.connect.sdk.op.ACRRequest;
import com.nimbusds.openid.connect.sdk.op.EndpointName;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.openid.connect.sdk.token.OIDCTokens;
import com.nimbusds.sessionstore.SessionContext;
import com.nimbusds.sessionstore.SessionQuotaException;
import com.nimbusds.sessionstore.SubjectAuthentication;
import com.nimbusds.sessionstore.SubjectSession;
import com.nimbusds.sessionstore.SubjectSessionStore;
import com.nimbusds.sessionstore.impl.id.SIDGenerator;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.utils.LogUtils;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import net.jcip.annotations.ThreadSafe;
import net.minidev.json.JSONObject;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Authorization handler. Thread-safe.
 *
 * <p>Token encoder SPI: Supported.
 */
@ThreadSafe
public class AuthorizationHandler implements AuthorizationSessionHandler, DirectAuthorizationHandler {
	
	
	/**
	 * The OIDC client registry.
	 */
	private final ExtendedReadOnlyClientRegistry clientRegistry;
	
	
	/**
	 * The authorisation store.
	 */
	private final AuthorizationStore authzStore;
	
	
	/**
	 * The authorisation record resolver.
	 */
	private final AuthorizationRecordResolver authzRecordResolver;
	
	
	/**
	 * The ID Token (JWT) factory.
	 */
	private final IDTokenFactory idTokenFactory;
	
	
	/**
	 * The subject session store.
	 */
	private final SubjectSessionStore subjectSessionStore;
	
	
	/**
	 * The authorization session store.
	 */
	private final AuthorizationSessionStore authzSessionStore;
	
	
	/**
	 * The authorization request processor.
	 */
	private final InitialAuthorizationRequestProcessor initialProcessor;
	
	
	/**
	 * Resolves a hinted subject (from an ID token hint).
	 */
	private final HintedSubjectResolver hintedSubjectResolver;
	
	
	/**
	 * Resolves an optional subject authentication request.
	 */
	private final SubjectAuthenticationRequestResolver subjectAuthRequestResolver;
	
	
	/**
	 * The authorisation factory.
	 */
	private final AuthorizationFactory authzFactory = new AuthorizationFactory();
	
	
	/**
	 * The authorisation response factory.
	 */
	private final AuthorizationResponseFactory authzResponseFactory;
	
	
	/**
	 * Optional subject authentication and consent event listener.
	 */
	@Nullable
	private SubjectAuthAndConsentEventListener subjectAuthAndConsentEventListener;
	
	
	/**
	 * The authorization endpoint meters.
	 */
	private final AuthorizationEndpointMeters authzMeters = new AuthorizationEndpointMeters();
	
	
	/**
	 * The direct authorization endpoint meters.
	 */
	private final DirectAuthorizationEndpointMeters directAuthzMeters = new DirectAuthorizationEndpointMeters();
	
	
	/**
	 * Creates a new OpenID Connect authorisation session handler.
	 *
	 * @param opMetadataFactory The OpenID Provider metadata factory,
	 *                          must not be {@code null}.
	 * @param authzStore        The authorisation entry store. Must not
	 *                          be {@code null}.
	 * @param clientRegistry    The OIDC client registry. Must not be
	 *                          {@code null}.
	 * @param fedAutoClientRegistry
	 *                          The OIDC federation automatic client
	 *                          registry. Must not be {@code null}.
	 * @param jarmFactory       The JARM factory. Must not be
	 *                          {@code null}.
	 * @param idTokenFactory    The ID Token (JWT) factory. Must not be
	 *                          {@code null}.
	 * @param subjectSessionStore
	 *                          The subject (end-user) session store.
	 *                          Must not be {@code null}.
	 * @param authzSessionStore The authorization session store. Must not
	 *                          be {@code null}.
	 * @param spiInitCtx        The SPI initialisation context. Must not
	 *                          be {@code null}.
	 */
	public AuthorizationHandler(final ProviderMetadataFactory opMetadataFactory,
				    final AuthorizationStore authzStore,
				    final ExtendedReadOnlyClientRegistry clientRegistry,
				    final FederationAutomaticClientRegistry fedAutoClientRegistry,
				    final JARMFactory jarmFactory,
				    final IDTokenFactory idTokenFactory,
				    final SubjectSessionStore subjectSessionStore,
				    final AuthorizationSessionStore authzSessionStore,
				    final SPIInitContext spiInitCtx) {
		this.clientRegistry = Objects.requireNonNull(clientRegistry);
		this.authzStore = Objects.requireNonNull(authzStore);
		this.authzRecordResolver = new AuthorizationRecordResolver(authzStore);
		this.idTokenFactory = Objects.requireNonNull(idTokenFactory);
		this.subjectSessionStore = Objects.requireNonNull(subjectSessionStore);
		this.authzSessionStore = Objects.requireNonNull(authzSessionStore);
		this.initialProcessor = new InitialAuthorizationRequestProcessor(EndpointName.AUTHORIZATION, opMetadataFactory, clientRegistry, fedAutoClientRegistry, spiInitCtx);
		this.hintedSubjectResolver = new HintedSubjectResolver(idTokenFactory);
		this.subjectAuthRequestResolver = new SubjectAuthenticationRequestResolver(clientRegistry);
		this.authzResponseFactory = new AuthorizationResponseFactory(jarmFactory, subjectSessionStore);

		ProviderLoggers.MAIN.info("[OP2100] Created new authorization session handler");
	}
	
	
	/**
	 * Returns the ID Token (JWT) factory.
	 *
	 * @return The ID Token factory.
	 */
	public IDTokenFactory getIDTokenFactory() {
		return idTokenFactory;
	}
	
	
	/**
	 * Returns the OpenID Client registry.
	 *
	 * @return The OpenID Client registry.
	 */
	public ExtendedReadOnlyClientRegistry getClientRegistry() {
		return clientRegistry;
	}
	
	
	/**
	 * Returns the authorisation storage for this OpenID Connect
	 * Provider.
	 *
	 * @return The authorisation store (storage backend).
	 */
	public AuthorizationStore getAuthorizationStore() {
		return authzStore;
	}
	
	
	/**
	 * Returns the subject session store.
	 *
	 * @return The subject session store.
	 */
	public SubjectSessionStore getSubjectSessionStore() {
		return subjectSessionStore;
	}
	
	
	/**
	 * Sets the authorization and consent event listener. Set to
	 * {@code null} to disable.
	 *
	 * @param eventListener The event listener, {@code null} if not
	 *                      configured.
	 */
	public void setSubjectAuthAndConsentEventListener(final @Nullable SubjectAuthAndConsentEventListener eventListener) {
		subjectAuthAndConsentEventListener = eventListener;
	}
	
	
	/**
	 * Checks if the specified authorization session is valid for the
	 * provided tenant context.
	 *
	 * @param authzSID          The authorization session (or UI page)
	 *                          identifier.
	 * @param session           The authorization session. May be
	 *                          {@code null}.
	 * @param tenantCtx         The tenant context. Must not be
	 *                          {@code null}.
	 *
	 * @return {@code true} if the authorization session is valid,
	 * 	{@code false} otherwise.
	 */
	static boolean isValidAuthorizationSession(final SID authzSID, @Nullable final AuthorizationSession session, final TenantContext tenantCtx) {

		// Base test
		if (session == null) {
			ProviderLoggers.AUTHZ.debug("[OP2130]{} Invalid / expired authZ session: sid={}", () -> LogUtils.log(tenantCtx), authzSID::toString);
			return false;
		}

		// A session stamped with another tenant's ID is rejected, so an SID issued under one
		// tenant cannot be replayed under another. A null context tenant ID skips this check,
		// which is what the assert below relies on.
		if (tenantCtx.getTenantID() != null && ! tenantCtx.getTenantID().equals(session.getTenantID())) {
			ProviderLoggers.AUTHZ.warn("[OP2131]{} Tenant ID doesn't match recorded in {} session: session_tid={} sid={}", LogUtils.log(tenantCtx), session.getState().name(), session.getTenantID(), authzSID);
			return false;
		} else {
			// After the check above, a session carrying a tenant ID always implies a context with
			// a tenant ID.
			assert tenantCtx.getTenantID() != null || session.getTenantID() == null;
		}

		// The issuer is compared only when the session recorded one, which the compose methods do
		// only while issuer aliases are configured. Sessions created without aliases therefore
		// pass for any alias of the tenant.
		if (session.getIssuer() != null && ! tenantCtx.getIssuer().equals(session.getIssuer())) {
			ProviderLoggers.AUTHZ.warn("[OP2132]{} Tenant issuer doesn't match recorded in {} session (with explicit issuer): iss={} session_iss={} sid={})",  LogUtils.log(tenantCtx), session.getState(), tenantCtx.getIssuer(), session.getIssuer(), authzSID);
			return false;
		}

		return true;
	}


	/**
	 * Composes a new authentication prompt to the end-user.
	 *
	 * @param authzRequest      The authorisation (or OpenID
	 *                          authentication) request. Must not be
	 *                          {@code null}.
	 * @param impersonatedSubject
	 *                          The optional impersonated subject for
	 *                          the prompt, {@code null} if none.
	 * @param subjectAuthReq    The subject authentication request.
	 *                          Must not be {@code null}.
	 * @param subjectSessionEntry
	 *                          The subject session, {@code null} if
	 *                          new.
	 * @param clientInfo        The OpenID client info. Must not be
	 *                          {@code null}.
	 * @param authzSessionData  The authorization session data, may be
	 *                          {@code null}.
	 * @param tenantCtx         The tenant context. Must not be
	 *                          {@code null}.
	 *
	 * @return The authentication prompt to the end-user.
	 *
	 * @throws GeneralException If an implementation exception occurred.
	 */
	private AuthenticationPrompt composeAuthenticationPrompt(final AuthorizationRequest authzRequest,
								 @Nullable final Subject impersonatedSubject,
								 final SubjectAuthenticationRequest subjectAuthReq,
								 final Map.Entry<SID, SubjectSession> subjectSessionEntry,
								 final OIDCClientInformation clientInfo,
								 @Nullable final JSONObject authzSessionData,
								 final TenantContext tenantCtx)
		throws GeneralException {

		AuthorizationEndpointConfiguration config = AuthorizationEndpointConfiguration.from(tenantCtx);

		// A null entry means no existing subject session, and the prompt leads to a fresh login.
		SID subjectSID = subjectSessionEntry != null ? subjectSessionEntry.getKey() : null;

		// The issuer is stored only when issuer aliases are configured, so
		// isValidAuthorizationSession can later pin the session to the alias it started under.
		AuthenticationSession authenticationSession = new AuthenticationSession(tenantCtx.getIssuerAliases().areConfigured() ? tenantCtx.getIssuer() : null, tenantCtx.getTenantID(), authzRequest, subjectAuthReq.getRequiredSubject(), impersonatedSubject, subjectSID, authzSessionData);

		// Store session, generate SID
		SID sid = new SID();
		// The configured session lifetime is read in minutes; a value of 10 gives a 10 minute
		// expiry for the prompt.
		authzSessionStore.putAuthenticationSession(sid, authenticationSession, Duration.of(config.sessionLifetime, ChronoUnit.MINUTES));
		ProviderLoggers.AUTHZ.info("[OP2101]{} Created new auth session: {}sid={} client_id={} scope={}", () -> LogUtils.log(tenantCtx), () -> tenantCtx.getIssuerAliases().areConfigured() ? "iss=" + tenantCtx.getIssuer() + " " : "", sid::toString, () -> LogSanitizer.sanitize(authzRequest.getClientID()), authzRequest::getScope);

		// Produce authentication prompt
		Display resolvedDisplay = DisplayResolver.resolve(authzRequest);
		List<LangTag> uiLocales = null;
		String loginHint = null;
		if (authzRequest instanceof AuthenticationRequest) {
			AuthenticationRequest authRequest = (AuthenticationRequest) authzRequest;
			uiLocales = authRequest.getUILocales();
			loginHint = authRequest.getLoginHint();
		}
		return new AuthenticationPrompt(
			sid,
			resolvedDisplay,
			uiLocales,
			impersonatedSubject,
			subjectSessionEntry,
			subjectAuthReq.getRequiredSubject(),
			loginHint,
			subjectAuthReq.getACRRequest(),
			subjectAuthReq.selectAccount(),
			subjectAuthReq.createAccount(),
			(config.includeClientInfoInAuthPrompt ? clientInfo : null),
			new RequestParameterSelection(authzRequest, config.requestParamsInAuthPrompt),
			authzSessionData);
	}


	/**
	 * Composes a new consent prompt to the end-user.
	 *
	 * @param authzRequest   The authorisation (or OpenID
	 *                       authentication) request. Must not be
	 *                       {@code null}.
	 * @param impersonatedSubject
	 *                       The optional impersonated subject,
	 *                       {@code null} if none.
	 * @param subjectAuth    The end-user authentication. Must not be
	 *                       {@code null}.
	 * @param clientInfo     The OpenID client info. Must not be
	 *                       {@code null}.
	 * @param consentRecord  The previous consent record.
	 * @param resolvedScopeRequest
	 *                       The resolved requested scope values, must
	 *                       not be {@code null}.
	 * @param resolvedClaimsRequest
	 *                       The resolved OIDC claims request, must not
	 *                       be {@code null}.
	 * @param subjectSessionEntry
	 *                       The open subject session. Must not be
	 *                       {@code null}.
	 * @param authzSessionData
	 *                       The authorization session data, may be
	 *                       {@code null}.
	 * @param tenantCtx      The tenant context. Must not be
	 *                       {@code null}.
	 *
	 * @return The consent prompt to the end-user.
	 *
	 * @throws GeneralException If an implementation exception occurred.
	 */
	private ConsentPrompt composeConsentPrompt(final AuthorizationRequest authzRequest,
						   @Nullable final Subject impersonatedSubject,
			                           final SubjectAuthentication subjectAuth,
						   final OIDCClientInformation clientInfo,
			                           final ConsentRecord consentRecord,
			                           final ResolvedScopeRequest resolvedScopeRequest,
			                           final ResolvedClaimsRequest resolvedClaimsRequest,
				         	   final Map.Entry<SID, SubjectSession> subjectSessionEntry,
				         	   @Nullable final JSONObject authzSessionData,
						   final TenantContext tenantCtx)
		throws GeneralException {

		AuthorizationEndpointConfiguration config = AuthorizationEndpointConfiguration.from(tenantCtx);

		// The consent session captures the resolved ID token and UserInfo claim sets now, so
		// submitConsent works from what the user was shown, not from a re-resolution.
		ConsentSession consentSession = new ConsentSession(tenantCtx.getIssuerAliases().areConfigured() ? tenantCtx.getIssuer() : null, tenantCtx.getTenantID(), authzRequest, impersonatedSubject, subjectSessionEntry.getKey(), subjectAuth, resolvedClaimsRequest.getClaimsInIDToken(), resolvedClaimsRequest.getClaimsInUserInfo(), consentRecord, authzSessionData);

		// Store session, generate SID
		SID sid = new SID();
		authzSessionStore.putConsentSession(sid, consentSession, Duration.of(config.sessionLifetime, ChronoUnit.MINUTES));

		ProviderLoggers.AUTHZ.info("[OP2102]{} Created new consent session: sid={} subject={} client_id={}", () -> LogUtils.log(tenantCtx), sid::toString, subjectAuth::getSubject, () -> LogSanitizer.sanitize(authzRequest.getClientID()));

		// Produce consent prompt
		Display resolvedDisplay = DisplayResolver.resolve(authzRequest);
		List<LangTag> uiLocales = null;
		String purpose = null;
		OIDCClaimsRequest rawClaimsRequest = null;

		if (authzRequest instanceof AuthenticationRequest) {
			AuthenticationRequest authRequest = (AuthenticationRequest) authzRequest;
			uiLocales = authRequest.getUILocales();

			// The purpose is passed to the prompt only when verified claims are supported;
			// otherwise it stays null even if the request carries one.
			purpose = AssuranceConfiguration.from(tenantCtx).supportsVerifiedClaims ? authRequest.getPurpose() : null;

			if (config.includeRawClaimsRequestInPrompt) {
				rawClaimsRequest = authRequest.getOIDCClaims();
			}
		}

		return new ConsentPrompt(
			sid, resolvedDisplay, uiLocales,
			impersonatedSubject,
			subjectSessionEntry,
			clientInfo,
			resolvedScopeRequest,
			resolvedClaimsRequest,
			rawClaimsRequest,
			config.includeOtherConsentedScopeAndClaimsInPrompt,
			purpose,
			new RequestParameterSelection(authzRequest, config.requestParamsInConsentPrompt),
			authzSessionData);
	}


	/**
	 * Composes a new consent prompt to the end-user.
	 *
	 * @param authzSID       The authorization session ID (same as
	 *                       authentication session). Must not be
	 *                       {@code null}.
	 * @param authenticationSession
	 *                       The authentication session. Must not be
	 *                       {@code null}.
	 * @param clientInfo     The OIDC client information. Must not be
	 *                       {@code null}.
	 * @param consentRecord  The previous consent record. Must not be
	 *                       {@code null}.
	 * @param resolvedScopeRequest
	 *                       The resolved requested scope values, must
	 *                       not be {@code null}.
	 * @param resolvedClaimsRequest
	 *                       The resolved OIDC claims request, must not
	 *                       be {@code null}.
	 * @param subjectSessionEntry
	 *                       The open subject session. Must not be
	 *                       {@code null}.
	 * @param tenantCtx      The tenant context. Must not be
	 *                       {@code null}.
	 *
	 * @return The consent prompt to the end-user.
	 *
	 * @throws GeneralException If an implementation exception occurred.
	 */
	private ConsentPrompt composeConsentPrompt(final SID authzSID,
						   final AuthenticationSession authenticationSession,
						   final OIDCClientInformation clientInfo,
			                           final ConsentRecord consentRecord,
			                           final ResolvedScopeRequest resolvedScopeRequest,
			                           final ResolvedClaimsRequest resolvedClaimsRequest,
						   final Map.Entry<SID, SubjectSession> subjectSessionEntry,
				         	   final TenantContext tenantCtx)
		throws GeneralException {

		AuthorizationEndpointConfiguration config = AuthorizationEndpointConfiguration.from(tenantCtx);

		// This variant reuses the SID of the authentication session being replaced, so the UI page
		// identifier stays stable from login through consent. The tenant ID comes from the stored
		// session, not from the context.
		ConsentSession consentSession = new ConsentSession(
			tenantCtx.getIssuerAliases().areConfigured() ? tenantCtx.getIssuer() : null,
			authenticationSession.getTenantID(),
			authenticationSession.getAuthorizationRequest(),
			authenticationSession.getImpersonatedSubject(),
			subjectSessionEntry.getKey(),
			subjectSessionEntry.getValue().getSubjectAuthentication(),
			resolvedClaimsRequest.getClaimsInIDToken(),
			resolvedClaimsRequest.getClaimsInUserInfo(),
			consentRecord,
			authenticationSession.getData());

		// Store session, generate SID
		authzSessionStore.putConsentSession(authzSID, consentSession, Duration.of(config.sessionLifetime, ChronoUnit.MINUTES));

		ProviderLoggers.AUTHZ.info("[OP2103]{} Created new consent session: {}sid={} subject={} client_id={}", () -> LogUtils.log(tenantCtx), () -> tenantCtx.getIssuerAliases().areConfigured() ? "iss=" + tenantCtx.getIssuer() + " " : "", authzSID::toString, subjectSessionEntry.getValue()::getSubject, () -> LogSanitizer.sanitize(authenticationSession.getAuthorizationRequest().getClientID()));

		// Produce consent prompt
		Display resolvedDisplay = DisplayResolver.resolve(authenticationSession.getAuthorizationRequest());
		List<LangTag> uiLocales = null;
		String purpose = null;
		OIDCClaimsRequest rawClaimsRequest = null;

		if (authenticationSession.getAuthorizationRequest() instanceof AuthenticationRequest) {
			AuthenticationRequest authRequest = (AuthenticationRequest) authenticationSession.getAuthorizationRequest();
			uiLocales = authRequest.getUILocales();
			purpose = AssuranceConfiguration.from(tenantCtx).supportsVerifiedClaims ? authRequest.getPurpose() : null;

			if (config.includeRawClaimsRequestInPrompt) {
				rawClaimsRequest = authRequest.getOIDCClaims();
			}
		}

		return new ConsentPrompt(
			authzSID, resolvedDisplay, uiLocales,
			authenticationSession.getImpersonatedSubject(),
			subjectSessionEntry,
			clientInfo,
			resolvedScopeRequest,
			resolvedClaimsRequest,
			rawClaimsRequest,
			config.includeOtherConsentedScopeAndClaimsInPrompt,
			purpose,
			new RequestParameterSelection(authenticationSession.getAuthorizationRequest(), config.requestParamsInConsentPrompt),
			authenticationSession.getData());
	}


	/**
	 * Entry point for a browser authorization request. It returns an authentication prompt, a
	 * consent prompt, a final authorization response or an error response. Every GeneralException
	 * is turned into an error response rather than thrown.
	 */
	@Override
	public TypedMessage startAuthorizationSession(final AuthorizationSessionStartRequest startRequest,
						      final TenantContext tenantCtx) {

		Map.Entry<SID, SubjectSession> subjectSessionEntry = null;
		OIDCClientInformation clientInfo = null;

		try {
			if (startRequest.getSubjectSID() != null) {
				// Resume previous session or trigger a re-auth
				subjectSessionEntry = subjectSessionStore.getEntry(startRequest.getSubjectSID(), SessionContext.WEB, false, tenantCtx);
			}

			// The subject session is null when no SID was given or the store did not return an
			// entry.
			SubjectSession subjectSession = subjectSessionEntry != null ? subjectSessionEntry.getValue() : null;

			// Process the raw params based on the OIDC context
			Pair<AuthorizationRequest, OIDCClientInformation> reqPair = initialProcessor.process(startRequest.getURIQueryString(), tenantCtx);

			AuthorizationRequest authzRequest = reqPair.getLeft();
			clientInfo = reqPair.getRight();

			// Resolve authorization request redirect URI template
			authzRequest = RedirectURITemplate.apply(authzRequest, startRequest.getRedirectURITemplateParam());

			// Determine if (1) subject auth required, (2) end current subject session and re-auth
			HintedSubject hintedSubject = hintedSubjectResolver.resolve(authzRequest, clientInfo, tenantCtx);

			// A null result means the existing subject session can be used without a new login.
			SubjectAuthenticationRequest subjectAuthRequest = subjectAuthRequestResolver.resolve(authzRequest, hintedSubject, startRequest.getUAFingerprint(), subjectSession, clientInfo, tenantCtx);


			// Optionally close current subject session and trigger re-auth on UA fingerprint change
			if (subjectAuthRequest != null && subjectAuthRequest.endCurrentSession() && subjectSessionEntry != null) {
				// Browser fingerprint has changed on a continued session, force end current session
				ProviderLoggers.AUTHZ.info("[OP1203]{} Detected change of UA fingerprint, ending subject session to trigger re-authentication: sub={}, sid_key={}", LogUtils.log(tenantCtx), subjectSession.getSubject(), SIDGenerator.extractSIDKey(subjectSessionEntry.getKey()));
				getSubjectSessionStore().end(subjectSessionEntry.getKey(), tenantCtx);
				// Trigger fresh authentication
				subjectSessionEntry = null;
				subjectSession = null;
			}


			PromptResolver promptResolver = PromptResolver.from(tenantCtx);

			// This must run before the authentication prompt is returned, so that a prompt=none
			// request needing login is turned into an error response instead of a login page.
			promptResolver.checkSubjectAuthenticationOnPromptNone(authzRequest, subjectAuthRequest);

			if (subjectAuthRequest != null) {
				// Subject authentication required
				return composeAuthenticationPrompt(authzRequest, hintedSubject != null ? hintedSubject.impersonated() : null, subjectAuthRequest, subjectSessionEntry, clientInfo, startRequest.getData(), tenantCtx);
			}

			// With no authentication request resolved, the resolver has vouched for an existing
			// session. Everything below relies on both being non-null.
			assert subjectSessionEntry != null && subjectSession != null;

			AuthorizationEndpointConfiguration config = AuthorizationEndpointConfiguration.from(tenantCtx);

			// Forced re-authentication applies to every request, except prompt=none requests when
			// the mode is LIMITED; those continue silently with the current session.
			if (config.alwaysPromptForAuth && (! PromptResolver.isPromptNone(authzRequest) || ! AlwaysPromptMode.LIMITED.equals(config.alwaysPromptMode))) {
				// Produce forced re-auth prompt
				ACRRequest acrRequest = ACRRequest.resolve(authzRequest);
				acrRequest.applyDefaultACRs(clientInfo);
				// No required subject and no select-account, create-account or session-end flags,
				// only the resolved ACRs with the client defaults applied.
				subjectAuthRequest = new SubjectAuthenticationRequest(null, acrRequest,false, false, false);

				return composeAuthenticationPrompt(authzRequest, hintedSubject != null ? hintedSubject.impersonated() : null, subjectAuthRequest, subjectSessionEntry, clientInfo, startRequest.getData(), tenantCtx);
			}

			// Subject auth OK, resolve consent record
			AuthorizationRecord authzRecord = authzRecordResolver.resolve(subjectSession.getSubject(), hintedSubject != null ? hintedSubject.impersonated() : null, authzRequest.getClientID(), tenantCtx);
			ConsentRecord consentRecord = ConsentRecord.from(authzRecord);

			// For prompt=none the prior consent must cover every requested scope value and claim,
			// otherwise ensureExistingConsent throws consent_required.
			if (PromptResolver.isPromptNone(authzRequest)) {
				// Check if there's prior consent
				ensureExistingConsent(authzRequest, consentRecord, tenantCtx);

				// If consent is always prompted and the mode is not LIMITED, a prompt=none request
				// does not finish here. It falls through to the bypass check and possibly to a
				// consent prompt.
				if ((! config.alwaysPromptForConsent) || AlwaysPromptMode.LIMITED.equals(config.alwaysPromptMode)) {
					// Return authz response with code / tokens
					JSONObject subjectClaims = IDTokenConfiguration.from(tenantCtx).includeSubjectSessionClaims.filter(subjectSessionEntry.getValue());
					return completePromptNoneRequest(tenantCtx, authzRequest, hintedSubject != null ? hintedSubject.impersonated() : null, clientInfo, subjectSessionEntry, authzRecord, consentRecord, subjectClaims, SessionStateGenerator.generate(clientInfo.getID(), authzRequest.getRedirectionURI(), subjectSessionEntry.getKey(), tenantCtx), startRequest.getData());
				}
			}

			// Splits the requested scope into values already consented and newly requested ones,
			// using the stored consent record.
			ResolvedScopeRequest resolvedScopeRequest = ResolvedScopeRequest.resolve(authzRequest.getScope(), consentRecord.scope());
			ResolvedClaimsRequest resolvedClaimsRequest = new ClaimsRequestResolver(AssuranceConfiguration.from(tenantCtx).supportsVerifiedClaims, CustomClaimsMap.from(tenantCtx)).resolve(authzRequest, consentRecord.claims());

			// The prompt resolver decides, from the prompt parameter and whether anything new is
			// requested, if the stored consent is enough to answer without showing the consent
			// page.
			if (promptResolver.bypassConsentPrompt(authzRequest.getPrompt(), resolvedScopeRequest, resolvedClaimsRequest)) {
				// Consent present, bypass it
				Authorization authz = authzFactory.createPromptNoneAuthorization(tenantCtx.getIssuer(), authzRequest, authzRecord, consentRecord, CustomClaimsMap.from(tenantCtx));
				ClaimsResponse claimsResponse = ClaimsResponse.resolveForPromptNone(authzRequest, CustomClaimsMap.from(tenantCtx));

				JSONObject subjectClaims = IDTokenConfiguration.from(tenantCtx).includeSubjectSessionClaims.filter(subjectSession);

				// Copy into an effectively final local, because subjectSession may be reassigned
				// above and so cannot be captured by the supplier lambda.
				SubjectSession finalSubjectSession = subjectSession;
				// An ID token lifetime of 0 is passed here, as on every non-consent path; only
				// submitConsent passes a lifetime from the consent.
				OIDCSecurityObjects codeAndTokens = generateCodeAndTokens(authzRequest, clientInfo, subjectSessionEntry.getKey(), subjectSession.getSubjectAuthentication(), hintedSubject != null ? hintedSubject.impersonated() : null, 0, authz, claimsResponse, subjectClaims, () -> finalSubjectSession, tenantCtx);

				return authzResponseFactory.composeAuthorizationResponse(authzRequest, clientInfo, subjectSessionEntry.getKey(), false, subjectSessionEntry.getValue(), codeAndTokens, SessionStateGenerator.generate(clientInfo.getID(), authzRequest.getRedirectionURI(), subjectSessionEntry.getKey(), tenantCtx), startRequest.getData(), tenantCtx);
			}

			// Return consent prompt
			return composeConsentPrompt(authzRequest, hintedSubject != null ? hintedSubject.impersonated() : null, subjectSession.getSubjectAuthentication(), clientInfo, consentRecord, resolvedScopeRequest, resolvedClaimsRequest, subjectSessionEntry, startRequest.getData(), tenantCtx);

		} catch (GeneralException e) {

			// Every GeneralException raised while processing counts as an invalid request,
			// including consent_required and login_required.
			authzMeters.invalidRequests.mark();
			// Exceptions raised after the client was resolved may carry the client information
			// themselves. This lets the error be redirected to the client even when clientInfo was
			// never assigned in this method.
			return authzResponseFactory.composeErrorResponse(e, false, subjectSessionEntry, e instanceof GeneralExceptionWithClientInfo ? ((GeneralExceptionWithClientInfo) e).getOIDCClientInformation() : clientInfo, startRequest.getData(), tenantCtx);
		}
	}


	/**
	 * Ensures there is prior consent for the specified OpenID
	 * authentication request with {@code prompt=none}.
	 *
	 * @param authzRequest   The authorization / OpenID authentication
	 *                       request. Must not be {@code null}.
	 * @param consentRecord  The current consent record. Must not be
	 *                       {@code null}.
	 * @param tenantCtx      The tenant context. Must not be
	 *                       {@code null}.
	 *
	 * @throws GeneralException A prior consent is required.
	 */
	private void ensureExistingConsent(final AuthorizationRequest authzRequest,
					   final ConsentRecord consentRecord,
				 	   final TenantContext tenantCtx)
		throws GeneralException {

		// Callers must only invoke this for prompt=none requests.
		assert PromptResolver.isPromptNone(authzRequest);

		AuthorizationEndpointConfiguration config = AuthorizationEndpointConfiguration.from(tenantCtx);

		// In this mode, when consent is always prompted, the consent check is skipped, and the
		// caller goes on to the bypass check or the consent prompt.
		if (AlwaysPromptMode.PROMPT_NONE_WITH_INTERACTION_ERRORS.equals(config.alwaysPromptMode) && config.alwaysPromptForConsent) {
			return;
		}

		// With no stored consent at all, a silent response is impossible.
		if (consentRecord.isNone()) {
			throw new GeneralException("Consent required", OIDCError.CONSENT_REQUIRED, authzRequest.getClientID(), authzRequest.getRedirectionURI(), authzRequest.impliedResponseMode(), authzRequest.getState());
		}

		ResolvedScopeRequest resolvedScopeRequest = ResolvedScopeRequest.resolve(authzRequest.getScope(), consentRecord.scope());

		ResolvedClaimsRequest resolvedClaimsRequest = new ClaimsRequestResolver(AssuranceConfiguration.from(tenantCtx).supportsVerifiedClaims, CustomClaimsMap.from(tenantCtx)).resolve(authzRequest, consentRecord.claims());

		// A single newly requested scope value or claim is enough to require interactive consent.
		if (! (resolvedScopeRequest.noNewlyRequestedScopeValues() && resolvedClaimsRequest.noNewlyRequestedClaims())) {
			// Force consent prompt as new scope values / OIDC claims requested
			throw new GeneralException("Consent required", OIDCError.CONSENT_REQUIRED, authzRequest.getClientID(), authzRequest.getRedirectionURI(), authzRequest.impliedResponseMode(), authzRequest.getState());
		}
		// All requested scopes and claims were consented to previously, permit bypass of prompt
	}


	/**
	 * Completes a {@code prompt=none} request with an authorisation
	 * response.
	 *
	 * @param tenantCtx       The tenant context. Must not be
	 *                        {@code null}.
	 * @param authzRequest    The authorisation request, it's assumed
	 *                        to have {@code prompt=none} set. Must not
	 *                        be {@code null}.
	 * @param impersonatedSubject
	 *                        The optional impersonated subject,
	 *                        {@code null} if none.
	 * @param clientInfo      The OpenID client information. Must not be
	 *                        {@code null}.
	 * @param subjectSessionEntry
	 *                        The existing subject session. Must not be
	 *                        {@code null}.
	 * @param authzRecord     The current authorisation record.
	 * @param consentRecord   The current consent record, it's assumed
	 *                        not {@code null} and containing an
	 *                        {@link #ensureExistingConsent prior
	 *                        consent}.
	 * @param subjectClaims   Optional additional claims from the
	 *                        subject session, {@code null} if none.
	 * @param sessionState    The session state, {@code null} if none.
	 * @param data            The session data, may be {@code null}.
	 *
	 * @return The authorisation response to redirect with.
	 *
	 * @throws GeneralException If an implementation exception occurred.
	 */
	private DecoratedAuthorizationResponse completePromptNoneRequest(final TenantContext tenantCtx,
									 final AuthorizationRequest authzRequest,
									 @Nullable final Subject impersonatedSubject,
									 final OIDCClientInformation clientInfo,
									 final Map.Entry<SID, SubjectSession> subjectSessionEntry,
									 final AuthorizationRecord authzRecord,
									 final ConsentRecord consentRecord,
									 @Nullable final JSONObject subjectClaims,
									 @Nullable final State sessionState,
									 @Nullable final JSONObject data)
		throws GeneralException {

		// The authorization is built from the stored consent record only. No new consent is
		// recorded on this path.
		assert PromptResolver.isPromptNone(authzRequest);

		Authorization authz = authzFactory.createPromptNoneAuthorization(tenantCtx.getIssuer(), authzRequest, authzRecord, consentRecord, CustomClaimsMap.from(tenantCtx));

		ClaimsResponse claimsResponse = ClaimsResponse.resolveForPromptNone(authzRequest, CustomClaimsMap.from(tenantCtx));

		OIDCSecurityObjects codeAndTokens = generateCodeAndTokens(authzRequest, clientInfo, subjectSessionEntry.getKey(), subjectSessionEntry.getValue().getSubjectAuthentication(), impersonatedSubject, 0, authz, claimsResponse, subjectClaims, subjectSessionEntry::getValue, tenantCtx);

		return authzResponseFactory.composeAuthorizationResponse(authzRequest, clientInfo, subjectSessionEntry.getKey(), false, subjectSessionEntry.getValue(), codeAndTokens, sessionState, data, tenantCtx);
	}


	/**
	 * Called when the login UI submits the authenticated subject. Returns null when the
	 * authentication session is unknown, expired or belongs to another tenant or issuer.
	 */
	@Nullable
	@Override
	public TypedMessage submitSubjectSession(final SID authzSID, final SubjectSession subjectSession, final TenantContext tenantCtx)
		throws SessionQuotaException {

		boolean newSubjectSessionCreated = false;
		Map.Entry<SID, SubjectSession> sessionEntry = null;
		OIDCClientInformation clientInfo = null;
		JSONObject authzSessionData = null;

		try {
			// Retrieve & remove current authentication session (prompt / UI page)
			AuthenticationSession authenticationSession = authzSessionStore.removeAuthenticationSession(authzSID);

			if (! isValidAuthorizationSession(authzSID, authenticationSession, tenantCtx)) {
				return null;
			}

			assert tenantCtx.getTenantID() == null || tenantCtx.getTenantID().equals(authenticationSession.getTenantID());

			authzSessionData = authenticationSession.getData();
			clientInfo = clientRegistry.getClient(authenticationSession.getAuthorizationRequest().getClientID(), tenantCtx);
			// The client may have been deleted while the user was logging in. The thrown exception
			// is turned into an error response below.
			if (clientInfo == null) {
				throw new GeneralException("Invalid client ID: " + LogSanitizer.sanitize(authenticationSession.getAuthorizationRequest().getClientID()));
			}

			// Update subject session or add a new session
			if (authenticationSession.getSubjectSID() != null) {
				// Resumes the subject session that was open when the prompt was issued, replacing
				// its authentication, claims and data.
				SubjectSession updatedSession = subjectSessionStore.update(authenticationSession.getSubjectSID(), subjectSession.getSubjectAuthentication(), subjectSession.getClaims(), subjectSession.getData(), null, tenantCtx);

				// The original session has vanished, for example expired. It is ended explicitly
				// and a new one is added, and the flag records that the response must set a new
				// session.
				if (updatedSession == null) {
					subjectSessionStore.end(authenticationSession.getSubjectSID(), tenantCtx);
					sessionEntry = subjectSessionStore.add(subjectSession, tenantCtx);
					newSubjectSessionCreated = true;
				} else {
					sessionEntry = new ImmutablePair<>(authenticationSession.getSubjectSID(), updatedSession);
				}
			} else {
				sessionEntry = subjectSessionStore.add(subjectSession, tenantCtx);
				newSubjectSessionCreated = true;
			}

			// Verify that the authenticated subject matches the required subject
			Subject requiredSubject = authenticationSession.getRequiredSubject();
			// This check runs after the subject session has been stored, so on mismatch the new or
			// updated session remains and the error response carries it.
			if (requiredSubject != null && ! requiredSubject.equals(subjectSession.getSubject())) {
				ProviderLoggers.AUTHZ.info("[OP2115]{} The authenticated subject doesn't match the required by id_token_hint or OpenID claims request with a sub", LogUtils.log(tenantCtx));
				throw new GeneralException("The authenticated subject doesn't match the required", OIDCError.LOGIN_REQUIRED, authenticationSession.getAuthorizationRequest().getClientID(), authenticationSession.getAuthorizationRequest().getRedirectionURI(), authenticationSession.getAuthorizationRequest().impliedResponseMode(), authenticationSession.getAuthorizationRequest().getState());
			}

			// Resolve consent record, may be absent
			AuthorizationRecord authzRecord = authzRecordResolver.resolve(subjectSession.getSubject(), authenticationSession.getImpersonatedSubject(), authenticationSession.getAuthorizationRequest().getClientID(), tenantCtx);
			ConsentRecord consentRecord = ConsentRecord.from(authzRecord);

			ResolvedScopeRequest resolvedScopeRequest = ResolvedScopeRequest.resolve(authenticationSession.getAuthorizationRequest().getScope(), consentRecord.scope());

			ResolvedClaimsRequest resolvedClaimsRequest = new ClaimsRequestResolver(AssuranceConfiguration.from(tenantCtx).supportsVerifiedClaims, CustomClaimsMap.from(tenantCtx)).resolve(authenticationSession.getAuthorizationRequest(), consentRecord.claims());

			// Same bypass rule as in startAuthorizationSession, applied after a fresh login.
			if (PromptResolver.from(tenantCtx).bypassConsentPrompt(authenticationSession.getAuthorizationRequest().getPrompt(), resolvedScopeRequest, resolvedClaimsRequest)) {
				// Consent present, bypass it
				Authorization authz = authzFactory.createPromptNoneAuthorization(tenantCtx.getIssuer(), authenticationSession.getAuthorizationRequest(), authzRecord, consentRecord, CustomClaimsMap.from(tenantCtx));
				ClaimsResponse claimsResponse = ClaimsResponse.resolveForPromptNone(authenticationSession.getAuthorizationRequest(), CustomClaimsMap.from(tenantCtx));

				JSONObject subjectClaims = IDTokenConfiguration.from(tenantCtx).includeSubjectSessionClaims.filter(sessionEntry.getValue());

				// The supplier returns the submitted subject session, not the stored entry value,
				// so event listeners see what the login UI sent.
				OIDCSecurityObjects codeAndTokens = generateCodeAndTokens(authenticationSession.getAuthorizationRequest(), clientInfo, sessionEntry.getKey(), subjectSession.getSubjectAuthentication(), authenticationSession.getImpersonatedSubject(), 0, authz, claimsResponse, subjectClaims, () -> subjectSession, tenantCtx);

				return authzResponseFactory.composeAuthorizationResponse(authenticationSession.getAuthorizationRequest(), clientInfo, sessionEntry.getKey(), newSubjectSessionCreated, sessionEntry.getValue(), codeAndTokens, SessionStateGenerator.generate(clientInfo.getID(), authenticationSession.getAuthorizationRequest().getRedirectionURI(), sessionEntry.getKey(), tenantCtx), authenticationSession.getData(), tenantCtx);
			}

			// Return consent prompt
			return composeConsentPrompt(authzSID, authenticationSession, clientInfo, consentRecord, resolvedScopeRequest, resolvedClaimsRequest, sessionEntry, tenantCtx);

		} catch (GeneralException e) {

			authzMeters.invalidRequests.mark();
			return authzResponseFactory.composeErrorResponse(e, newSubjectSessionCreated, sessionEntry, clientInfo, authzSessionData, tenantCtx);
		}
	}


	/**
	 * Called when the consent UI submits the user's decision. Returns null for an unknown, expired
	 * or foreign consent session.
	 */
	@Nullable
	@Override
	public TypedMessage submitConsent(final SID authzSID, final Consent consent, final TenantContext tenantCtx)
		throws BadAPIRequestException {

		ProviderLoggers.AUTHZ.debug("[OP2104]{} Received consent: {}", () -> LogUtils.log(tenantCtx), consent::toJSONObject);

		// Removed before validation, so a consent SID is single use.
		ConsentSession consentSession = authzSessionStore.removeConsentSession(authzSID);

		if (! isValidAuthorizationSession(authzSID, consentSession, tenantCtx)) {
			return null;
		}

		assert tenantCtx.getTenantID() == null || tenantCtx.getTenantID().equals(consentSession.getTenantID());

		ClientID clientID = consentSession.getAuthorizationRequest().getClientID();
		AuthorizationEndpointConfiguration config = AuthorizationEndpointConfiguration.from(tenantCtx);

		OIDCClientInformation clientInfo = clientRegistry.getClient(clientID, tenantCtx);
		if (clientInfo == null) {
			authzMeters.invalidRequests.mark();
			// Here the client lookup fails outside any try block, so the error response is built
			// directly. No redirect client is supplied, only the optional subject session.
			return authzResponseFactory.composeErrorResponse(new GeneralException("Invalid client ID: " + clientID), false, config.includeSubjectSessionInFinalResponse ? subjectSessionStore.getEntry(consentSession.getSubjectSID(), true, tenantCtx) : null, null, consentSession.getData(), tenantCtx);
		}

		// For an OpenID request the consented scope must contain openid or the consent-all
		// keyword. This is thrown as an API error to the caller, not redirected to the client.
		if (consentSession.getAuthorizationRequest() instanceof AuthenticationRequest && ((consent.getScope() == null || ! consent.getScope().contains(OIDCScopeValue.OPENID)) && ! ConsentAllKeywordSupport.containsKeyword(consent.getScope()))) {
			throw new BadAPIRequestException("The consent for an OpenID authentication request must include the \"openid\" scope value");
		}

		Issuer issuer = tenantCtx.getIssuer();

		// Access token subject handling is adjusted for pairwise clients unless subject security
		// is disabled. The corrected consent feeds the authorization, while the original consent
		// is still used for claims and the ID token below.
		Consent correctedConsent = PairwiseSubjectPolicy.secureAccessTokenSubject(consent, clientInfo.getOIDCMetadata().getSubjectType(), Configuration.from(tenantCtx).accessToken.disableSubjectSecurity);

		Authorization authz;
		// The impersonation branch is chosen from the original consent's access token spec.
		if (consent.getAccessTokenSpec().getImpersonatedSubject() == null) {
			authz = authzFactory.createAuthorization(issuer, consentSession, correctedConsent);
		} else {
			// Re-resolve the existing consented claims for the impersonated subject
			authz = authzFactory.createAuthorization(issuer, rebuildConsentSessionForImpersonation(consentSession, correctedConsent, tenantCtx), correctedConsent);
		}

		ProviderLoggers.AUTHZ.trace("[OP2105]{} Authorization entry: {}", () -> LogUtils.log(tenantCtx), authz::toJSONObject);

		// Holds the subject session if the claims filter below loads it, so the token supplier can
		// reuse it instead of a second store read.
		AtomicReference<SubjectSession> subjectSession = new AtomicReference<>();

		// The lambda runs only if the filter needs the session; when the session is gone it yields
		// null and the reference stays empty.
		JSONObject subjectClaims = IDTokenConfiguration.from(tenantCtx).includeSubjectSessionClaims.filter(() -> {
			Map.Entry<SID,SubjectSession> en = subjectSessionStore.getEntry(consentSession.getSubjectSID(), true, tenantCtx);
			if (en == null) {
				return null;
			}
			subjectSession.set(en.getValue());
			return en.getValue();
		});

		// Preset ID token claims from the consent override subject session claims with the same
		// name.
		if (MapUtils.isNotEmpty(consent.getClaimsSpec().getPresetIDTokenClaims())) {
			// Merge
			if (subjectClaims == null) {
				subjectClaims = new JSONObject();
			}
			subjectClaims.putAll(consent.getClaimsSpec().getPresetIDTokenClaims());
		}

		ClaimsResponse claimsResponse = ClaimsResponse.resolve(consentSession, consent);

		OIDCSecurityObjects codeAndTokens;
		try {
			// The ID token lifetime requested in the consent is passed on here, unlike the other
			// paths, which pass 0.
			codeAndTokens = generateCodeAndTokens(consentSession.getAuthorizationRequest(), clientInfo, consentSession.getSubjectSID(), consentSession.getSubjectAuthentication(), consent.getImpersonatedSubject(), consent.getIDTokenSpec().getLifetime(), authz, claimsResponse, subjectClaims, () -> {
				if (subjectSession.get() != null) {
					return subjectSession.get();
				}
				return subjectSessionStore.get(consentSession.getSubjectSID(), true, tenantCtx);
			}, tenantCtx);
		} catch (GeneralException e) {
			authzMeters.invalidRequests.mark();
			return authzResponseFactory.composeErrorResponse(e, false, config.includeSubjectSessionInFinalResponse ? subjectSessionStore.getEntry(consentSession.getSubjectSID(), true, tenantCtx) : null, clientInfo, consentSession.getData(), tenantCtx);
		}

		// No subject session is passed to the response here, and the new-session flag is false,
		// because this step never creates a session.
		return authzResponseFactory.composeAuthorizationResponse(consentSession.getAuthorizationRequest(), clientInfo, consentSession.getSubjectSID(), false, null, codeAndTokens, SessionStateGenerator.generate(clientID, consentSession.getAuthorizationRequest().getRedirectionURI(), consentSession.getSubjectSID(), tenantCtx), consentSession.getData(), tenantCtx);
	}

	
	/**
	 * Rebuilds the consent session for an impersonated subject.
	 *
	 * @param consentSession The existing consent session for the
	 *                       subject (ID token hint). Must not be
	 *                       {@code null}.
	 * @param consent        The consent to record. Must not be
	 *                       {@code null}.
	 * @param tenantCtx      The tenant context. Must not be
	 *                       {@code null}.
	 *
	 * @return Consent session, with the claims consented to by the
	 *         impersonated subject.
	 */
	private ConsentSession rebuildConsentSessionForImpersonation(final ConsentSession consentSession,
								     final Consent consent,
								     final TenantContext tenantCtx) {
		// Looks up the authorization record of the impersonated subject, with the consenting
		// subject as actor, for the same client.
		AuthorizationRecord impersonatedAuthzRecord = authzStore.get(
			consent.getAccessTokenSpec().getImpersonatedSubject(),
			new Actor(consentSession.getSubjectAuthentication().getSubject()),
			consentSession.getAuthorizationRequest().getClientID(),
			tenantCtx);

		ConsentRecord consentRecordForImpersonatedSubject =
			ConsentRecord.from(impersonatedAuthzRecord);

		// Keeps every field of the original session and swaps only the consent record, so
		// consented claims are resolved against the impersonated subject's prior consent.
		return new ConsentSession(
			consentSession.getIssuer(),
			consentSession.getTenantID(),
			consentSession.getAuthorizationRequest(),
			consentSession.getImpersonatedSubject(),
			consentSession.getSubjectSID(),
			consentSession.getSubjectAuthentication(),
			consentSession.getClaimsInIDToken(false),
			consentSession.getClaimsInUserInfo(false),
			consentRecordForImpersonatedSubject,
			consentSession.getData());
	}


	/**
	 * Creates the code and/or access token and the ID token required by the response type,
	 * persists the authorization and records the client as a relying party of the subject session
	 * where applicable. Returns the objects for the response.
	 */
	private OIDCSecurityObjects generateCodeAndTokens(final AuthorizationRequest authzRequest,
							  final OIDCClientInformation clientInfo,
			                                  final SID subjectSID,
							  final SubjectAuthentication subjectAuth,
			                                  @Nullable final Subject impersonatedSub,
							  final long idTokenLifetime,
							  final Authorization authz,
			                                  final ClaimsResponse claimsResponse,
							  @Nullable final JSONObject subjectClaims,
							  final java.util.function.Supplier<SubjectSession> subjectSessionSupplier,
				          		  final TenantContext tenantCtx)
		throws GeneralException {

		com.nimbusds.openid.connect.provider.config.Configuration config = com.nimbusds.openid.connect.provider.config.Configuration.from(tenantCtx);
		// Under persisted grant isolation with issuer aliases, nothing from this grant is kept as
		// a long-lived authorization.
		if (tenantCtx.getIssuerAliases().areConfigured() && IssuerAliasMode.PERSISTED_GRANT_ISOLATION.equals(config.issuerAliasMode)) {
			authz.setLongLived(false);
		}

		ResponseType responseType = authzRequest.getResponseType();

		// Derive & set the short subject SID key that may be used
		// during grant invalidation on logout, as a minified SID
		Base64URL sidKey = IdentifierWithHMAC.parseUnchecked(subjectSID.toString())[0];

		if (responseType.contains(ResponseType.Value.CODE) || responseType.contains(ResponseType.Value.TOKEN)) {
			// Set SID key for code / access token
			authz.setSubjectSIDKey(sidKey);
		}

		AuthorizationCode code = null;
		AccessTokenWithMetadata accessToken = null;

		// Code generation runs before the ID token is built, because a hybrid flow may need the
		// code for the c_hash claim.
		if (responseType.contains(ResponseType.Value.CODE)) {
			// Generate code
			code = authzStore.getGenericCodeGenerator().generateAuthorizationCode(tenantCtx);

			ProviderLoggers.AUTHZ.trace("[OP2106]{} Generated authorization code", () -> LogUtils.log(tenantCtx));
		}
		// The access token is likewise created first so that at_hash can be computed for the ID
		// token.
		if (responseType.contains(ResponseType.Value.TOKEN)) {
			// Generate and add access token to authz entry
			accessToken = authzStore.createAccessToken(authz, TokenBinding.NONE.withSIDKey(sidKey), new TokenEncoderSPIContext(clientInfo, idTokenFactory.getAdvancedClaimsSource()), tenantCtx);

			ProviderLoggers.AUTHZ.trace("[OP2107]{} Generated access token", () -> LogUtils.log(tenantCtx));
		}

		// OpenID functionality?
		IDTokenClaimsSpec idTokenClaimsSpec = null;
		IDTokenClaimsSet idTokenClaimsSet = null;
		JWT idToken = null;
		if (authzRequest instanceof AuthenticationRequest) {
			// Generate ID token
			AuthenticationRequest oidcAuthRequest = (AuthenticationRequest) authzRequest;

			try {
				// The claims spec is built for any OpenID request, even one without id_token in
				// the response type. The code flow saves it for later issuance at the token
				// endpoint.
				idTokenClaimsSpec = idTokenFactory.createIDTokenClaimsSpec(
					clientInfo,
					subjectSID,
					subjectAuth,
					impersonatedSub,
					idTokenLifetime, // request lifetime
					AuthenticationTimeRequestResolver.includeAuthTime(oidcAuthRequest),
					authzRequest.getState(),
					oidcAuthRequest.getNonce(),
					CodeHash.isRequiredInIDTokenClaims(authzRequest.getResponseType()) ? code : null,
					AccessTokenHash.isRequiredInIDTokenClaims(authzRequest.getResponseType()) ? accessToken : null,
					claimsResponse.getClaimsInIDToken(false),
					oidcAuthRequest.getClaimsLocales(),
					subjectClaims,
					authz.getClaimsData(),
					tenantCtx);

				if (responseType.contains(OIDCResponseTypeValue.ID_TOKEN)) {
					// For a bare id_token response the saved scope is used; any other response
					// type uses the current authorization scope.
					Scope consentedScope = ResponseType.IDTOKEN.equals(responseType) ? authz.getSavedScope() : authz.getScope();

					idTokenClaimsSet = idTokenFactory.createIDTokenClaimsSet(clientInfo, idTokenClaimsSpec, () -> subjectSID, subjectSessionSupplier, consentedScope, tenantCtx);

					ProviderLoggers.AUTHZ.trace("[OP2122]{} Generated ID token: {}", () -> LogUtils.log(tenantCtx), idTokenClaimsSet::toJSONObject);

					// Sign ID token
					idToken = idTokenFactory.createIDToken(idTokenClaimsSet, subjectAuth.getSubject(), clientInfo, tenantCtx);
				}

			} catch (ClientMetadataConflictException e) {
				// A conflict in client metadata is mapped to invalid_client and redirected to the
				// client with the original state.
				throw new GeneralException(e.getMessage(),
					OAuth2Error.INVALID_CLIENT.
						setDescription(e.getMessage()),
					clientInfo.getID(),
					authzRequest.getRedirectionURI(),
					authzRequest.impliedResponseMode(),
					authzRequest.getState(), e);
			}
		}

		// Persist final authz entry
		if (responseType.contains(ResponseType.Value.CODE)) {

			if (authzRequest instanceof AuthenticationRequest) {
				// A signed ID token is stored as a string. Otherwise only the claims spec is kept,
				// so the token can be produced when the code is exchanged.
				if (idToken != null) {
					authz.setIDTokenString(idToken.serialize());
				} else if (idTokenClaimsSpec != null) {
					// Save the ID token claims spec if ID token couldn't be currently generated
					authz.setIDTokenClaimsSpec(idTokenClaimsSpec);
				}
			}

			// The code flow stores the authorization under the code and does not register the
			// relying party here.
			authzStore.put(code, authz, tenantCtx);

		} else if (responseType.contains(ResponseType.Value.TOKEN)) {

			// Implicit and hybrid flows without a code never issue a refresh token.
			authz.setIssuesRefreshToken(false);
			authzStore.put(accessToken, authz, TokenBinding.NONE, new TokenEncoderSPIContext(clientInfo, idTokenFactory.getAdvancedClaimsSource()), tenantCtx);

			if (authzRequest instanceof AuthenticationRequest) {
				// The access token only flow registers the client with the subject session only
				// for OpenID requests.
				subjectSessionStore.addRelyingParty(subjectSID, clientInfo.getID(), tenantCtx);
			}

		} else {
			// This branch covers a bare id_token response. The authorization is still persisted,
			// and the client always becomes a relying party of the session.
			authzStore.put(authz, tenantCtx);

			subjectSessionStore.addRelyingParty(subjectSID, clientInfo.getID(), tenantCtx);
		}
		
		// The event is dispatched after persistence, so listeners only hear about grants that were
		// stored.
		dispatchSubjectAuthAndConsentEvent(responseType, authz, idTokenClaimsSet, clientInfo, subjectSessionSupplier, tenantCtx);
		
		authzMeters.successfulRequests.mark();

		ProviderLoggers.AUTHZ.info("[OP2108]{} Created authZ response: subject={} client_id={} response_type={}", () -> LogUtils.log(tenantCtx), subjectAuth::getSubject, () -> LogSanitizer.sanitize(clientInfo.getID()), authzRequest::getResponseType);


		return new OIDCSecurityObjects(code, idToken, accessToken);
	}


	private void dispatchSubjectAuthAndConsentEvent(final ResponseType responseType, final ReadOnlyBaseAuthorization baseAuthz, final IDTokenClaimsSet idTokenClaimsSet, final OIDCClientInformation clientInfo, final java.util.function.Supplier<SubjectSession> subjectSessionSupplier, final TenantContext tenantCtx) {

		if (subjectAuthAndConsentEventListener == null || ! subjectAuthAndConsentEventListener.isEnabled()) {
			return;
		}

		// A code-only response fires no event here; the grant has only been persisted so far.
		if (ResponseType.CODE.equals(responseType)) {
			// Persisted code grant
			return;
		}

		// ID Token or access token grant, will be immediately used
		Scope scope = ResponseType.IDTOKEN.equals(responseType) ? baseAuthz.getSavedScope() : baseAuthz.getScope();
		
		subjectAuthAndConsentEventListener.subjectAuthenticatedAndConsented(
			
			new SubjectAuthAndConsentEventWithLazySubjectSessionLoading(
				this,
				baseAuthz.getSubject(),
				baseAuthz.getClientID(),
				idTokenClaimsSet,
				scope,
				baseAuthz.getClaimNames(),
				baseAuthz.getData(),
				subjectSessionSupplier),

			// Event context, use standard JWT signer
			new EventContext() {

				@Override
				public Issuer getIssuer() {
					return tenantCtx.getIssuer();
				}

				@Override
				public OIDCClientInformation getOIDCClientInformation() {
					return clientInfo;
				}

				@Override
				public JWTSigner getJWTSigner() {
					// A new signer bound to this tenant is created on each call.
					return new ConfiguredJWTSigner(tenantCtx);
				}
			});
	}


	/**
	 * Called when the UI aborts an authentication or consent session with an error code. Returns
	 * null when no valid session exists or the client is gone.
	 */
	@Nullable
	@Override
	public DecoratedAuthorizationResponse cancelAuthorization(final SID authzSID, final ErrorObject errorObject, final TenantContext tenantCtx)
		throws BadAPIRequestException {

		AuthorizationEndpointConfiguration config = AuthorizationEndpointConfiguration.from(tenantCtx);

		// A copy is made so that tenant custom codes are added to the base set without changing
		// the shared constant.
		Set<ErrorObject> permittedErrorCodes = new HashSet<>(PERMITTED_AUTHZ_CANCEL_ERRORS);
		config.customErrorCodes.forEach(code -> permittedErrorCodes.add(new ErrorObject(code)));

		// Codes outside the permitted set are rejected as a bad API call before any session is
		// touched.
		if (! permittedErrorCodes.contains(errorObject)) {
			throw new BadAPIRequestException("Unsupported OAuth 2.0 / OpenID Connect error code \"" + errorObject.getCode() + "\", must be one of " + permittedErrorCodes);
		}

		// Retrieve & remove authorization session (auth prompt / UI page)
		AuthorizationSession session = authzSessionStore.removeAuthenticationSession(authzSID);

		boolean failedSubjectAuth;

		if (isValidAuthorizationSession(authzSID, session, tenantCtx)) {
			// A cancelled authentication session counts as a failed login; a cancelled consent
			// session counts as a consent denial.
			failedSubjectAuth = true;
			ProviderLoggers.AUTHZ.info("[OP2120]{} Cancelled authentication session: {}: client_id={}", LogUtils.log(tenantCtx), errorObject.getCode(), LogSanitizer.sanitize(session.getAuthorizationRequest().getClientID()));
		} else {
			failedSubjectAuth = false;
			session = authzSessionStore.removeConsentSession(authzSID);

			if (! isValidAuthorizationSession(authzSID, session, tenantCtx)) {
				return null;
			}

			ProviderLoggers.AUTHZ.info("[OP2121]{} Cancelled consent session: {}: client_id={}", LogUtils.log(tenantCtx), errorObject.getCode(), LogSanitizer.sanitize(session.getAuthorizationRequest().getClientID()));
		}

		// Count errors
		if (OAuth2Error.ACCESS_DENIED.equals(errorObject)) {
			if (failedSubjectAuth) {
				authzMeters.subjectAuthFailures.mark();
			} else {
				authzMeters.consentDenials.mark();
			}
		} else {
			authzMeters.invalidRequests.mark();
		}

		OIDCClientInformation clientInfo = clientRegistry.getClient(session.getAuthorizationRequest().getClientID(), tenantCtx);
		// Without a registered client there is no trustworthy redirect URI, so no error redirect
		// is made.
		if (clientInfo == null) {
			// Fail safe, don't try to redirect with OAuth 2.0 / OpenID Connect error
			return null;
		}

		AuthorizationRequest authzRequest = session.getAuthorizationRequest();

		// When the request carried no redirect URI, the client's registered one is used.
		return authzResponseFactory.composeErrorResponse(errorObject, authzRequest.getRedirectionURI() != null ? authzRequest.getRedirectionURI() : clientInfo.getMetadata().getRedirectionURI(), authzRequest.getState(), authzRequest.impliedResponseMode(), false, config.includeSubjectSessionInFinalResponse && session.getSubjectSID() != null ? subjectSessionStore.getEntry(session.getSubjectSID(), true, tenantCtx) : null, clientInfo, session.getData(), tenantCtx);
	}


	@Nullable
	@Override
	public AuthorizationSession getAuthorizationSession(final SID sid) {

		// A consent session is checked first; only if none exists is the SID treated as an
		// authentication session.
		AuthorizationSession session = authzSessionStore.getConsentSession(sid);
		if (session != null) {
			return session;
		}

		return authzSessionStore.getAuthenticationSession(sid);
	}


	/**
	 * Replaces the data of whichever session exists and returns false if neither does.
	 */
	@Override
	public boolean updateAuthorizationSessionData(final SID sid, final JSONObject data, final TenantContext tenantCtx) {

		// Writing back resets the session lifetime, so every data update extends the session's
		// expiry by the full configured lifetime.
		final Duration sessionLifetime = Duration.of(AuthorizationEndpointConfiguration.from(tenantCtx).sessionLifetime, ChronoUnit.MINUTES);

		ConsentSession consentSession = authzSessionStore.getConsentSession(sid);
		if (consentSession != null) {
			authzSessionStore.putConsentSession(sid, consentSession.withData(data), sessionLifetime);
			return true;
		}

		AuthenticationSession authSession = authzSessionStore.getAuthenticationSession(sid);
		if (authSession == null) {
			return false;
		}
		authzSessionStore.putAuthenticationSession(sid, authSession.withData(data), sessionLifetime);

		return true;
	}


	/**
	 * Authorizes without the browser flow. The subject comes from a new session, an existing SID
	 * or a bare subject, checked in that order.
	 */
	@Override
	public DirectAuthorizationResponse submitDirectAuthorization(final DirectAuthorizationRequest request, final TenantContext tenantCtx)
		throws GeneralException, SessionQuotaException {

		OIDCClientInformation clientInfo = clientRegistry.getClient(request.getClientID(), tenantCtx);
		if (clientInfo == null) {
			throw new GeneralException(CustomErrors.INVALID_CLIENT_ID);
		}
		
		final SubjectSession subjectSession;
		final SubjectAuthentication subjectAuth;
		final Subject subject;
		final SID subjectSID;
		
		if (request.getSubjectSession() != null) {
			
			// Add new session
			SubjectSession subjectSessionToAdd = request.getSubjectSession();
			// The client is added to the submitted session's relying parties before storing, so
			// the new session already lists it.
			subjectSessionToAdd.getRelyingParties().add(clientInfo.getID());
			
			Map.Entry<SID, SubjectSession> subjectSessionEntry = subjectSessionStore.add(subjectSessionToAdd, tenantCtx);
			
			subjectSession = subjectSessionEntry.getValue();
			subjectAuth = subjectSession.getSubjectAuthentication();
			subject = subjectSession.getSubject();
			subjectSID = subjectSessionEntry.getKey();
		} else if (request.getSubjectSID() != null) {
			
			// Validate session
			subjectSID = request.getSubjectSID();
			Map.Entry<SID, SubjectSession> subjectSessionEntry = subjectSessionStore.getEntry(subjectSID, tenantCtx);
			
			// An unknown or expired SID fails the request instead of falling back to a bare
			// subject.
			if (subjectSessionEntry == null) {
				throw new GeneralException(CustomErrors.INVALID_SUBJECT_SESSION_ID);
			}
			
			// Add client as RP
			subjectSessionStore.addRelyingParty(subjectSID, clientInfo.getID(), tenantCtx);
			
			subjectSession = subjectSessionEntry.getValue();
			subjectAuth = subjectSession.getSubjectAuthentication();
			subject = subjectAuth.getSubject();
		} else if (request.getSubject() != null) {
			
			subject = request.getSubject();
			// With a bare subject there is no session, so the ID token below is built without a
			// SID, authentication or session.
			subjectSID = null;
			subjectAuth = null;
			subjectSession = null;
		} else {
			// The request object is expected to carry one of the three subject forms; reaching
			// here breaks that rule.
			throw new AssertionError();
		}
		
		AuthorizationRecord authzRecord;
		
		if (request.getAccessTokenSpec().getImpersonatedSubject() == null) {
			authzRecord = authzStore.get(subject, request.getClientID(), tenantCtx);
		} else {
			// For impersonation the record is keyed by the impersonated subject, with the acting
			// subject as actor.
			authzRecord = authzStore.get(request.getAccessTokenSpec().getImpersonatedSubject(), new Actor(subject), request.getClientID(), tenantCtx);
		}
		
		ConsentRecord consentRecord = ConsentRecord.from(authzRecord);
		
		// Create authorization
		Authorization authz = authzFactory.createDirectAuthorization(tenantCtx.getIssuer(), subject, subjectSID, request, consentRecord);
		
		// Persist authorization + generate tokens
		Tokens tokens = authzStore.putAndGetTokens(authz, TokenBinding.NONE, new TokenEncoderSPIContext(clientInfo, idTokenFactory.getAdvancedClaimsSource()), tenantCtx);

		ProviderLoggers.DIRECT_AUTHZ.trace("[OP2109]{} Generated access token", () -> LogUtils.log(tenantCtx));
			
		JWT idToken = null;
			
		if (request.isForIDToken()) {
			// Generate and sign ID token
			Set<String> claimsInIDToken = null;
				
			// Resolved claims go into the ID token only when the claims transport is ID_TOKEN;
			// otherwise they are left for UserInfo.
			if (request.getClaimsSpec().getTransport().equals(ClaimsTransport.ID_TOKEN)) {
				claimsInIDToken = request.getResolvedClaims();
			}
				
			try {
				// No state, nonce or code is passed; only the access token is given for at_hash.
				IDTokenClaimsSet idTokenClaimsSet = idTokenFactory.createIDTokenClaimsSet(
					clientInfo,
					subjectSID,
					subjectAuth,
					request.getImpersonatedSubject(),
					request.getIDTokenSpec().getLifetime(),
					clientInfo.getOIDCMetadata().requiresAuthTime(),
					null,
					null,
					null,
					tokens.getAccessToken(),
					claimsInIDToken,
					request.getClaimsSpec().getLocales(),
					request.getClaimsSpec().getPresetIDTokenClaims(),
					request.getClaimsSpec().getData(),
					subjectSession,
					authz.getScope(),
					tenantCtx);

				idToken = idTokenFactory.createIDToken(idTokenClaimsSet, subject, clientInfo, tenantCtx);
			} catch (ClientMetadataConflictException e) {
				throw new GeneralException(CustomErrors.CLIENT_METADATA_CONFLICT.appendDescription(": " + e.getMessage()));
			}
		}

		ProviderLoggers.DIRECT_AUTHZ.info("[OP2109]{} Created response: iss={} sub={} client_id={} scope={}", () -> LogUtils.log(tenantCtx), tenantCtx::getIssuer, subject::getValue, () -> LogSanitizer.sanitize(clientInfo.getID()), authz::getScope);

		directAuthzMeters.successfulRequests.mark();

		// The refresh token from the store is returned in both response shapes.
		if (idToken != null) {
			return new DirectAuthorizationResponse(new OIDCTokenResponse(new OIDCTokens(idToken, tokens.getAccessToken(), tokens.getRefreshToken())), subjectSID);
		} else {
			return new DirectAuthorizationResponse(new AccessTokenResponse(tokens), subjectSID);
		}
	}


	@Override
	public void shutdown() {
		initialProcessor.shutdown();
	}
}
