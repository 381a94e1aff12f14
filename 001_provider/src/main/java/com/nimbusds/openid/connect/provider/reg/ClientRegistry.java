/*
 * Handles OpenID Connect dynamic client registration per tenant: it creates, reads, updates and
 * deletes clients, and also offers internal and test entry points. The request-level methods first
 * resolve the caller's authorization through AuthorizationResolver. Metadata then passes through
 * defaults, the resolved authorization, ClientMetadataValidator and a chain of
 * FinalMetadataValidator plugins. Credentials come from ClientCredentialsFactory, and results are
 * persisted in an Infinispan-backed ClientStore. Request failures become
 * ClientRegistrationErrorResponse values rather than exceptions: denials give a bearer token
 * error, invalid input gives the exception's error object, and anything else gives server_error.
 * The constructor initialises the store, shutdown() closes it, and the meters count successful
 * registrations, reads, updates and deletions.
 */
package com.nimbusds.openid.connect.provider.reg;

import com.nimbusds.authzstore.AuthorizationStore;
import com.nimbusds.common.log.LogSanitizer;
import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.ProtectedResourceRequest;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.client.ClientDeleteRequest;
import com.nimbusds.oauth2.sdk.client.ClientReadRequest;
import com.nimbusds.oauth2.sdk.client.ClientRegistrationErrorResponse;
import com.nimbusds.oauth2.sdk.client.ClientRegistrationResponse;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.oauth2.sdk.token.BearerTokenError;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.ProviderMetadataFactory;
import com.nimbusds.openid.connect.provider.common.request.context.RequestContext;
import com.nimbusds.openid.connect.provider.endpoints.RegistrationEndpointResolver;
import com.nimbusds.openid.connect.provider.reg.access.Authorization;
import com.nimbusds.openid.connect.provider.reg.access.AuthorizationResolver;
import com.nimbusds.openid.connect.provider.reg.access.RequestDeniedException;
import com.nimbusds.openid.connect.provider.reg.resources.jwks.DefaultRemoteClientJWKSetSource;
import com.nimbusds.openid.connect.provider.reg.resources.jwks.RemoteClientJWKSetSource;
import com.nimbusds.openid.connect.provider.reg.spi.AdditionalClientMetadataChecks;
import com.nimbusds.openid.connect.provider.reg.store.ClientStore;
import com.nimbusds.openid.connect.provider.reg.store.InfinispanStore;
import com.nimbusds.openid.connect.provider.reg.store.RequestJWTClaimsCache;
import com.nimbusds.openid.connect.provider.reg.util.ClientRegistrationURI;
import com.nimbusds.openid.connect.provider.reg.validation.ClientMetadataValidator;
import com.nimbusds.openid.connect.provider.reg.validation.ValidatedClientMetadata;
import com.nimbusds.openid.connect.provider.spi.ExtendedServiceLoaderUtility;
import com.nimbusds.openid.connect.provider.spi.InitContext;
import com.nimbusds.openid.connect.provider.spi.reg.AuthorizationCredentialType;
import com.nimbusds.openid.connect.provider.spi.reg.FinalMetadataValidator;
import com.nimbusds.openid.connect.provider.spi.reg.InvalidRegistrationException;
import com.nimbusds.openid.connect.provider.spi.reg.ValidatorContext;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformationResponse;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientRegistrationRequest;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientUpdateRequest;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.utils.LogUtils;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import net.jcip.annotations.ThreadSafe;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.infinispan.manager.EmbeddedCacheManager;

/**
 * Client registry.
 *
 * <p>For storing and retrieving client registrations. Implements the
 * {@link PublicClientManagement} API.
 *
 * <p>Delegates client registration storage and retrieval to
 * {@link ClientStore}, backed by an Infinispan embedded cache
 * ({@link InfinispanStore}).
 */
