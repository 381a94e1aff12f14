/*
 * Serves the OpenID Connect UserInfo endpoint. An HTTP request is resolved to a tenant request
 * context and tagged with an x-fapi-interaction-id. It is then parsed into a UserInfoRequest and
 * passed to the second process method, whose result is metered, logged on error and turned back
 * into an HTTP response carrying the same interaction ID. That method runs a fixed chain of token
 * checks (store inspection, issuer, certificate binding, DPoP proof, scope, session, client
 * existence), and any check can end the request with an error response. Claims are then fetched
 * from the claims source, merged with preset claims and returned as plain JSON or as a minted JWT.
 */
package com.nimbusds.openid.connect.provider.userinfo;

import com.nimbusds.authzstore.AuthorizationStore;
import com.nimbusds.common.log.LogSanitizer;
import com.nimbusds.common.monitor.MonitorRegistries;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.dpop.verifiers.AccessTokenValidationException;
import com.nimbusds.oauth2.sdk.dpop.verifiers.DPoPIssuer;
import com.nimbusds.oauth2.sdk.dpop.verifiers.DPoPProofUse;
import com.nimbusds.oauth2.sdk.dpop.verifiers.DPoPProtectedResourceRequestVerifier;
import com.nimbusds.oauth2.sdk.dpop.verifiers.InvalidDPoPProofException;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.oauth2.sdk.token.AccessTokenType;
import com.nimbusds.oauth2.sdk.token.BearerTokenError;
import com.nimbusds.oauth2.sdk.token.DPoPAccessToken;
import com.nimbusds.oauth2.sdk.token.DPoPTokenError;
import com.nimbusds.oauth2.sdk.token.TokenSchemeError;
import com.nimbusds.oauth2.sdk.util.CollectionUtils;
import com.nimbusds.oauth2.sdk.util.MapUtils;
import com.nimbusds.oauth2.sdk.util.singleuse.SingleUseChecker;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.ProviderMetadataFactory;
import com.nimbusds.openid.connect.provider.ProviderSpec;
import com.nimbusds.openid.connect.provider.claims.ClaimsRequestContext;
import com.nimbusds.openid.connect.provider.common.request.context.RequestContext;
import com.nimbusds.openid.connect.provider.common.request.context.RequestContextResolver;
import com.nimbusds.openid.connect.provider.dpop.DPoPConfiguration;
import com.nimbusds.openid.connect.provider.dpop.DPoPMeters;
import com.nimbusds.openid.connect.provider.dpop.DPoPUtils;
import com.nimbusds.openid.connect.provider.endpoints.DefaultEndpointResolver;
import com.nimbusds.openid.connect.provider.idtoken.SubjectCodec;
import com.nimbusds.openid.connect.provider.jwt.ClientMetadataConflictException;
import com.nimbusds.openid.connect.provider.jwt.JWTFacility;
import com.nimbusds.openid.connect.provider.reg.ExtendedReadOnlyClientRegistry;
import com.nimbusds.openid.connect.provider.spi.claims.AdvancedClaimsSource;
import com.nimbusds.openid.connect.provider.spi.tokens.AccessTokenAuthorization;
import com.nimbusds.openid.connect.provider.tls.ClientX509CertificateBindingValidator;
import com.nimbusds.openid.connect.provider.tls.TLSConfiguration;
import com.nimbusds.openid.connect.sdk.OIDCScopeValue;
import com.nimbusds.openid.connect.sdk.SubjectType;
import com.nimbusds.openid.connect.sdk.UserInfoErrorResponse;
import com.nimbusds.openid.connect.sdk.UserInfoRequest;
import com.nimbusds.openid.connect.sdk.UserInfoResponse;
import com.nimbusds.openid.connect.sdk.UserInfoSuccessResponse;
import com.nimbusds.openid.connect.sdk.claims.ClaimsTransport;
import com.nimbusds.openid.connect.sdk.claims.UserInfo;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.sessionstore.SubjectSessionStore;
import com.nimbusds.tenants.manager.TenantResolver;
import com.nimbusds.tenants.manager.TenantUnavailableException;
import com.nimbusds.tenants.manager.utils.LogUtils;

