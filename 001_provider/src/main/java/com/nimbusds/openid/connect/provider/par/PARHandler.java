package com.nimbusds.openid.connect.provider.par;

import com.nimbusds.oauth2.sdk.AuthorizationRequest;
import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.PushedAuthorizationErrorResponse;
import com.nimbusds.oauth2.sdk.PushedAuthorizationRequest;
import com.nimbusds.oauth2.sdk.PushedAuthorizationResponse;
import com.nimbusds.oauth2.sdk.PushedAuthorizationSuccessResponse;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.ProviderMetadataFactory;
import com.nimbusds.openid.connect.provider.authz.InitialAuthorizationRequestProcessor;
import com.nimbusds.openid.connect.provider.clientauth.ClientAuthenticator;
import com.nimbusds.openid.connect.provider.clientauth.ClientDetails;
import com.nimbusds.openid.connect.provider.clientauth.ClientResolver;
import com.nimbusds.openid.connect.provider.clientauth.RandomClientAuthenticationID;
import com.nimbusds.openid.connect.provider.clientauth.SanitizedInvalidClientException;
import com.nimbusds.openid.connect.provider.common.request.context.RequestContext;
import com.nimbusds.openid.connect.provider.common.request.context.RequestContextResolver;
import com.nimbusds.openid.connect.provider.federation.reg.FederationAutomaticClientRegistry;
import com.nimbusds.openid.connect.provider.reg.ExtendedReadOnlyClientRegistry;
import com.nimbusds.openid.connect.provider.reg.store.RequestJWTClaims;
import com.nimbusds.openid.connect.provider.reg.store.RequestJWTClaimsCache;
import com.nimbusds.openid.connect.provider.spi.ExtendedServiceLoaderUtility;
import com.nimbusds.openid.connect.provider.spi.SPIInitContext;
import com.nimbusds.openid.connect.provider.spi.par.InvalidPushedAuthorizationRequestException;
import com.nimbusds.openid.connect.provider.spi.par.PARValidator;
import com.nimbusds.openid.connect.provider.spi.par.ValidatorContext;
import com.nimbusds.openid.connect.provider.tls.TLSConfiguration;
import com.nimbusds.openid.connect.sdk.AuthenticationRequest;
import com.nimbusds.openid.connect.sdk.op.AuthenticationRequestDetector;
import com.nimbusds.openid.connect.sdk.op.EndpointName;
import com.nimbusds.openid.connect.sdk.op.ReadOnlyOIDCProviderMetadata;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.tenants.manager.TenantResolver;
import com.nimbusds.tenants.manager.TenantUnavailableException;
import com.nimbusds.tenants.manager.utils.LogUtils;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.jcip.annotations.ThreadSafe;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Pushed Authorization Request (PAR) endpoint handler.
 */