@ThreadSafe
public class ClientRegistry implements PublicClientManagement, InternalClientRegistration, InternalClientDeletion, TestableClientRegistry {
	
	
	/**
	 * The registration endpoint resolver.
	 */
	private final RegistrationEndpointResolver regEndpointResolver;
	
	
	/**
	 * The OpenID Connect provider metadata factory.
	 */
	private final ProviderMetadataFactory opMetadataFactory;
	
	
	/**
	 * The authorisation store.
	 */
	private final AuthorizationStore authzStore;
	
	
	/**
	 * The registration access resolver.
	 */
	private final AuthorizationResolver authzResolver;
	
	
	/**
	 * The registration credentials factory.
	 */
	private final ClientCredentialsFactory credentialsFactory;
	
	
	/**
	 * The remote client JWK set source.
	 */
	private final RemoteClientJWKSetSource remoteClientJWKSetSource;
	
	
	/**
	 * The client registration store.
	 */
	private final ClientStore regStore;
	
	
	/**
	 * If {@code true} {@code private_key_jwt} clients are enabled to
	 * use X.509 certificates with {@code x5c} header parameter.
	 */
	private final boolean privateKeyJWTWithX5C;
	
	
	/**
	 * The SPI metadata validators.
	 */
	private final Set<FinalMetadataValidator> finalMetadataValidators;
	
	
	/**
	 * Metrics.
	 */
	private final ClientRegistryEventMeters meters = new ClientRegistryEventMeters();
	
	
	/**
	 * Creates a new client registry
	 *
	 * @param regEndpointResolver The registration endpoint URI resolver.
	 *                            Must not be {@code null}.
	 * @param opMetadataFactory   The OpenID Provider metadata factory.
	 *                            Must not be {@code null}.
	 * @param authzStore          The authorisation store. Must not be
	 *                            {@code null}.
	 * @param cacheManager        The Infinispan embedded cache manager.
	 *                            Must not be {@code null}.
	 * @param privateKeyJWTWithX5C If {@code true} enables
	 *                             {@code private_key_jwt} clients to
	 *                             use X.509 certificates with
	 *                             {@code x5c} header parameter.
	 * @param spiInitCtx          The SPI initialisation context,
	 *                            {@code null} if not specified.
	 */
	public ClientRegistry(final RegistrationEndpointResolver regEndpointResolver,
			      final ProviderMetadataFactory opMetadataFactory,
			      final AuthorizationStore authzStore,
			      final EmbeddedCacheManager cacheManager,
			      final boolean privateKeyJWTWithX5C,
			      @Nullable final InitContext spiInitCtx) {
		
		// These asserts only run when the JVM has assertions enabled; otherwise a null argument is
		// stored without complaint and fails later on first use.
		assert regEndpointResolver != null;
		this.regEndpointResolver = regEndpointResolver;
		
		assert opMetadataFactory != null;
		this.opMetadataFactory  = opMetadataFactory;
		
		assert authzStore != null;
		this.authzStore = authzStore;
		
		// The registration access scope resolver
		authzResolver = new AuthorizationResolver(authzStore, cacheManager);
		
		// The registration credentials factory
		credentialsFactory = new ClientCredentialsFactory(regEndpointResolver);
		
		// The store shares the cache manager with the authorization resolver and receives the
		// credentials factory. It must exist before the JWK set source below, which wraps it.
		regStore = new InfinispanStore(credentialsFactory, cacheManager);
		
		// The client JWK set source
		remoteClientJWKSetSource = new DefaultRemoteClientJWKSetSource(regStore);
		
		this.privateKeyJWTWithX5C = privateKeyJWTWithX5C;
		
		// Loads FinalMetadataValidator plugins through the service loader, with an
		// AdditionalClientMetadataChecks instance passed in alongside them. The set is fixed here
		// for the registry's lifetime. The store's init() runs only after every field is assigned.
		this.finalMetadataValidators = ExtendedServiceLoaderUtility.loadMultiple(
			FinalMetadataValidator.class,
			new AdditionalClientMetadataChecks(),
			spiInitCtx,
			"OP5177");
		
		// Initialise
		regStore.init();
	}
	
	
	/**
	 * Runs the plugin chain: each enabled validator receives the previous validator's output, so
	 * later validators see earlier changes. Disabled validators are skipped, and with none enabled
	 * the initial copy is returned. The first InvalidRegistrationException aborts the chain and
	 * reaches the caller. The order follows the iteration order of the loaded set.
	 */
	private OIDCClientMetadata callValidatorSPI(final OIDCClientMetadata provisionedMetadata,
						    final OIDCClientMetadata receivedMetadata,
						    final AuthorizationCredentialType credentialType,
						    final TenantContext tenantCtx)
		throws InvalidRegistrationException {
		
		OIDCClientMetadata out = new OIDCClientMetadata(provisionedMetadata);
		for (FinalMetadataValidator validator: finalMetadataValidators) {
			if (! validator.isEnabled()) {
				continue;
			}
			// The context captures this call's arguments. getIssuer() asks the tenant context each
			// time it is invoked instead of caching the issuer.
			out = validator.validate(out, new ValidatorContext() {
				@Override
				public AuthorizationCredentialType getAuthorizationCredentialType() {
					return credentialType;
				}
				@Override
				public OIDCClientMetadata getReceivedMetadata() {
					return receivedMetadata;
				}
				@Override
				public Issuer getIssuer()  {
					return tenantCtx.getIssuer();
				}
			});
		}
		return out;
	}
	
	
	/**
	 * Returns the resolver held by the credentials factory rather than the regEndpointResolver
	 * field.
	 */
	public RegistrationEndpointResolver getRegistrationEndpointResolver() {
		return credentialsFactory.getRegistrationEndpointResolver();
	}
	
	
	@Override
	public RemoteClientJWKSetSource getRemoteClientJWKSetSource() {
		return remoteClientJWKSetSource;
	}
	
	
	@Override
	public RequestJWTClaimsCache getRequestJWTClaimsCache() {
		// The client store is the same object that serves as the request JWT claims cache.
		return regStore;
	}
	
	
	/**
	 * Works in two guarded phases: authorization resolution, then registration through the
	 * internal overload. A dry run is only logged here; the flag is passed down. The true flag on
	 * the final response marks it as a new registration, whereas read and update pass false.
	 */
	@Override
	public ClientRegistrationResponse registerClient(final OIDCClientRegistrationRequest request,
							 final boolean dryRun,
							 final RequestContext requestCtx) {
		
		if (dryRun) {
			ProviderLoggers.REGISTRATION.info("[OP5158]{} Dry-run new client registration request", LogUtils.log(requestCtx));
		}
		
		Authorization regAuthz;
		
		try {
			ClientRegistryConfiguration config = ClientRegistryConfiguration.from(requestCtx);
			// An initial access token is accepted for either of two audiences: the tenant issuer,
			// or the registration endpoint URI resolved for that issuer. Open registration, the
			// master token hash and the audience requirement all come from the per-request
			// configuration. The client certificate confirmation is also passed in.
			regAuthz = authzResolver.resolve(
				request.getAccessToken(),
				requestCtx.getClientX509CertificateConfirmation(),
				config.allowOpenRegistration,
				config.apiAccessTokenSHA256,
				config.requireInitialAccessTokenAudience,
				Arrays.asList(new Audience(requestCtx.getIssuer()), new Audience(regEndpointResolver.resolveRegistrationEndpointURI(requestCtx.getIssuer()))),
				requestCtx);
			
		} catch (RequestDeniedException e) {
			// A denial is logged at info and answered with the exception's bearer token error. Any
			// other failure is logged at error with its stack trace, and the caller sees only
			// server_error.
			ProviderLoggers.REGISTRATION.info("[OP5150]{} New client registration denied: {}", LogUtils.log(requestCtx), e);
			return new ClientRegistrationErrorResponse(e.getBearerTokenError());
		} catch (Exception e) {
			ProviderLoggers.REGISTRATION.error("[OP5151]{} {}", LogUtils.log(requestCtx), e.getMessage(), e);
			return new ClientRegistrationErrorResponse(OAuth2Error.SERVER_ERROR);
		}
		
		// The suppliers are evaluated only if trace logging is enabled, so the metadata is not
		// formatted otherwise.
		ProviderLoggers.REGISTRATION.trace("[OP5180]{} Received client registration request with metadata: {}", () -> LogUtils.log(requestCtx), request::getOIDCClientMetadata);
		
		OIDCClientInformation clientInfo;
		
		try {
			// Invalid metadata surfaces here as InvalidRegistrationException and becomes an error
			// response carrying its ErrorObject. Collision failures and other exceptions become
			// server_error.
			clientInfo = registerClient(request.getOIDCClientMetadata(), regAuthz, dryRun, requestCtx);
			
		} catch (InvalidRegistrationException e) {
			ProviderLoggers.REGISTRATION.info("[OP5152]{} Invalid new client registration request: {}", LogUtils.log(requestCtx), e.getMessage());
			return new ClientRegistrationErrorResponse(e.getErrorObject());
		} catch (Exception e) {
			ProviderLoggers.REGISTRATION.error("[OP5160]{} {}", LogUtils.log(requestCtx), e.getMessage(), e);
			return new ClientRegistrationErrorResponse(OAuth2Error.SERVER_ERROR);
		}
		
		// The client_id is sanitized before logging because it can come from a preferred ID taken
		// from the submitted metadata.
		ProviderLoggers.REGISTRATION.info("[OP5181]{} Registered client: client_id={} token_endpoint_auth_method={} grant_types={} redirect_uris={}", () -> LogUtils.log(requestCtx),
			() -> LogSanitizer.sanitize(clientInfo.getID()),
			clientInfo.getMetadata()::getTokenEndpointAuthMethod,
			clientInfo.getMetadata()::getGrantTypes,
			clientInfo.getMetadata()::getRedirectionURIStrings);
		
		ProviderLoggers.REGISTRATION.trace("[OP5181]{} Registered client: {}", () -> LogUtils.log(requestCtx), clientInfo::getOIDCMetadata);
		
		return new OIDCClientInformationResponse(clientInfo, true);
	}
	
	
	@Override
	public OIDCClientInformation registerClientForTest(final OIDCClientMetadata clientMetadata,
							   final TenantContext tenantCtx)
		throws InvalidRegistrationException {
		
		// Test registrations skip token resolution: they get Authorization.FULL and are never dry
		// runs.
		return registerClient(clientMetadata, Authorization.FULL, false, tenantCtx);
	}
	
	
	/**
	 * applyDefaults() changes the caller's metadata object in place, and that defaulted object is
	 * what the plugins later see as the received metadata. Validation and the plugin chain run
	 * once before the loop; only credential provisioning and the store attempt repeat. Example: a
	 * generated ID that collides twice and succeeds on the third attempt returns normally, while a
	 * third collision throws ProviderException.
	 */
	@Override
	public OIDCClientInformation registerClient(final OIDCClientMetadata clientMetadata,
	                                            final Authorization regAuthz,
	                                            final boolean dryRun,
	                                            final TenantContext tenantCtx)
		throws InvalidRegistrationException {
		
		// Apply defaults
		clientMetadata.applyDefaults();
		
		// Conform metadata to scope
		OIDCClientMetadata authorizedMetadata = regAuthz.apply(clientMetadata);
		
		// Check if we received a preferred client ID (soft client ID)
		ClientID preferredID = PreferredClientID.parseFrom(authorizedMetadata);
		
		// The preferred secret, like the preferred ID, is read from the metadata after the
		// authorization is applied, so only values the authorization let through are honoured.
		PreferredClientSecret preferredSecret = PreferredClientSecret.parseFrom(authorizedMetadata);
		
		// Validate metadata
		ValidatedClientMetadata validatedData = ClientMetadataValidator.validateAndConform(
			opMetadataFactory.compose(tenantCtx),
			ClientRegistryConfiguration.from(tenantCtx),
			authorizedMetadata,
			privateKeyJWTWithX5C);
		
		// Apply the final validations in the SPI chain
		OIDCClientMetadata validatedMetadata = callValidatorSPI(
			validatedData.getMetadata(),
			clientMetadata,
			regAuthz.getCredentialType(),
			tenantCtx);
		
		// The post-increment check allows exactly three passes: the counter is tested at 0, 1 and
		// 2, and the loop exits when it reads 3.
		int idCollisionRetries = 0;
		
		while (idCollisionRetries++ < 3) {
			
			// New credentials are requested on each pass so that a colliding generated ID can be
			// replaced. The validated metadata and the authorization stay the same across passes.
			ClientCredentials credentials =
				credentialsFactory.provisionForNewClient(
					tenantCtx.getIssuer(),
					validatedMetadata,
					regAuthz,
					preferredID,
					preferredSecret,
					ClientRegistryConfiguration.from(tenantCtx));
			
			OIDCClientInformation clientInfo = new OIDCClientInformation(
				credentials.getID(),
				credentials.getIDIssueDate(),
				validatedMetadata,
				credentials.getSecret(),
				credentials.getRegistrationURI(),
				credentials.getRegistrationToken());
			
			// A dry run returns only when the ID is free in the store. If the ID is taken, the real
			// add below is skipped and the collision is handled as for a failed add.
			if (dryRun) {
				// Check if already in store
				if (regStore.get(clientInfo.getID(), tenantCtx) == null) {
					// Successful dry run
					return clientInfo;
				}
			}
			
			// Store and return client information
			if (! dryRun && regStore.add(clientInfo, validatedData.getJWKSet(), tenantCtx)) {
				// Newly registered client stored successfully
				meters.newRegistrations.mark();
				return clientInfo;
			}
			
			// This point is reached only when the ID was already taken, either because the dry-run
			// lookup found it or because add() returned false. A preferred ID is not retried; the
			// first collision throws. A dry run with a taken generated ID loops like a failed add.
			if (preferredID != null) {
				String msg = "Client registration failed: The preferred client_id is already in use: " + preferredID;
				ProviderLoggers.REGISTRATION.error("[OP5156]{} {}", LogUtils.log(tenantCtx), msg);
				throw new PreferredClientIDInUseException(preferredID);
			}
		}
		
		// Reached only after three collisions with no preferred ID. The request-level caller turns
		// this exception into server_error.
		String msg = "Couldn't register client: Too many generated client_id collisions (3 retries)";
		ProviderLoggers.REGISTRATION.error("[OP5154]{} {}", LogUtils.log(tenantCtx), msg);
		throw new ProviderException(msg);
	}
	
	
	@Override
	@Nullable
	public OIDCClientInformation getClient(final ClientID clientID, final TenantContext tenantCtx) {
		// Returns null when the tenant has no client with this ID, as the annotation allows.
		return regStore.get(clientID, tenantCtx);
	}
	
	
	@Override
	public void getClients(final TenantContext tenantCtx, final ClientInformationAppender appender) {
		// Streams every registration of the tenant into the appender instead of returning a
		// collection.
		regStore.getAll(tenantCtx, appender);
	}
	
	
	// Requires the master API access token
	public void getClients(@Nullable final AccessToken accessToken,
			       final TenantContext tenantCtx,
			       final ClientInformationAppender appender)
		throws RequestDeniedException {
		
		// If the token does not match the configured master token hash, ensureMasterAccessToken
		// throws RequestDeniedException and no client is listed.
		ClientRegistryConfiguration config = ClientRegistryConfiguration.from(tenantCtx);
		authzResolver.ensureMasterAccessToken(config.apiAccessTokenSHA256, accessToken);
		
		getClients(tenantCtx, appender);
	}
	    
	
	/**
	 * Shared first step of read, update and delete. It takes the client ID from the request URI,
	 * loads the registration, checks that the stored ID matches, and resolves the caller's
	 * authorization against that client. The client and the authorization are returned together.
	 */
	private Pair<OIDCClientInformation, Authorization> retrieveClientInformationAndEnsureAuthorization(final ProtectedResourceRequest request,
	                                                                                                   final TenantContext tenantCtx)
		throws InvalidRegistrationException, RequestDeniedException {
		
		// Extract the client ID from the request path
		ClientID clientID = ClientRegistrationURI.parseClientID(credentialsFactory.getRegistrationEndpointResolver(), request.getEndpointURI());
		
		// A URI that does not yield a client ID under the registration endpoint gets a 404
		// invalid_uri.
		if (clientID == null) {
			ErrorObject error = new ErrorObject("invalid_uri", "Invalid client registration URL", HTTPResponse.SC_NOT_FOUND);
			throw new InvalidRegistrationException(error);
		}
		
		ProviderLoggers.REGISTRATION.debug("[OP5157]{} Retrieving information for client_id={}",
			() -> LogUtils.log(tenantCtx), () -> LogSanitizer.sanitize(clientID));
		
		OIDCClientInformation clientInfo = getClient(clientID, tenantCtx);
		
		// For an unknown client the answer depends on the token. With no token the result is
		// missing token; with the master token it is a 404 invalid_client_id; with any other token
		// it is invalid token. Only a master-token caller is told that the ID itself is unknown.
		if (clientInfo == null) {
			if (request.getAccessToken() == null) {
				
				throw new RequestDeniedException(BearerTokenError.MISSING_TOKEN, "Missing token, invalid client ID " + clientID);
			}
			
			ClientRegistryConfiguration config = ClientRegistryConfiguration.from(tenantCtx);
			if (AuthorizationResolver.matchesMasterAccessToken(config.apiAccessTokenSHA256, request.getAccessToken())) {
				throw new InvalidRegistrationException(new ErrorObject("invalid_client_id", "Invalid client ID", HTTPResponse.SC_NOT_FOUND));
				
			} else {
				throw new RequestDeniedException(BearerTokenError.INVALID_TOKEN, "Invalid token, invalid client ID" + clientID);
			}
		}
		
		// Guards the lookup result. A mismatch raises ProviderException, which each caller turns
		// into server_error.
		if (! clientInfo.getID().equals(clientID)) {
			// Should never happen
			String msg = "Client ID mismatch: Supplied: " + clientID + " Stored: " + clientInfo.getID();
			ProviderLoggers.REGISTRATION.error("[OP5159]{} {}", LogUtils.log(tenantCtx), msg);
			throw new ProviderException(msg);
		}
		
		// Resolve the registration access
		ClientRegistryConfiguration config = ClientRegistryConfiguration.from(tenantCtx);
		// Authorization is resolved only after the client is found, because it is checked against
		// that specific client's information.
		Authorization regAuthz = authzResolver.resolve(request, clientInfo, config.apiAccessTokenSHA256);
		
		return new ImmutablePair<>(clientInfo, regAuthz);
	}
	
	
	/**
	 * On a read, an expired client secret is replaced and persisted before the response is built.
	 * The reads meter counts only successful reads.
	 */
	@Override
	public ClientRegistrationResponse readClient(final ClientReadRequest request,
						     final TenantContext tenantCtx) {
		
		OIDCClientInformation clientInfo;
		
		try {
			clientInfo = retrieveClientInformationAndEnsureAuthorization(request, tenantCtx).getLeft();
			
			Secret clientSecret = clientInfo.getSecret();
			// Clients without a secret skip this check, and unexpired secrets are returned
			// unchanged.
			if (clientSecret != null && clientSecret.expired()) {
				// Refresh secret on client info read
				clientInfo = refreshClientSecret(clientInfo, tenantCtx);
			}
		} catch (InvalidRegistrationException e) {
			ProviderLoggers.REGISTRATION.info("[OP5170]{} Invalid client read request: {}", LogUtils.log(tenantCtx), e.getMessage());
			return new ClientRegistrationErrorResponse(e.getErrorObject());
		} catch (RequestDeniedException e) {
			ProviderLoggers.REGISTRATION.info("[OP5168]{} Client read denied: {}", LogUtils.log(tenantCtx), e);
			return new ClientRegistrationErrorResponse(e.getBearerTokenError());
		} catch (Exception e) {
			ProviderLoggers.REGISTRATION.error("[OP5171]{} {}", LogUtils.log(tenantCtx), e.getMessage(), e);
			return new ClientRegistrationErrorResponse(OAuth2Error.SERVER_ERROR);
		}

		meters.reads.mark();
		
		final OIDCClientInformation readClientInfo = clientInfo;
		ProviderLoggers.REGISTRATION.info("[OP5185]{} Read client {}", () -> LogUtils.log(tenantCtx), readClientInfo::getID);
		return new OIDCClientInformationResponse(clientInfo, false);
	}
	
	
	/**
	 * Builds a new client information object that copies every field except the secret. Only the
	 * secret is written to the store. If the store no longer holds the entry, ProviderException is
	 * thrown, and readClient turns it into server_error.
	 */
	private OIDCClientInformation refreshClientSecret(final OIDCClientInformation clientInfo,
							  final TenantContext tenantCtx) {
		
		// Refresh secret on client info read
		Secret clientSecret = credentialsFactory.refreshClientSecret(clientInfo, ClientRegistryConfiguration.from(tenantCtx));
		
		// Update clientInfo object with new (refreshed) secret
		OIDCClientInformation updatedClientInfo = new OIDCClientInformation(
			clientInfo.getID(),
			clientInfo.getIDIssueDate(),
			clientInfo.getOIDCMetadata(),
			clientSecret,
			clientInfo.getRegistrationURI(),
			clientInfo.getRegistrationAccessToken());
		
		boolean entryFoundAndUpdated = regStore.updateClientSecret(updatedClientInfo.getID(), clientSecret, tenantCtx);
		
		if (entryFoundAndUpdated) {
			ProviderLoggers.REGISTRATION.info("[OP5185]{} Updated client_secret on client read: client_id{}",
				() -> LogUtils.log(tenantCtx), clientInfo::getID);
			
			return updatedClientInfo;
			
		} else {
			// Should never happen
			String msg = "Couldn't update client_secret: Client registration not found: client_id=" + updatedClientInfo.getID();
			ProviderLoggers.REGISTRATION.error("[OP5186]{} {}", tenantCtx.getTenantID(), msg);
			throw new ProviderException(msg);
		}
	}
	
	
	/**
	 * Follows the registration pipeline, except that credentials are derived from the stored
	 * client's existing ones and there is no collision retry loop. A dry run validates everything
	 * and returns the would-be client information without writing to the store or marking the
	 * meter.
	 */
	@Override
	public ClientRegistrationResponse updateClient(final OIDCClientUpdateRequest request,
						       final boolean dryRun,
						       final TenantContext tenantCtx) {
		
		if (dryRun) {
			ProviderLoggers.REGISTRATION.info("[OP5177]{} Dry-run client update request", LogUtils.log(tenantCtx));
		}
		
		OIDCClientInformation clientInfo;
		Authorization regAuthz;
		
		try {
			var clientInfoAndAuthz = retrieveClientInformationAndEnsureAuthorization(request, tenantCtx);
			clientInfo = clientInfoAndAuthz.getLeft();
			regAuthz = clientInfoAndAuthz.getRight();
		} catch (InvalidRegistrationException e) {
			ProviderLoggers.REGISTRATION.info("[OP5164]{} Invalid client update request: {}", LogUtils.log(tenantCtx), e.getMessage());
			return new ClientRegistrationErrorResponse(e.getErrorObject());
		} catch (RequestDeniedException e) {
			ProviderLoggers.REGISTRATION.info("[OP5161]{} Client update denied: {}", LogUtils.log(tenantCtx), e);
			return new ClientRegistrationErrorResponse(e.getBearerTokenError());
		} catch (Exception e) {
			ProviderLoggers.REGISTRATION.error("[OP5162]{} {}", LogUtils.log(tenantCtx), e.getMessage(), e);
			return new ClientRegistrationErrorResponse(OAuth2Error.SERVER_ERROR);
		}
		
		ProviderLoggers.REGISTRATION.trace("[OP5182]{} Received client {} update request with metadata: {}", () -> LogUtils.log(tenantCtx),
			request::getClientID,
			request::getOIDCClientMetadata);
		
		// Apply defaults
		OIDCClientMetadata clientMetadata = request.getOIDCClientMetadata();
		// Defaults are applied before the authorization conforms the metadata, in the same order
		// as registration. The plugins again receive this defaulted object as the received
		// metadata.
		clientMetadata.applyDefaults();
		
		OIDCClientInformation updatedClientInfo;
		
		try {
			// Conform to scope
			OIDCClientMetadata authorizedMetadata = regAuthz.apply(clientMetadata);
			
			// Check if we received a preferred client secret (soft client secret)
			PreferredClientSecret preferredSecret = PreferredClientSecret.parseFrom(authorizedMetadata);
			
			// Refresh current secret or provision a new one if a new one is needed
			RefreshClientSecretOnUpdate refreshSecret = RefreshClientSecretOnUpdate.parseFrom(authorizedMetadata);
			
			ValidatedClientMetadata authorizedData = ClientMetadataValidator.validateAndConform(
				opMetadataFactory.compose(tenantCtx),
				ClientRegistryConfiguration.from(tenantCtx),
				authorizedMetadata,
				privateKeyJWTWithX5C);
			
			OIDCClientMetadata validatedMetadata = callValidatorSPI(
				authorizedData.getMetadata(),
				clientMetadata,
				regAuthz.getCredentialType(),
				tenantCtx);
			
			// The existing credentials are rebuilt from the stored client information and combined
			// with the validated metadata and the optional preferred secret.
			ClientCredentials credentials = credentialsFactory.provisionForUpdatedClient(
				tenantCtx.getIssuer(),
				ClientCredentials.from(clientInfo),
				validatedMetadata,
				regAuthz,
				preferredSecret,
				refreshSecret,
				ClientRegistryConfiguration.from(tenantCtx));
			
			// Update client info object
			updatedClientInfo = new OIDCClientInformation(
				credentials.getID(),
				credentials.getIDIssueDate(),
				validatedMetadata,
				credentials.getSecret(),
				credentials.getRegistrationURI(),
				credentials.getRegistrationToken());
			
			// As in registration, the JWK set persisted comes from the core validator's result,
			// not from the plugin chain.
			if (! dryRun) {
				// Store updated client info
				regStore.update(updatedClientInfo, authorizedData.getJWKSet(), tenantCtx);
				meters.updates.mark();
			}
		} catch (InvalidRegistrationException e) {
			// clientInfo is definitely assigned here because the first try block returns on every
			// failure.
			ProviderLoggers.REGISTRATION.info("[OP5163]{} Invalid client update request for client_id={}: {}", LogUtils.log(tenantCtx), LogSanitizer.sanitize(clientInfo.getID()), e.getErrorObject().getDescription());
			return new ClientRegistrationErrorResponse(e.getErrorObject());
		} catch (Exception e) {
			ProviderLoggers.REGISTRATION.error("[OP5172]{} {}", LogUtils.log(tenantCtx), e.getMessage(), e);
			return new ClientRegistrationErrorResponse(OAuth2Error.SERVER_ERROR);
		}
		
		// These log lines take their fields from updatedClientInfo, which the response also
		// carries.
		ProviderLoggers.REGISTRATION.info("[OP5183]{} Updated client: client_id={} token_endpoint_auth_method={} grant_types={} redirect_uris={}",
			() -> LogUtils.log(tenantCtx),
			() -> LogSanitizer.sanitize(updatedClientInfo.getID()),
			updatedClientInfo.getMetadata()::getTokenEndpointAuthMethod,
			updatedClientInfo.getMetadata()::getGrantTypes,
			updatedClientInfo.getMetadata()::getRedirectionURIStrings);
		
		ProviderLoggers.REGISTRATION.trace("[OP5183]{} Updated client: {}", () -> LogUtils.log(tenantCtx), updatedClientInfo::getOIDCMetadata);
		
		return new OIDCClientInformationResponse(updatedClientInfo, false);
	}
	
	
	/**
	 * A null return means the client was deleted. The authorization check happens before anything
	 * is revoked or removed.
	 */
	@Override
	@Nullable
	public ClientRegistrationErrorResponse deleteClient(final ClientDeleteRequest request,
							    final TenantContext tenantCtx) {
		
		OIDCClientInformation clientInfo;
		
		try {
			clientInfo = retrieveClientInformationAndEnsureAuthorization(request, tenantCtx).getLeft();
		} catch (InvalidRegistrationException e) {
			ProviderLoggers.REGISTRATION.info("[OP5174]{} Invalid client delete request: {}", LogUtils.log(tenantCtx), e.getMessage());
			return new ClientRegistrationErrorResponse(e.getErrorObject());
		} catch (RequestDeniedException e) {
			ProviderLoggers.REGISTRATION.info("[OP5165]{} Client delete denied: {}", LogUtils.log(tenantCtx), e);
			return new ClientRegistrationErrorResponse(e.getBearerTokenError());
		} catch (Exception e) {
			ProviderLoggers.REGISTRATION.error("[OP5173]{} {}", LogUtils.log(tenantCtx), e.getMessage(), e);
			return new ClientRegistrationErrorResponse(OAuth2Error.SERVER_ERROR);
		}
		
		boolean foundAndDeleted = delete(clientInfo.getID(), tenantCtx);
		
		// delete() returning false right after a successful lookup means the entry vanished in
		// between; this is reported as server_error.
		if (foundAndDeleted) {
			return null; // success
			
		} else {
			// Should never happen
			ProviderLoggers.REGISTRATION.error("[OP5169]{} Couldn't delete client, registration not found: client_id={}", LogUtils.log(tenantCtx), LogSanitizer.sanitize(clientInfo.getID()));
			return new ClientRegistrationErrorResponse(OAuth2Error.SERVER_ERROR);
		}
	}
	
	
	/**
	 * Revokes the client's authorizations first and then removes the registration. A revocation
	 * failure is logged and does not stop the deletion. A store failure is rethrown wrapped in
	 * ProviderException. Returns false when the store had no such entry, in which case the
	 * deletions meter is not marked.
	 */
	@Override
	public boolean delete(final ClientID clientID, final TenantContext tenantCtx) {
		
		// Revoke all authorisations associated with the client
		AtomicLong numRevoked = new AtomicLong();
		// The AtomicLong lets the callback lambda count each revoked authorization, since a plain
		// local variable cannot be changed from inside a lambda.
		try {
			authzStore.revokeAll(
				clientID,
				storedAuthz -> numRevoked.incrementAndGet(),
				tenantCtx);
			
		} catch (Exception e) {
			ProviderLoggers.REGISTRATION.error("[OP5167]{} Couldn't revoke authorizations for about to be deleted client: client_id={}: {}", LogUtils.log(tenantCtx), LogSanitizer.sanitize(clientID), e.getMessage());
		}

		// After a revocation failure this count shows how many were revoked before the failure,
		// possibly zero.
		ProviderLoggers.REGISTRATION.debug("[OP5166]{} Revoked authorizations for about to be deleted client: client_id={} num_revoked_authz={}", LogUtils.log(tenantCtx), LogSanitizer.sanitize(clientID), numRevoked.get());
		
		// Delete the client from registration store
		boolean foundAndDeleted;
		
		try {
			foundAndDeleted = regStore.delete(clientID, tenantCtx);
		} catch (Exception e) {
			ProviderLoggers.REGISTRATION.error("[OP5175]{} {}", LogUtils.log(tenantCtx), e.getMessage(), e);
			throw new ProviderException(e.getMessage(), e);
		}
		
		if (foundAndDeleted) {
			meters.deletions.mark();
			ProviderLoggers.REGISTRATION.info("[OP5184]{} Deleted client: client_id={} num_revoked_authz={}", LogUtils.log(tenantCtx), LogSanitizer.sanitize(clientID), numRevoked.get());
			return true;
		}
		
		return false;
	}
	
	
	/**
	 * The tenant ID may be null and is passed to the store unchanged.
	 */
	@Override
	public void clear(@Nullable final TID tenantID) {
		ProviderLoggers.REGISTRATION.info("[OP5176]{} Deleting all client registrations", LogUtils.log(tenantID));
		regStore.clear(tenantID);
	}
	
	
	/**
	 * Counterpart of the init() call made in the constructor.
	 */
	public void shutdown() {
		regStore.shutdown();
	}
}