import java.time.Instant;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.jcip.annotations.ThreadSafe;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * OpenID Connect UserInfo endpoint request handler.
 *
 * <p>This class is thread-safe.
 */
@ThreadSafe
public class UserInfoRequestHandler {


	/**
	 * The optional (client assigned) HTTP x-fapi-interaction-id
	 * header.
	 */
	public static final String X_FAPI_INTERACTION_ID_HEADER = "x-fapi-interaction-id";


	/**
	 * The TLS configuration.
	 */
	private final TLSConfiguration tlsConfig;


	/** The request context resolver. */
	private final RequestContextResolver requestContextResolver;


	/**
	 * The authorisation store.
	 */
	private final AuthorizationStore authzStore;


	/**
	 * The {@link ProviderMetadata} factory.
	 */
	private final ProviderMetadataFactory opMetadataFactory;


	/**
	 * The JWT facility (signer and encrypter / decrypter factories and sources).
	 */
	private final JWTFacility jwtFacility;
	

	/**
	 * The client registry.
	 */
	private final ExtendedReadOnlyClientRegistry clientRegistry;


	/**
	 * The subject session store.
	 */
	private final SubjectSessionStore subjectSessionStore;


	/**
	 * The claims source.
	 */
	private final AdvancedClaimsSource claimsSource;


	/**
	 * DPoP proof single use check.
	 */
	private final SingleUseChecker<DPoPProofUse> dPoPSingleUseChecker;


	/**
	 * The meters.
	 */
	private final UserInfoRequestMeters meters = new UserInfoRequestMeters();


	/**
	 * The DPoP meters.
	 */
	private final DPoPMeters dPoPMeters;


	/**
	 * Creates a new UserInfo request handler.
	 *
	 * @param tlsConfig             The TLS configuration. Must not be
	 *                              {@code null}.
	 * @param tenantResolver        The issuer resolver. Must not be
	 *                              {@code null}.
	 * @param authzStore            The authorisation store. Must not be
	 *                              {@code null}.
	 * @param opMetadataFactory     The OpenID Provider metadata factory.
	 *                              Must not be {@code null}.
	 * @param clientRegistry        The client registry. Must not be
	 *                              {@code null}.
	 * @param jwtFacility         The JWT facility. Must not be {@code null}.
	 * @param subjectSessionStore   The subject session store. Must not be
	 *                              {@code null}.
	 * @param claimsSource          The claims source. Must not be {@code null}.
	 * @param dPoPSingleUseChecker The DPoP check for single use of proof. Must
	 *                              not be {@code null}.
	 */
	public UserInfoRequestHandler(final TLSConfiguration tlsConfig,
				      final TenantResolver tenantResolver,
				      final AuthorizationStore authzStore,
				      final ProviderMetadataFactory opMetadataFactory,
				      final ExtendedReadOnlyClientRegistry clientRegistry,
				      final JWTFacility jwtFacility,
				      final SubjectSessionStore subjectSessionStore,
				      final AdvancedClaimsSource claimsSource,
				      final SingleUseChecker<DPoPProofUse> dPoPSingleUseChecker) {

		// Each collaborator is required at construction, so a null argument fails here with
		// NullPointerException rather than during a request. The tenant resolver is not checked
		// here but wrapped in a RequestContextResolver.
		this.tlsConfig = Objects.requireNonNull(tlsConfig);

		this.requestContextResolver = new RequestContextResolver(tenantResolver);

		this.authzStore = Objects.requireNonNull(authzStore);

		this.opMetadataFactory = Objects.requireNonNull(opMetadataFactory);

		this.clientRegistry = Objects.requireNonNull(clientRegistry);

		this.jwtFacility = Objects.requireNonNull(jwtFacility);

		this.subjectSessionStore = Objects.requireNonNull(subjectSessionStore);

		this.claimsSource = Objects.requireNonNull(claimsSource);

		this.dPoPSingleUseChecker = Objects.requireNonNull(dPoPSingleUseChecker);

		// The DPoP meters register with the shared metric registry, while the UserInfo meters are
		// created per handler by their field initialiser.
		dPoPMeters = new DPoPMeters(MonitorRegistries.getMetricRegistry());
	}