@ThreadSafe
public class PARHandler {
	
	
	/**
	 * The request context resolver.
	 */
	private final RequestContextResolver requestContextResolver;
	
	
	/**
	 * The OpenID Provider metadata factory.
	 */
	private final ProviderMetadataFactory opMetadataFactory;
	
	
	/**
	 * The client resolver.
	 */
	private final ClientResolver clientResolver;
	
	
	/**
	 * The TLS configuration.
	 */
	private final TLSConfiguration tlsConfig;
	
	
	/**
	 * The initial authorisation request processor.
	 */
	private final InitialAuthorizationRequestProcessor initialProcessor;
	
	
	/**
	 * The cache for the claims of request JWTs.
	 */
	private final RequestJWTClaimsCache requestJWTClaimsCache;
	
	
	/**
	 * The endpoint meters.
	 */
	private final PAREndpointMeters meters = new PAREndpointMeters();
	
	
	/**
	 * The optional SPI PAR validator.
	 */
	private Optional<PARValidator> parValidator;
	
	
	/**
	 * Creates a new PAR endpoint handler.
	 *
	 * @param tenantResolver         The tenant resolver. Must not be
	 *                               {@code null}.
	 * @param opMetadataFactory      The provider metadata factory. Must
	 *                               not be {@code null}.
	 * @param clientAuthenticator    The client authenticator. Must not be
	 *                               {@code null}.
	 * @param tlsConfig              The TLS configuration. Must not be
	 *                               {@code null}.
	 * @param clientRegistry         The client registry. Must not be
	 *                               {@code null}.
	 * @param fedAutoClientRegistry  The federation automatic client
	 *                               registry. Must not be {@code null}.
	 * @param spiInitCtx             The SPI initialisation context. Must
	 *                               not be {@code null}.
	 */
	public PARHandler(final TenantResolver tenantResolver,
			  final ProviderMetadataFactory opMetadataFactory,
			  final ClientAuthenticator clientAuthenticator,
			  final TLSConfiguration tlsConfig,
			  final ExtendedReadOnlyClientRegistry clientRegistry,
			  final FederationAutomaticClientRegistry fedAutoClientRegistry,
			  final SPIInitContext spiInitCtx) {
		
		requestContextResolver = new RequestContextResolver(tenantResolver);
		
		// The two flags passed to the client resolver are fixed for the PAR endpoint.
		clientResolver = new ClientResolver(
			clientRegistry,
			fedAutoClientRegistry,
			clientAuthenticator,
			true,
			false);
		
		this.opMetadataFactory = opMetadataFactory;
		this.tlsConfig = tlsConfig;
		this.requestJWTClaimsCache = clientRegistry.getRequestJWTClaimsCache();
		
		initialProcessor = new InitialAuthorizationRequestProcessor(
			EndpointName.PAR,
			opMetadataFactory,
			clientRegistry,
			fedAutoClientRegistry,
			spiInitCtx
		);
		
		// At most one enabled PAR validator is loaded; none leaves the Optional empty and skips
		// custom validation.
		parValidator = Optional.ofNullable(
			ExtendedServiceLoaderUtility.loadSingleEnabled(
				PARValidator.class,
				spiInitCtx,
				"OP6604"
			)
		);
	}
	
	
	/**
	 * Returns the TLS configuration.
	 *
	 * @return The TLS configuration.
	 */
	public TLSConfiguration getTLSConfiguration() {
		
		return tlsConfig;
	}
	
	
	/**
	 * Returns the SPI PAR validator.
	 *
	 * @return The PAR validator, empty if not specified.
	 */
	public Optional<PARValidator> getPARValidator() {
		
		return parValidator;
	}
	
	
	/**
	 * Sets the SPI PAR validator.
	 *
	 * @param parValidator The SPI PAR validator, optionally.
	 */
	public void setPARValidator(final Optional<PARValidator> parValidator) {
		
		this.parValidator = parValidator;
	}
	
	
	/**
	 * Returns the PAR endpoint meters.
	 *
	 * @return The meters.
	 */
	public PAREndpointMeters getMeters() {
		
		return meters;
	}
	
	
	/**
	 * Processes a PAR HTTP request.
	 *
	 * @param httpRequest The PAR HTTP request. Must not be {@code null}.
	 *
	 * @return The PAR HTTP response.
	 */
	public HTTPResponse process(final HTTPRequest httpRequest) {
		
		RequestContext requestCtx;
		
		try {
			// Tenant resolution comes first because every later log line and HMAC depends on the
			// request context.
			requestCtx = requestContextResolver.resolve(httpRequest);
			
		} catch (TenantUnavailableException e) {
		
			ProviderLoggers.PAR.error("[OP6600] Invalid PAR request: {}", e.getMessage());
			meters.invalidRequests.mark();
			// A tenant failure is counted as an invalid request, not a server error, and returns
			// the exception's own HTTP response.
			return e.toHTTPResponse();
		}
		
		PushedAuthorizationRequest parRequest;
		
		try {
			parRequest = PushedAuthorizationRequest.parse(httpRequest);
		} catch (ParseException e) {
			meters.invalidRequests.mark();
			ProviderLoggers.PAR.info("[OP6601]{} Invalid PAR request: {}", LogUtils.log(requestCtx), e.getMessage());
			return new PushedAuthorizationErrorResponse(OAuth2Error.INVALID_REQUEST.appendDescription(": " + e.getMessage())).toHTTPResponse();
		}
		
		PushedAuthorizationResponse parResponse;
		
		try {
			parResponse = process(parRequest, requestCtx);
		} catch (Exception e) {
			meters.serverErrors.mark();
			ProviderLoggers.PAR.error("[OP6602]{} PAR error: {}", LogUtils.log(requestCtx), e.getMessage(), e);
			return new PushedAuthorizationErrorResponse(OAuth2Error.SERVER_ERROR).toHTTPResponse();
		}
		
		if (parResponse.indicatesSuccess()) {
			meters.successfulRequests.mark();
		} else {
			ErrorObject errorObject = parResponse.toErrorResponse().getErrorObject();
			// Only invalid_client errors are counted separately; every other error response,
			// including server_error from re-parsing, is counted as an invalid request.
			if (OAuth2Error.INVALID_CLIENT.equals(errorObject)) {
				meters.invalidClientErrors.mark();
			} else {
				meters.invalidRequests.mark();
			}
		}
		
		return parResponse.toHTTPResponse();
	}
	
	
	/**
	 * Processes a PAR request.
	 *
	 * @param request    The PAR request. Must not be {@code null}.
	 * @param requestCtx The request context. Must not be {@code null}.
	 *
	 * @return The PAR success or error response.
	 */
	public PushedAuthorizationResponse process(final PushedAuthorizationRequest request,
					           final RequestContext requestCtx) {
		
		// Authenticate client
		ClientDetails clientDetails;
		try {
			clientDetails = clientResolver.resolve(
				new PAREndpointClientIDResolver(request),
				request.getClientAuthentication(),
				new RandomClientAuthenticationID(),
				requestCtx,
				ProviderLoggers.PAR
			);
		} catch (SanitizedInvalidClientException e) {
			// The sanitized error object is returned as is, so the client never learns why
			// authentication failed.
			return new PushedAuthorizationErrorResponse(e.getErrorObject());
		}
		// A resolved client always carries its registered information; the code below relies on
		// this.
		assert clientDetails.getInfo() != null;
		
		// Parse and validate the initial PAR request
		AuthorizationRequest rawAuthzRequest = removeClientAuthenticationParameters(request.getAuthorizationRequest());
		
		// The client_id in the pushed parameters must match the authenticated client, so one
		// client cannot push a request for another.
		if (! rawAuthzRequest.getClientID().equals(clientDetails.getInfo().getID())) {
			return new PushedAuthorizationErrorResponse(OAuth2Error.INVALID_REQUEST.appendDescription(": Client ID mismatch"));
		}
		
		// A request that looks like OpenID is re-parsed as an authentication request so that later
		// processing sees the OpenID parameters. Failure is treated as a server error because the
		// parameters already parsed once.
		if (AuthenticationRequestDetector.isLikelyOpenID(rawAuthzRequest)) {
			try {
				rawAuthzRequest = AuthenticationRequest.parse(rawAuthzRequest.toParameters());
			} catch (ParseException e) {
				ProviderLoggers.PAR.error("[OP6606]{} PAR request re-parsing as OpenID request failed: {}", LogUtils.log(requestCtx), e.getMessage());
				return new PushedAuthorizationErrorResponse(OAuth2Error.SERVER_ERROR);
			}
		}
		
		Pair<AuthorizationRequest, OIDCClientInformation> authzRequest;
		
		try {
			authzRequest = initialProcessor.process(rawAuthzRequest, requestCtx);
		} catch (GeneralException e) {
			
			ErrorObject errorObject = e.getErrorObject();
			
			if (errorObject == null) {
				// When the exception carries no error object, the exception message becomes the
				// invalid_request description.
				errorObject = OAuth2Error.INVALID_REQUEST.setDescription(e.getMessage());
			}
			
			return new PushedAuthorizationErrorResponse(errorObject);
		}
		
		// Run SPI-provided custom PAR request validation, if enabled
		if (parValidator.isPresent() && parValidator.get().isEnabled()) {
			
			// The raw request is copied into a final variable so the anonymous validator context
			// can capture it; rawAuthzRequest is reassigned above.
			final AuthorizationRequest finalRawAuthzRequest = rawAuthzRequest;
			
			try {
				AuthorizationRequest validated = parValidator.get().validatePushedAuthorizationRequest(authzRequest.getLeft(), new ValidatorContext() {
					
					@Override
					public Issuer getIssuer() {
						return requestCtx.getIssuer();
					}
					
					
					@Override
					public ReadOnlyOIDCProviderMetadata getReadOnlyOIDCProviderMetadata() {
						// The provider metadata is composed on each call, not when the context is
						// created.
						return opMetadataFactory.compose(requestCtx);
					}
					
					
					@Override
					public OIDCClientInformation getOIDCClientInformation() {
						return clientDetails.getInfo();
					}
					
					
					@Override
					public @Nullable OIDCClientInformation getOIDCClientInformation(final ClientID clientID) {
						return clientResolver.getClientRegistry().getClient(clientID, requestCtx);
					}
					
					
					@Override
					public AuthorizationRequest getRawRequest() {
						return finalRawAuthzRequest;
					}
				});
				
				// The validator may return a changed request; its result replaces the processed
				// request while the resolved client information is kept.
				authzRequest = new ImmutablePair<>(validated, authzRequest.getRight());
			} catch (InvalidPushedAuthorizationRequestException e) {
				ProviderLoggers.PAR.info("[OP6605]{} PAR validator rejected request: {}", LogUtils.log(requestCtx), e.getMessage());
				return new PushedAuthorizationErrorResponse(e.getErrorObject());
			}
		}
		
		// Generate request_uri
		URI basePARURI = PARURI.generate();
		
		// Append HMAC
		URI hmacPARURI = PARURI.appendHMAC(basePARURI, requestCtx);
		
		// Cache the claims of the parsed and validated PAR request
		int parLifetimeSeconds = PARConfiguration.from(requestCtx).lifetime;
		
		// The claims are cached under the base URI without the HMAC and expire after the same
		// lifetime reported to the client in expires_in.
		requestJWTClaimsCache.cacheRequestJWTClaims(
			basePARURI,
			new RequestJWTClaims(
				clientDetails.getInfo().getID(),
				authzRequest.getLeft().toJWTClaimsSet(),
				null,
				requestCtx.getIssuer(),
				requestCtx.getTenantID()
			),
			parLifetimeSeconds
		);
		
		// The client receives the URI with the HMAC; the HMAC is stripped again before the cache
		// lookup.
		return new PushedAuthorizationSuccessResponse(hmacPARURI, parLifetimeSeconds);
	}
	
	
	/**
	 * Removes client authentication parameters.
	 */
	static AuthorizationRequest removeClientAuthenticationParameters(final AuthorizationRequest authorizationRequest) {
		
		// The request is rebuilt from its parameters without the client credentials, so secrets
		// and assertions are never cached or passed on.
		Map<String, List<String>> params = authorizationRequest.toParameters();
		
		// Note that client_id is left in place
		
		params.remove("client_secret");
		params.remove("client_assertion_type");
		params.remove("client_assertion");
		
		try {
			// Only credential parameters were removed from a request that already parsed, so
			// parsing again is not expected to fail.
			return AuthorizationRequest.parse(params);
		} catch (ParseException e) {
			// Shouldn't happen
			throw new ProviderException(e.getMessage(), e);
		}
	}
	
	
	/**
	 * Shuts down the PAR handler.
	 */
	public void shutdown()
		 {
		// A failure while shutting down the validator is rethrown as an unchecked
		// ProviderException.
		parValidator.ifPresent(parValidator ->  {
			try {
				parValidator.shutdown();
			} catch (Exception e) {
				throw new ProviderException(e.getMessage(), e);
			}
		});
	}
}
