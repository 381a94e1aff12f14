package com.nimbusds.openid.connect.provider.authz;

import com.nimbusds.oauth2.sdk.AuthorizationRequest;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.ResponseMode;
import com.nimbusds.oauth2.sdk.ResponseType;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.id.State;
import com.nimbusds.oauth2.sdk.jarm.JARMUtils;
import com.nimbusds.oauth2.sdk.pkce.CodeChallengeMethod;
import com.nimbusds.oauth2.sdk.rar.AuthorizationDetail;
import com.nimbusds.oauth2.sdk.util.CollectionUtils;
import com.nimbusds.oauth2.sdk.util.URLUtils;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.ProviderMetadataFactory;
import com.nimbusds.openid.connect.provider.authz.resolvers.ConsentAllKeywordSupport;
import com.nimbusds.openid.connect.provider.authz.resolvers.jar.JARProcessor;
import com.nimbusds.openid.connect.provider.authz.util.ScopeUtils;
import com.nimbusds.openid.connect.provider.common.NativeApplicationRedirectURIUtils;
import com.nimbusds.openid.connect.provider.common.PKCEUtils;
import com.nimbusds.openid.connect.provider.common.URIUtils;
import com.nimbusds.openid.connect.provider.federation.reg.FederationAutomaticClientRegistry;
import com.nimbusds.openid.connect.provider.federation.reg.FederationClientAlreadyRegisteredException;
import com.nimbusds.openid.connect.provider.par.PARConfiguration;
import com.nimbusds.openid.connect.provider.par.PARURI;
import com.nimbusds.openid.connect.provider.rar.RARConfiguration;
import com.nimbusds.openid.connect.provider.reg.ClientRegistryConfiguration;
import com.nimbusds.openid.connect.provider.reg.ExtendedReadOnlyClientRegistry;
import com.nimbusds.openid.connect.provider.reg.resources.retrieval.RemoteClientResourceRetriever;
import com.nimbusds.openid.connect.provider.spi.ExtendedServiceLoaderUtility;
import com.nimbusds.openid.connect.provider.spi.SPIInitContext;
import com.nimbusds.openid.connect.provider.spi.authz.AuthorizationRequestValidator;
import com.nimbusds.openid.connect.provider.spi.authz.InvalidAuthorizationRequestException;
import com.nimbusds.openid.connect.provider.spi.authz.ValidatorContext;
import com.nimbusds.openid.connect.sdk.AuthenticationRequest;
import com.nimbusds.openid.connect.sdk.OIDCResponseTypeValue;
import com.nimbusds.openid.connect.sdk.OIDCScopeValue;
import com.nimbusds.openid.connect.sdk.op.AuthenticationRequestDetector;
import com.nimbusds.openid.connect.sdk.op.EndpointName;
import com.nimbusds.openid.connect.sdk.op.ReadOnlyOIDCProviderMetadata;
import com.nimbusds.openid.connect.sdk.rp.ApplicationType;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.utils.LogUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Initial OpenID authorisation request processor. It shall be used once for
 * each authorisation request received by an OpenID Connect provider at the
 * authorisation endpoint or PAR endpoint. The instance logic is thread-safe.
 */
@ThreadSafe
public final class InitialAuthorizationRequestProcessor {


	/**
	 * Dummy endpoint URI as placeholder for request parsing.
	 */
	private static final URI DUMMY_URI;