	/**
	 * Returns the TLS configuration for the UserInfo endpoint.
	 *
	 * @return The TLS configuration.
	 */
	public TLSConfiguration getTLSConfiguration() {

		return tlsConfig;
	}


	/**
	 * Returns the meters for the UserInfo request handler.
	 *
	 * @return The meters.
	 */
	public UserInfoRequestMeters getMeters() {

		return meters;
	}


	/**
	 * Processes the specified HTTP request to the OpenID Connect UserInfo
	 * endpoint.
	 *
	 * @param httpRequest The HTTP request. Must not be {@code null}.
	 *
	 * @return The HTTP response.
	 */
	public HTTPResponse process(final HTTPRequest httpRequest) {

		final RequestContext requestCtx;

		try {
			// Tenant resolution comes first because configuration lookups and logging below all
			// depend on the resolved context. An unavailable tenant gets the exception's own HTTP
			// response, without the interaction ID header.
			requestCtx = requestContextResolver.resolve(httpRequest);

		} catch (TenantUnavailableException e) {
			meters.invalidRequestErrors.mark();
			ProviderLoggers.USERINFO.error("[OP7314] Invalid UserInfo request: {}", e.getMessage());
			return e.toHTTPResponse();
		}

		// Retrieve optional x-fapi-interaction-id header
		String fapiInteractionID = requestCtx.getHTTPRequest().getHeaderValue(X_FAPI_INTERACTION_ID_HEADER);
		// A blank or absent header is replaced with a random UUID, which is also written onto the
		// context's request, so the second process method, reading the header from the context,
		// logs the same ID.
		if (StringUtils.isBlank(fapiInteractionID)) {
			// Generate new if header not supplied
			fapiInteractionID = UUID.randomUUID().toString();
			requestCtx.getHTTPRequest().setHeader(X_FAPI_INTERACTION_ID_HEADER, fapiInteractionID);
		}

		HTTPResponse httpResponse;

		try {
			// Parsing extracts the access token from the request; a malformed request raises
			// ParseException, which is answered below with a bare 400.
			UserInfoRequest userInfoRequest = UserInfoRequest.parse(httpRequest);

			final UserInfoResponse userInfoResponse;

			// When the tenant's UserInfo configuration forbids tokens in the URI query and the
			// request carries one there, the request is rejected with invalid_request before any
			// token inspection.
			if (! (UserInfoConfiguration.from(requestCtx).allowAccessTokenInURIQuery) && URIQueryTokenSubmissionMethod.detect(httpRequest)) {
				userInfoResponse = new UserInfoErrorResponse(OAuth2Error.INVALID_REQUEST.appendDescription(": Access token disallowed in URI query"));
			} else {
				userInfoResponse = process(userInfoRequest, requestCtx);
			}

			// Only error responses are logged here. For token scheme errors the required scope is
			// appended after a space, so an insufficient_scope naming openid logs as
			// "insufficient_scope openid".
			if (userInfoResponse instanceof UserInfoErrorResponse) {

				UserInfoErrorResponse errorResponse = userInfoResponse.toErrorResponse();

				String errorCode = "No error code";
				String errorDesc = "";

				if (errorResponse.getErrorObject() != null) {

					errorCode = errorResponse.getErrorObject().getCode();

					if (errorResponse.getErrorObject() instanceof TokenSchemeError) {
						errorDesc = " " + ((TokenSchemeError)errorResponse.getErrorObject()).getScope();
					}
				}

				ProviderLoggers.USERINFO.info("[OP7301]{} UserInfo request failed: {}{} ia_id={}", LogUtils.log(requestCtx), errorCode, errorDesc, iaIDToString(fapiInteractionID));
			}

			// Every response that reaches this point, success or error, is handed to the meters.
			meters.meter(userInfoResponse);

			httpResponse = userInfoResponse.toHTTPResponse();

		} catch (ParseException e) {
			// A parse failure counts as an invalid request and is logged only at debug level.
			meters.invalidRequestErrors.mark();
			ProviderLoggers.USERINFO.debug("[OP7300]{} Invalid UserInfo request: {} ia_id={}", LogUtils.log(requestCtx), e.getMessage(), iaIDToString(fapiInteractionID));
			httpResponse = new HTTPResponse(HTTPResponse.SC_BAD_REQUEST);
		} catch (Exception e) {
			// Any other exception, including ProviderException thrown by the second process
			// method, becomes a 500 and counts as a server error.
			meters.serverErrors.mark();
			ProviderLoggers.USERINFO.error("[OP7311]{} UserInfo error: {} ia_id={} {}", LogUtils.log(requestCtx), e.getMessage(), iaIDToString(fapiInteractionID), e.getStackTrace());
			httpResponse = new HTTPResponse(HTTPResponse.SC_SERVER_ERROR);
		}


		// Let's return the received FAPI interaction header
		httpResponse.setHeader(UserInfoRequestHandler.X_FAPI_INTERACTION_ID_HEADER, fapiInteractionID);

		// The response carries the interaction ID, whether received or generated, so even 400 and
		// 500 replies can be correlated by the client.
		return httpResponse;
	}