	static {
		try {
			// The request parsers need some endpoint URI, but only the parameters matter here. The
			// host is empty, so this URI must never be used for an actual redirect.
			DUMMY_URI = new URI("https:///");
		} catch (URISyntaxException e) {
			// Never
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}


	/**
	 * The invoking endpoint.
	 */
	private final EndpointName endpoint;


	/**
	 * The OpenID provider metadata factory.
	 */
	private final ProviderMetadataFactory opMetadataFactory;


	/**
	 * The read-only client registry.
	 */
	private final ExtendedReadOnlyClientRegistry clientRegistry;


	/**
	 * The federation automatic client registry.
	 */
	private final FederationAutomaticClientRegistry fedAutoClientRegistry;


	/**
	 * Optional SPI for post-processing / validating new authorisation
	 * requests.
	 */
	private final Optional<AuthorizationRequestValidator> requestValidator;


	/**
	 * Creates a new initial authorisation request processor.
	 *
	 * @param endpoint             The invoking endpoint.
	 * @param opMetadataFactory    The OpenID provider metadata factory.
	 * @param clientRegistry       The read-only client registry.
	 * @param fedAutoClientRegistry The federation automatic client
	 *                             registry.
	 * @param spiInitCtx           The SPI initialisation context. Must not
	 *                             be {@code null}.
	 */
	public InitialAuthorizationRequestProcessor(final EndpointName endpoint,
						    final ProviderMetadataFactory opMetadataFactory,
						    final ExtendedReadOnlyClientRegistry clientRegistry,
						    final FederationAutomaticClientRegistry fedAutoClientRegistry,
						    final SPIInitContext spiInitCtx) {

		// Only the authorisation and PAR endpoints may construct this processor, and the PAR check
		// further down relies on that. Assertions are often disabled, so in that case any other
		// endpoint passes silently.
		assert (EndpointName.AUTHORIZATION.equals(endpoint) ||
			EndpointName.PAR.equals(endpoint));

		this.endpoint = endpoint;
		this.opMetadataFactory = Objects.requireNonNull(opMetadataFactory);
		this.clientRegistry = Objects.requireNonNull(clientRegistry);
		this.fedAutoClientRegistry = Objects.requireNonNull(fedAutoClientRegistry);

		// The validator SPI is loaded once per processor and shared across threads. When no
		// enabled implementation is found the Optional is empty, and the post-processing step in
		// process(String, TenantContext) is skipped.
		requestValidator = Optional.ofNullable(ExtendedServiceLoaderUtility.loadSingleEnabled(AuthorizationRequestValidator.class, spiInitCtx, "OP2113"));
	}


	/**
	 * Returns the request validator instance.
	 *
	 * @return In an {@link Optional} container, the request validator
	 *         instance, otherwise {@link Optional#empty}.
	 */
	public Optional<AuthorizationRequestValidator> getRequestValidator() {

		return requestValidator;
	}


	/**
	 * Validates the specified redirect URI.
	 *
	 * @param redirectURI    The redirect URI.
	 * @param forOpenID      {@code true} for an OpenID authentication request.
	 * @param clientInfo     The OpenID Connect client information.
	 * @param alwaysRequired If {@code true} the {@code redirect_uri}
	 *                       parameter must be present in the original
	 *                       authorisation request.
	 *
	 * @return The validated redirect URI.
	 *
	 * @throws GeneralException If validation failed.
	 */
	static URI validateRedirectURI(final @Nullable URI redirectURI,
				       final boolean forOpenID,
				       final OIDCClientInformation clientInfo,
				       final boolean alwaysRequired)
		throws GeneralException {

		// OpenID authentication requests must always name their redirect_uri. Plain OAuth 2.0
		// requests may leave it out, unless the endpoint configuration requires it.
		if (forOpenID && redirectURI == null) {
			throw new GeneralException("Missing required redirect_uri parameter for OpenID authentication request");
		}

		if (alwaysRequired && redirectURI == null) {
			throw new GeneralException("The redirect_uri parameter is required for all OAuth 2.0 authorization requests");
		}

		Set<String> registeredRedirectURIs = clientInfo.getMetadata().getRedirectionURIStrings();

		// This check runs even when a redirect_uri is present, so a client with no registered URIs
		// is rejected in every case.
		if (CollectionUtils.isEmpty(registeredRedirectURIs)) {
			throw new GeneralException("No registered redirect_uris for the client_id");
		}

		if (redirectURI != null) {

			// Try to match
			if (! registeredRedirectURIs.contains(redirectURI.toString())) {

				// An exact string match failed. Only native clients get a second chance, by
				// matching with the port ignored, e.g. a loopback URI on port 51004 against a
				// registered port-less loopback URI.
				if (ApplicationType.NATIVE.equals(clientInfo.getOIDCMetadata().getApplicationType()) &&
				    NativeApplicationRedirectURIUtils.mayIndicateRedirectToVariablePort(redirectURI)) {

					// Match against the registered URIs
					// allowing a variable port
					for (final URI regURI: NativeApplicationRedirectURIUtils.withVariablePort(clientInfo.getMetadata().getRedirectionURIs())) {

						if (URIUtils.matchWithPortException(regURI, redirectURI)) {
							// Presented redirect_uri matches
							return redirectURI;
						}
					}
				}

				throw new GeneralException("The redirect_uri is not registered");
			}

			return redirectURI;
		}

		// Implicitly specified
		if (registeredRedirectURIs.size() > 1) {
			// With no redirect_uri in the request, the single registered URI can only be used when
			// it is unambiguous. Two or more registered URIs cause a rejection here.
			throw new GeneralException("Ambiguous redirect_uri, more than one registered");
		}

		// Return the first item
		return clientInfo.getMetadata().getRedirectionURI();
	}


	/**
	 * Validates the specified response mode for non unsupported response
	 * mode switch.
	 *
	 * @param responseMode                  The response mode. May be
	 *                                      {@code null}.
	 * @param prohibitSwitchBetweenBasicModes Prohibit switch to basic modes
	 *                                        ({@code query} or
	 *                                        {@code fragment}).
	 *
	 * @throws GeneralException If the response mode is invalid.
	 */
	static void validateResponseModeSwitch(final @Nullable ResponseMode responseMode,
					       final boolean prohibitSwitchBetweenBasicModes)
		throws GeneralException {

		if (responseMode == null) {
			return; // ok
		}

		// The caller passes the explicit response_mode, not the implied one. This way a request
		// that leaves the mode out is never rejected for a query or fragment default.
		if (prohibitSwitchBetweenBasicModes) {

			if (responseMode.equals(ResponseMode.QUERY)) {
				throw new GeneralException("Switch to query response mode prohibited");
			}

			if (responseMode.equals(ResponseMode.FRAGMENT)) {
				throw new GeneralException("Switch to fragment response mode prohibited");
			}
		}
	}


	/**
	 * Validates the specified response mode.
	 *
	 * @param responseMode           The response mode. May be {@code null}.
	 * @param supportedResponseModes The supported response modes.
	 *
	 * @throws GeneralException If the response mode is invalid.
	 */
	static void validateResponseMode(final @Nullable ResponseMode responseMode,
					 final Set<ResponseMode> supportedResponseModes)
		throws GeneralException {

		if (responseMode == null) {
			return; // ok
		}

		if (! supportedResponseModes.contains(responseMode)) {
			throw new GeneralException("Unsupported response mode: " + responseMode);
		}
	}


	/**
	 * Processes a generic authorisation request exception. Attempts to
	 * resolve the OpenID Connect client information.
	 *
	 * @param e         The generic authorisation exception.
	 * @param forOpenID {@code true} for an OpenID authentication request.
	 * @param tenantCtx The tenant context.
	 *
	 * @return The validated exception.
	 */
	GeneralException processException(final GeneralException e,
					  final boolean forOpenID,
					  final TenantContext tenantCtx) {

		// Attempt to resolve client ID, redirect_uri and response_mode
		// from error to properly wrap the "invalid_request" --> "Missing client ID"
		OIDCClientInformation clientInfo;
		try {
			// If the client cannot be resolved from the parse error, the error is returned without
			// client, redirect URI or state. That makes it non-redirectable, so no error is sent
			// to an unverified URI.
			clientInfo = ClientContext.resolve(e, clientRegistry, tenantCtx).getOIDCClientInformation();
		} catch (GeneralException invalidClientException) {
			// Invalid client ID in auth request
			ProviderLoggers.AUTHZ.info("[OP2111]{} Invalid authorization request: {} : {}",
				() -> LogUtils.log(tenantCtx),
				e::getMessage,
				invalidClientException::getMessage
			);
			return new GeneralException(e.getMessage(), e.getErrorObject());
		}

		return processException(e, forOpenID, clientInfo, tenantCtx);
	}


	/**
	 * Processes a generic authorisation request exception. Validates the
	 * redirect URI and response mode and wraps the exception with known
	 * client, redirect URI and response mode.
	 *
	 * @param e          The generic authorisation request exception.
	 * @param forOpenID  {@code true} for an OpenID authentication request.
	 * @param clientInfo The OpenID Connect client information.
	 * @param tenantCtx  The tenant context.
	 *
	 * @return The validated exception.
	 */
	static GeneralException processException(final GeneralException e,
						 final boolean forOpenID,
						 final OIDCClientInformation clientInfo,
						 final TenantContext tenantCtx) {

		AuthorizationEndpointConfiguration config = AuthorizationEndpointConfiguration.from(tenantCtx);

		URI validatedRedirectURI;
		try {
			// The redirect URI and response mode carried by the error come from the unvalidated
			// request. They must pass the same checks as a good request before the error may be
			// redirected to them.
			validatedRedirectURI = validateRedirectURI(e.getRedirectionURI(), forOpenID, clientInfo, config.alwaysRequireRedirectURI);
			validateResponseMode(e.getResponseMode(), config.responseModes);
		} catch (GeneralException ve) {
			// Invalid redirect_uri or response_mode in auth error
			// Clear the auth error properties
			ProviderLoggers.AUTHZ.info("[OP2111]{} Invalid authorization request: {} : {}",
				() -> LogUtils.log(tenantCtx),
				e::getMessage,
 				ve::getMessage
			);
			// A stripped exception means the error is shown at the provider rather than redirected
			// to a URI that failed validation.
			return new GeneralException(e.getMessage(), e.getErrorObject());
		}

		return new GeneralExceptionWithClientInfo(e.getMessage(), e.getErrorObject(), clientInfo, validatedRedirectURI, e.getResponseMode(), e.getState());
	}


	/**
	 * Processes the specified raw authorisation request URI query string
	 * from a POST request body or the remaining URI fragment from a GET
	 * request query string.
	 *
	 * @param queryString The query string, not {@code null}.
	 * @param tenantCtx   The tenant context.
	 *
	 * @return The validated request and the client information.
	 *
	 * @throws GeneralException       If processing of the authorisation
	 *                                request resulted in a generic
	 *                                {@link GeneralException}.
	 */
	public Pair<AuthorizationRequest, OIDCClientInformation> process(final String queryString,
									 final TenantContext tenantCtx)
		throws GeneralException {

		ProviderLoggers.AUTHZ.debug("[OP2110]{} Received query string: {}",
				() -> LogUtils.log(tenantCtx),
				() -> queryString
		);

		// Parse the query string to detect if OIDC authn
		Map<String, List<String>> queryParams = URLUtils.parseParameters(queryString);

		// The detection decides which parser runs. That in turn sets the forOpenID flag, which
		// makes redirect_uri mandatory when an exception is processed.
		boolean tryOpenID = AuthenticationRequestDetector.isLikelyOpenID(queryParams);

		// Parse the request
		AuthorizationRequest rawRequest;
		try {
			if (tryOpenID) {
				rawRequest = AuthenticationRequest.parse(DUMMY_URI, queryParams);
			} else {
				rawRequest = AuthorizationRequest.parse(DUMMY_URI, queryParams);
			}

		} catch (GeneralException e) {

			// Validate client ID, redirect_uri and response_mode
			throw processException(e, tryOpenID, tenantCtx);
		}

		// Process
		Pair<AuthorizationRequest, OIDCClientInformation> result = process(rawRequest, tenantCtx);

		// Below applies for regular authz requests only, not PAR
		if (! endpoint.equals(EndpointName.PAR) &&
			(! requestValidator.isEmpty()) && requestValidator.get().isEnabled()) {

			// Post-process via SPI
			AuthorizationRequest validated;

			try {
				// Successful validation returns the original or modified request
				validated = requestValidator.get().validateAuthorizationRequest(
					result.getLeft(),
					new ValidatorContext() {
						@Override
						public Issuer getIssuer() {
							return tenantCtx.getIssuer();
						}

						@Override
						public ReadOnlyOIDCProviderMetadata getReadOnlyOIDCProviderMetadata() {
							return opMetadataFactory.compose(tenantCtx);
						}

						@Override
						public OIDCClientInformation getOIDCClientInformation() {
							return result.getRight();
						}

						@Override
						public AuthorizationRequest getRawRequest() {
							return rawRequest;
						}
					}
				);

			} catch (InvalidAuthorizationRequestException e) {

				ProviderLoggers.AUTHZ.info("[OP2114]{} Authorization request validator rejected request with error={}{}: {}",
					LogUtils.log(tenantCtx),
					e.getErrorObject().getCode(),
					e.isRedirectDisabled() ? ", redirect disabled" : "",
					e.getMessage());

				// The validator can forbid redirection, for example when it distrusts the redirect
				// URI. In that case the error keeps no client info and is not redirected.
				if (e.isRedirectDisabled()) {
					throw new GeneralException(e.getMessage(), e.getErrorObject(), e);
				}

				// The redirect target and state come from the already validated request, not from
				// the validator's output.
				throw processException(
					new GeneralException(
						e.getMessage(),
						e.getErrorObject(),
						result.getRight().getID(),
						result.getLeft().getRedirectionURI(),
						result.getLeft().impliedResponseMode(),
						result.getLeft().getState()
					),
					tryOpenID,
					result.getRight(),
					tenantCtx
				);
			}

			return new ImmutablePair<>(validated, result.getRight());
		}

		return result;
	}


	/**
	 * Processes the specified raw authorisation request from a GET request
	 * query string or POST request body.
	 *
	 * @param request   The authorisation request.
	 * @param tenantCtx The tenant context.
	 *
	 * @return The validated request and the client information.
	 *
	 * @throws GeneralException       If processing of the authorisation
	 *                                request resulted in a generic
	 *                                {@link GeneralException}.
	 */
	public Pair<AuthorizationRequest, OIDCClientInformation> process(final AuthorizationRequest request,
									 final TenantContext tenantCtx)
		throws GeneralException {

		AuthorizationEndpointConfiguration config = AuthorizationEndpointConfiguration.from(tenantCtx);

		// Whether a request object is present is passed through to client resolution. Clients
		// resolved via federation may depend on it.
		final ClientContext clientCtx = ClientContext.resolve(
			request.getClientID(),
			request.getRequestObject() != null,
			clientRegistry,
			fedAutoClientRegistry.getFederationClientIndex(),
			tenantCtx);

		final boolean isOpenID = request instanceof AuthenticationRequest;

		JARProcessor jarProcessor = new JARProcessor(
			new RemoteClientResourceRetriever(ClientRegistryConfiguration.from(tenantCtx).resourceRetriever),
			clientRegistry.getRequestJWTClaimsCache(),
			clientRegistry.getRemoteClientJWKSetSource());

		AuthorizationRequest authzRequest = request;

		try {
			// JAR processing must come before every other check. The effective parameters,
			// including redirect_uri, may exist only inside the request object.
			authzRequest = jarProcessor.process(authzRequest, clientCtx, tenantCtx);
		} catch (GeneralException e) {
			throw processException(e, isOpenID, clientCtx.getOIDCClientInformation(), tenantCtx);
		}

		// The redirect URI is validated before any other error can be raised. Every later
		// GeneralExceptionWithClientInfo depends on it being safe to redirect to.
		URI redirectURI = validateRedirectURI(authzRequest.getRedirectionURI(), isOpenID, clientCtx.getOIDCClientInformation(), config.alwaysRequireRedirectURI);
		// The explicit response_mode goes to the switch check, and the implied one goes to the
		// supported-modes check.
		validateResponseModeSwitch(authzRequest.getResponseMode(), config.prohibitSwitchBetweenBasicResponseModes);
		validateResponseMode(authzRequest.impliedResponseMode(), config.responseModes);

		State state = authzRequest.getState();

		OIDCClientMetadata clientMetadata = clientCtx.getOIDCClientInformation().getOIDCMetadata();

		// Validate "PAR required" requirement
		if ((EndpointName.AUTHORIZATION.equals(endpoint)) &&

			// PAR explicitly required by OP?
			(PARConfiguration.from(tenantCtx).require ||

				// or PAR required by client?
				clientMetadata.requiresPushedAuthorizationRequests())
					&&

				// Request not pushed?
				! PARURI.matchesPrefix(request.getRequestURI())) {

			throw new GeneralExceptionWithClientInfo(
				"PAR required",
				OAuth2Error.INVALID_REQUEST.setDescription("Pushed authorization requests (PAR) accepted only"),
				clientCtx.getOIDCClientInformation(),
				redirectURI,
				authzRequest.impliedResponseMode(),
				state);
		}

		ResponseType rt = authzRequest.getResponseType();

		// Warning: openid response_type or scope alone does not indicate an OIDC authn request!
		// May be just an OAuth 2.0 one

		// Validate response type
		if (! config.responseTypes.contains(rt)) {
			throw new GeneralExceptionWithClientInfo(
				"Unsupported response type",
				OAuth2Error.UNSUPPORTED_RESPONSE_TYPE,
				clientCtx.getOIDCClientInformation(),
				redirectURI,
				authzRequest.impliedResponseMode(),
				state);
		}

		// A response type must be supported by the provider and also registered for the client.
		// These two failures report different OAuth error codes.
		if (! CollectionUtils.contains(clientMetadata.getResponseTypes(), rt)) {
			throw new GeneralExceptionWithClientInfo(
				"Response type not authorized",
				OAuth2Error.UNAUTHORIZED_CLIENT,
				clientCtx.getOIDCClientInformation(),
				redirectURI,
				authzRequest.impliedResponseMode(),
				state);
		}

		// Validate the PKCE method
		CodeChallengeMethod pkceMethod = authzRequest.getCodeChallengeMethod();
		if (pkceMethod != null && ! config.allowedPKCE.contains(pkceMethod)) {
			String msg = "Invalid or prohibited PKCE method";
			throw new GeneralExceptionWithClientInfo(
				msg,
				OAuth2Error.INVALID_REQUEST.setDescription(msg),
				clientCtx.getOIDCClientInformation(),
				redirectURI,
				authzRequest.impliedResponseMode(),
				state);
		}

		// When a set of required PKCE methods is configured, every request must use one of them. A
		// missing code_challenge_method then counts as a failure.
		if (! config.requiredPKCE.isEmpty() &&
			(pkceMethod == null || ! config.requiredPKCE.contains(pkceMethod))) {

			String msg = "Required PKCE method(s): " + config.requiredPKCE;
			throw new GeneralExceptionWithClientInfo(
				msg,
				OAuth2Error.INVALID_REQUEST.setDescription(msg),
				clientCtx.getOIDCClientInformation(),
				redirectURI,
				authzRequest.impliedResponseMode(),
				state);
		}

		CodeChallengeMethod registeredPKCEMethod = PKCEUtils.getCodeChallengeMethod(clientMetadata);
		// A method registered for the client must be matched exactly. With no method in the
		// request, pkceMethod is null and the request fails.
		if (registeredPKCEMethod != null &&
			(! registeredPKCEMethod.equals(pkceMethod))) {

			String msg = "Required PKCE method: " + registeredPKCEMethod;
			throw new GeneralExceptionWithClientInfo(
				msg,
				OAuth2Error.INVALID_REQUEST.setDescription(msg),
				clientCtx.getOIDCClientInformation(),
				redirectURI,
				authzRequest.impliedResponseMode(),
				state);
		}

		// Signed auth response?
		if (config.alwaysRequireSignedResponse &&
			! JARMUtils.RESPONSE_MODES.contains(authzRequest.impliedResponseMode()) &&
			! authzRequest.getResponseType().contains(OIDCResponseTypeValue.ID_TOKEN)) {

			String msg = "Signed response required: response_mode=jwt (JARM) or response_type including id_token";
			throw new GeneralExceptionWithClientInfo(
				msg,
				OAuth2Error.INVALID_REQUEST.setDescription(msg),
				clientCtx.getOIDCClientInformation(),
				redirectURI,
				authzRequest.impliedResponseMode(),
				state);
		}

		// RAR support
		if (CollectionUtils.isNotEmpty(authzRequest.getAuthorizationDetails()) &&
			CollectionUtils.isNotEmpty(RARConfiguration.from(tenantCtx).supportedTypes)) {

			for (AuthorizationDetail rarDetail: authzRequest.getAuthorizationDetails()) {

				if (! RARConfiguration.from(tenantCtx).supportedTypes.contains(rarDetail.getType())) {

					String msg = "Unsupported authorization_details type";
					throw new GeneralExceptionWithClientInfo(
						msg,
						OAuth2Error.INVALID_AUTHORIZATION_DETAILS.setDescription(msg),
						clientCtx.getOIDCClientInformation(),
						redirectURI,
						authzRequest.impliedResponseMode(),
						state);
				}
			}
		}

		// Sanitising happens after validation but before scope filtering. Filtering therefore sees
		// the adjusted scope.
		authzRequest = ConsentAllKeywordSupport.sanitize(authzRequest);

		OIDCClientInformation clientInfo = clientCtx.getOIDCClientInformation();

		if (config.limitToRegisteredScope) {

			// Apply scope limiting
			ScopeUtils.filterScope(authzRequest, clientInfo.getMetadata().getScope());

			// Filtering may remove openid from the scope. An OpenID request that loses it is
			// denied instead of continuing as plain OAuth.
			if (isOpenID && ! authzRequest.getScope().contains(OIDCScopeValue.OPENID)) {

				throw new GeneralExceptionWithClientInfo(
					"Client not registered for openid scope",
					OAuth2Error.ACCESS_DENIED,
					clientCtx.getOIDCClientInformation(),
					redirectURI,
					authzRequest.impliedResponseMode(),
					state);
			}
		}

		// Register the federation automatic client if pending
		if (clientCtx.isFederationAutoClient() && clientCtx.getUnregisteredFederationAutoClient() != null) {

			try {
				clientInfo = fedAutoClientRegistry.registerAutomatic(clientCtx.getUnregisteredFederationAutoClient(), tenantCtx);
			} catch (FederationClientAlreadyRegisteredException e) {

				// Already added in parallel
				ProviderLoggers.AUTHZ.debug("[OP2112]{} Federation auto client already registered: {}",
					() -> LogUtils.log(tenantCtx),
					clientCtx::getClientID
				);
			}
		}

		return new ImmutablePair<>(authzRequest, clientInfo);
	}


	/**
	 * Shuts down this initial authorisation request processor.
	 */
	public void shutdown() {

		requestValidator.ifPresent(validator -> {
			try {
				validator.shutdown();
			} catch (Exception e) {
				// Checked exceptions from the validator are wrapped unchecked, so a failure stops
				// shutdown.
				throw new ProviderException(e.getMessage(), e);
			}
		});
	}
}