	/**
	 * Renders an interaction ID for logging: null becomes an empty string, and other values are
	 * passed through LogSanitizer first.
	 */
	static String iaIDToString(@Nullable final String intID) {
		return intID != null ? LogSanitizer.sanitize(intID, 100) : "";
	}


	/**
	 * Returns the authorised claim names minus those supplied as preset claims, so the claims
	 * source is not asked for values the preset claims provide. With no preset claims or no claim
	 * names, the token's own set is returned as is, possibly null. Example: names {email, name,
	 * phone} with preset keys {email} gives {name, phone}.
	 */
	static @Nullable Set<String> skipPresetClaims(final AccessTokenAuthorization tokenAuthz) {
		if (MapUtils.isEmpty(tokenAuthz.getPresetClaims()) || CollectionUtils.isEmpty(tokenAuthz.getClaimNames())) {
			// No preset claims or no claim names, nothing to skip
			return tokenAuthz.getClaimNames();
		}

		// A copy is taken so that removing preset keys leaves the authorisation's own set
		// untouched.
		Set<String> claimNames = new HashSet<>(tokenAuthz.getClaimNames());

		for (String key: tokenAuthz.getPresetClaims().keySet())
			claimNames.remove(key);

		return claimNames;
	}


	/**
	 * Processes the specified OpenID Connect UserInfo request.
	 *
	 * @param userInfoRequest The UserInfo request. Must not be {@code null}.
	 * @param requestCtx      The resolved request context. Must not be {@code null}.
	 *
	 * @return The UserInfo response.
	 */
	public UserInfoResponse process(final UserInfoRequest userInfoRequest,
					final RequestContext requestCtx) {
		
		// The HTTP-level process method always sets this header first; a caller invoking this
		// method directly may have none, and iaIDToString then logs an empty string.
		String iaID = requestCtx.getHTTPRequest().getHeaderValue(X_FAPI_INTERACTION_ID_HEADER);

		AccessToken accessToken = userInfoRequest.getAccessToken();

		// Arguments are passed as suppliers, so they are built only when trace output is produced.
		ProviderLoggers.USERINFO.trace("[OP7302]{} Received UserInfo access token: ia_id={} {}", () -> LogUtils.log(requestCtx), () -> iaIDToString(iaID), accessToken::getType);

		// Expired, revoked, malformed or otherwise invalid access tokens
		// get a 401 invalid_token error
		
		AccessTokenAuthorization tokenAuthz = authzStore.inspect(accessToken, false, null, requestCtx);

		// The error scheme follows the token type the client presented. A DPoP token gets a
		// DPoP-scheme invalid_token listing the accepted proof JWS algorithms; any other type gets
		// a Bearer-scheme error.
		if (tokenAuthz == null) {
			// token was invalid
			if (AccessTokenType.DPOP.equals(accessToken.getType())) {
				return new UserInfoErrorResponse(DPoPTokenError.INVALID_TOKEN.setJWSAlgorithms(ProviderSpec.DPOP_JWS_ALGS));
			} else {
				return new UserInfoErrorResponse(BearerTokenError.INVALID_TOKEN);
			}
		}

		// A token carrying an issuer must match the resolved tenant's issuer; a token without an
		// issuer skips this check.
		if (tokenAuthz.getIssuer() != null && ! tokenAuthz.getIssuer().equals(requestCtx.getIssuer())) {
			ProviderLoggers.USERINFO.info("[OP7304]{} Invalid issuer: ia_id={} iss={} token.iss={}", LogUtils.log(requestCtx), iaIDToString(iaID), requestCtx.getIssuer(), tokenAuthz.getIssuer());

			return new UserInfoErrorResponse(BearerTokenError.INVALID_TOKEN);
		}

		// Check token bound
		if (!ClientX509CertificateBindingValidator.isValid(tokenAuthz,
				requestCtx.getClientX509CertificateConfirmation(), ProviderLoggers.USERINFO)) {
			// The validator compares the token's certificate binding with the client certificate
			// confirmation taken from the request; a false result gives a Bearer-scheme
			// invalid_token.
			return new UserInfoErrorResponse(BearerTokenError.INVALID_TOKEN.setDescription("Missing / invalid client X.509 certificate for x5t#S256 bound access token"));
		}

		// The type starts as Bearer and becomes DPoP only after a successful proof check. It
		// chooses the error scheme for the scope, session and client checks that follow.
		AccessTokenType tokenType = AccessTokenType.BEARER;

		// A JWK thumbprint confirmation marks the token as DPoP-bound; tokens without one skip
		// proof verification, even if a DPoP header was sent.
		if (tokenAuthz.getJWKThumbprintConfirmation() != null) {
			// token is bound, verify DPoP proof
			try {
				// A malformed DPoP header throws ParseException here; a missing header gives null,
				// which is passed to the verifier as is.
				SignedJWT DPoP = requestCtx.getHTTPRequest().getPoPWithException();
				if (DPoP != null) {
					// Only a present proof has its issued-at time metered, against the tenant's
					// clock skew and maximum age at the current instant.
					dPoPMeters.meterIAT(DPoP, DPoPConfiguration.from(requestCtx).proofMaxClockSkew,
							DPoPConfiguration.from(requestCtx).proofMaxAge,
							Instant.now());
				}
				// A new verifier is built per request from the tenant's DPoP settings, but it
				// shares the handler-wide single-use checker, so proof uses are tracked across
				// requests.
				DPoPProtectedResourceRequestVerifier dPoPProtectedResourceRequestVerifier = new DPoPProtectedResourceRequestVerifier(
						ProviderSpec.DPOP_JWS_ALGS, DPoPConfiguration.from(requestCtx).proofMaxClockSkew,
						DPoPConfiguration.from(requestCtx).proofMaxAge,
						dPoPSingleUseChecker);
				DPoPIssuer dPoPIssuer = DPoPUtils.createTenantAwareDPoPIssuer(tokenAuthz.getClientID(), requestCtx.getTenantID());
				// The proof is checked against the request method, the tenant's UserInfo endpoint
				// URI, the token value and the token's thumbprint binding, with an issuer built
				// from the token's client and the tenant.
				dPoPProtectedResourceRequestVerifier.verify(requestCtx.getHTTPRequest().getMethod().name(), new DefaultEndpointResolver().resolveUserInfoEndpointURI(requestCtx.getIssuer()), dPoPIssuer, DPoP, new DPoPAccessToken(accessToken.getValue()), tokenAuthz.getJWKThumbprintConfirmation(), null);
				tokenType = AccessTokenType.DPOP;

			} catch (com.nimbusds.oauth2.sdk.ParseException |
					 InvalidDPoPProofException e) {

				// Only InvalidDPoPProofException reaches the replay meter, and a parse failure is
				// reported with the fixed description "Invalid JWT" instead of its message.
				if (e instanceof InvalidDPoPProofException) {
					dPoPMeters.meterRejectedReplay(((InvalidDPoPProofException) e));
				}

				ProviderLoggers.USERINFO.info("[OP7312]{} Invalid DPoP proof: client_id={} ia_id={}", LogUtils.log(requestCtx), LogSanitizer.sanitize(tokenAuthz.getClientID()), iaIDToString(iaID));

				String errorDescription = e instanceof com.nimbusds.oauth2.sdk.ParseException ? "Invalid JWT" : e.getMessage();

				return new UserInfoErrorResponse(DPoPTokenError.INVALID_DPOP_PROOF.setDescription(errorDescription).setJWSAlgorithms(ProviderSpec.DPOP_JWS_ALGS));

			} catch (AccessTokenValidationException e) {
				// A failed token binding check is reported as invalid_token rather than
				// invalid_dpop_proof.
				ProviderLoggers.USERINFO.info("[OP7313]{} Invalid DPoP binding: client_id={} ia_id={}", LogUtils.log(requestCtx), LogSanitizer.sanitize(tokenAuthz.getClientID()), iaIDToString(iaID));
				return new UserInfoErrorResponse(DPoPTokenError.INVALID_TOKEN.
						setDescription(e.getMessage()).
						setJWSAlgorithms(ProviderSpec.DPOP_JWS_ALGS));
				
			} catch (JOSEException e) {
				// JOSE processing failures are internal errors and surface as a 500 through the
				// HTTP-level handler.
				throw new ProviderException(e.getMessage(), e);
			}
		}

		// Check the scope
		if (CollectionUtils.isEmpty(tokenAuthz.getScope())) {
			// A null or empty scope gives insufficient_scope in the scheme of the verified token
			// type.
			ProviderLoggers.USERINFO.info("[OP7316]{} Missing scope: client_id={} ia_id={}", LogUtils.log(requestCtx), LogSanitizer.sanitize(tokenAuthz.getClientID()), iaIDToString(iaID));
			String desc = "Missing scope";
			return new UserInfoErrorResponse( AccessTokenType.BEARER.equals(tokenType) ? BearerTokenError.INSUFFICIENT_SCOPE.setDescription(desc) : DPoPTokenError.INSUFFICIENT_SCOPE.setDescription(desc).setJWSAlgorithms(ProviderSpec.DPOP_JWS_ALGS));
		}

		// The openid scope is mandatory, and the error names it in its scope attribute so the
		// client can see what to request.
		if (! tokenAuthz.getScope().contains(OIDCScopeValue.OPENID)) {
			ProviderLoggers.USERINFO.info("[OP7317]{} Missing required \"openid\" scope: client_id={} ia_id={}", LogUtils.log(requestCtx), LogSanitizer.sanitize(tokenAuthz.getClientID()), iaIDToString(iaID));
			String desc = "Scope value openid required";
			Scope scope = new Scope(OIDCScopeValue.OPENID);
			return new UserInfoErrorResponse( AccessTokenType.BEARER.equals(tokenType) ? BearerTokenError.INSUFFICIENT_SCOPE.setDescription(desc).setScope(scope) : DPoPTokenError.INSUFFICIENT_SCOPE.setDescription(desc).setScope(scope).setJWSAlgorithms(ProviderSpec.DPOP_JWS_ALGS));
		}
		
		// Get local subject
		Subject localSubject = tokenAuthz.getLocalSubject() != null ? tokenAuthz.getLocalSubject() : tokenAuthz.getSubject();

		// The local subject is used when present, otherwise the token's subject. It is the
		// identifier for the session lookup, claims retrieval and pairwise encoding below.
		ProviderLoggers.USERINFO.debug("[OP7303]{} Resolved local subject from token: sub={} client_id={} ia_id={}", LogUtils.log(requestCtx), localSubject, LogSanitizer.sanitize(tokenAuthz.getClientID()), iaIDToString(iaID));

		// A token that passed inspection but lacks both subjects, or lacks a client ID, is treated
		// as a server fault and ends in a 500 rather than a token error.
		if (localSubject == null) {
			// The token authorisation has no subject
			throw new ProviderException("Access token doesn't specify local subject");
		}

		if (tokenAuthz.getClientID() == null) {
			// The token authorisation has no client_id
			throw new ProviderException("Access token doesn't specify client_id");
		}

		// Tokens without offline_access work only while the end-user has a session; with
		// offline_access the session check is skipped.
		if (! tokenAuthz.getScope().contains(OIDCScopeValue.OFFLINE_ACCESS)) {
			// Check whether user logged out

			boolean hasSession = subjectSessionStore.hasSession(localSubject, requestCtx);

			ProviderLoggers.USERINFO.debug("[OP7305]{} Scope \"offline_access\" check: sub={} has_session={} ia_id={}", LogUtils.log(requestCtx), localSubject, hasSession, iaIDToString(iaID));

			// With no session, insufficient_scope names offline_access in its scope attribute as
			// the scope that would allow access without the end-user present.
			if (! hasSession) {
				String appendDesc = ": The end-user is not present (no session)";
				Scope scope = new Scope(OIDCScopeValue.OFFLINE_ACCESS);
				return new UserInfoErrorResponse(AccessTokenType.BEARER.equals(tokenType)
								? BearerTokenError.INSUFFICIENT_SCOPE.appendDescription(appendDesc).setScope(scope)
								: DPoPTokenError.INSUFFICIENT_SCOPE.appendDescription(appendDesc).setScope(scope).setJWSAlgorithms(ProviderSpec.DPOP_JWS_ALGS)
				);
			}
		}

		// Retrieve the client info
		OIDCClientInformation clientInfo = clientRegistry.getClient(tokenAuthz.getClientID(), requestCtx);

		// A token that passed every check may still belong to a client no longer in the registry,
		// and is then answered as invalid_token.
		if (clientInfo == null) {
			ProviderLoggers.USERINFO.info("[OP7315]{} Received valid UserInfo request for deleted client: sub={} client_id={} ia_id={}", LogUtils.log(requestCtx), localSubject, LogSanitizer.sanitize(tokenAuthz.getClientID()), iaIDToString(iaID));

			// Reject the token of a deleted client
			return new UserInfoErrorResponse( AccessTokenType.BEARER.equals(tokenType) ? BearerTokenError.INVALID_TOKEN : DPoPTokenError.INVALID_TOKEN.setJWSAlgorithms(ProviderSpec.DPOP_JWS_ALGS));
		}

		ProviderLoggers.USERINFO.debug("[OP7306]{} UserInfo claims for retrieval: sub={} client_id={} claims={} ia_id={}", LogUtils.log(requestCtx), localSubject, LogSanitizer.sanitize(tokenAuthz.getClientID()), tokenAuthz.getClaimNames(), iaIDToString(iaID));

		// We can have authorisation grant with no openid scope, with one or more claims from OIDC Core 1.0, section 5.2
		if (CollectionUtils.isEmpty(tokenAuthz.getClaimNames()) && MapUtils.isEmpty(tokenAuthz.getPresetClaims()) && !tokenAuthz.getScope().contains(OIDCScopeValue.OPENID))
			return new UserInfoErrorResponse( AccessTokenType.BEARER.equals(tokenType) ? BearerTokenError.INSUFFICIENT_SCOPE : DPoPTokenError.INSUFFICIENT_SCOPE.setJWSAlgorithms(ProviderSpec.DPOP_JWS_ALGS) );

		// From here on the only failures are claims source errors and JWT minting problems.
		ProviderLoggers.USERINFO.info("[OP7307]{} Received valid UserInfo request: sub={} claims={} ia_id={}", LogUtils.log(requestCtx), localSubject, tokenAuthz.getClaimNames(), iaIDToString(iaID));

		// Retrieve the authorised UserInfo claims
		UserInfo userInfo = null;

		// Computed even when no claims will be sourced, and null when the token has no claim
		// names.
		var claimsToSource = skipPresetClaims(tokenAuthz);

		// The claims source is consulted only when the token authorises at least one claim name;
		// if every name is preset, it receives an empty set.
		if (CollectionUtils.isNotEmpty(tokenAuthz.getClaimNames())) {
			try {
				userInfo = claimsSource.getClaims(
					localSubject,
					claimsToSource,
					tokenAuthz.getClaimsLocales(),
					new ClaimsRequestContext(
						tokenAuthz.getClientID(),
						() -> clientInfo,
						clientRegistry,
						ClaimsTransport.USERINFO,
						tokenAuthz.getClaimsData(),
						requestCtx.getHTTPRequest().getClientIPAddress(),
						accessToken,
						() -> {
							// Both suppliers read the session lazily, so the session store is
							// touched only if the claims source asks; a token without a session
							// key yields null from either.
							if (tokenAuthz.getSubjectSessionKey() == null) {
								return null;
							}
							return subjectSessionStore.applyHMAC(new Base64URL(tokenAuthz.getSubjectSessionKey()), requestCtx);
						},
						() -> {
							if (tokenAuthz.getSubjectSessionKey() == null) {
								return null;
							}
							return subjectSessionStore.get(new Base64URL(tokenAuthz.getSubjectSessionKey()), requestCtx);
						},
						tokenAuthz.getScope(),
						requestCtx
					)
				);
			} catch (Exception e) {
				// A claims source failure whose error object has a positive HTTP status is passed
				// to the client as that error; anything else becomes a ProviderException and so a
				// 500.
				if (e instanceof GeneralException &&
						((GeneralException)e).getErrorObject() != null &&
						((GeneralException)e).getErrorObject().getHTTPStatusCode() > 0) {
					return new UserInfoErrorResponse(((GeneralException)e).getErrorObject());
				} else {
					throw new ProviderException("Couldn't get UserInfo for subject \"" + localSubject + "\": " + e.getMessage(), e);
				}
			}
		}

		// Without sourced claims the response holds only the token's subject, not the local
		// subject.
		if (userInfo == null) {
			// source returned null, report public subject
			userInfo = new UserInfo(tokenAuthz.getSubject());
		}

		if (MapUtils.isNotEmpty(tokenAuthz.getPresetClaims())) {
			// Preset claims are added after sourcing, which is why skipPresetClaims left them out
			// of the source request.
			userInfo.putAll(tokenAuthz.getPresetClaims());
		}

		// For pairwise clients sub is replaced with a client-specific encoding of the local
		// subject, overwriting whatever subject was set earlier.
		if (SubjectType.PAIRWISE.equals(clientInfo.getOIDCMetadata().getSubjectType())) {
			// Encode the subject
			userInfo.setClaim("sub", SubjectCodec.encode(localSubject, clientInfo.getOIDCMetadata(), requestCtx));
		}

		JWSAlgorithm jwsAlg = clientInfo.getOIDCMetadata().getUserInfoJWSAlg();

		// A client registered without a UserInfo signing algorithm gets the claims as plain JSON,
		// without the iss, aud and iat added below.
		if (jwsAlg == null) {
			// Return plain resource as JSON
			return new UserInfoSuccessResponse(userInfo);
		}

		// Create the UserInfo JWT encoding
		userInfo.setIssuer(requestCtx.getIssuer());
		userInfo.setAudience(List.of(new Audience(clientInfo.getID())));
		userInfo.setDateClaim("iat", new Date());

		JWT jwt;

		try {
			// Null-valued claims are kept in the claims set. The JWT type comes from the tenant's
			// UserInfo configuration, and the algorithm resolver is built from the tenant's
			// composed provider metadata.
			jwt = jwtFacility.mintJWT(
				new JWTClaimsSet.Builder(userInfo.toJWTClaimsSet()).
					serializeNullClaims(true). // include claims with null values
					build(),
				UserInfoConfiguration.from(requestCtx).jwtType,
				true,
				clientInfo,
				new UserInfoAlgorithmResolver(opMetadataFactory.compose(requestCtx)),
				requestCtx);

			assert jwt != null;

		} catch (ClientMetadataConflictException e) {
			// A conflict in the client's metadata is returned as a client_metadata_conflict error
			// with HTTP status 409 rather than as a server error.
			ProviderLoggers.USERINFO.warn("[OP7308]{} Couldn't create UserInfo JWT for client {}: {}  ia_id={}", LogUtils.log(requestCtx), clientInfo.getID(), e.getMessage(), iaIDToString(iaID));
			return new UserInfoErrorResponse(new ErrorObject(
				"client_metadata_conflict",
				"Client metadata conflict (expired or missing client secret, etc)",
				409
			));
		} catch (ParseException e) {

			// Failure to convert the UserInfo into a JWT claims set is an internal error and
			// becomes a 500 at the HTTP level.
			throw new ProviderException("Couldn't obtain JWT claims set for UserInfo: " + e.getMessage(), e);
		}
		// The success response wraps the minted JWT instead of the UserInfo object.
		return new UserInfoSuccessResponse(jwt);
	}
}
