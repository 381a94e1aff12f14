/*
 * Starts the provider's request-handling components when the servlet context starts, and stops
 * them when it ends. At startup it reads the configuration properties, installs an extra JCA
 * provider if needed, and prepares either the single default tenant or the global multi-tenant
 * settings. It then builds the components in dependency order; most launch steps store their
 * product in the shared provider context, where later steps fetch it. The metadata factory must
 * come before the client registry, the registry before anything that authenticates clients, and
 * the ID token factory before the authorization, CIBA, token and logout handlers. Any startup
 * failure is logged and rethrown as a provider exception, and at shutdown each stopped component
 * gets its own try block.
 */
package com.nimbusds.openid.connect.provider;

import com.nimbusds.common.infinispan.InfinispanHealthChecks;
import com.nimbusds.common.infinispan.InfinispanMetrics;
import com.nimbusds.common.infinispan.RedisCacheStoreChecks;
import com.nimbusds.common.servlet.ResourceRetriever;
import com.nimbusds.jose.Algorithm;
import com.nimbusds.jose.crypto.DirectEncrypter;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.crypto.bc.BouncyCastleProviderSingleton;
import com.nimbusds.jose.jca.JCASupport;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.keystore.Context;
import com.nimbusds.keystore.TenantConfiguration;
import com.nimbusds.keystore.rest.Launcher;
import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.oauth2.sdk.dpop.verifiers.DPoPProofUse;
import com.nimbusds.oauth2.sdk.util.singleuse.SingleUseChecker;
import com.nimbusds.openid.connect.provider.authz.AuthorizationHandler;
import com.nimbusds.openid.connect.provider.authz.jarm.JARMFactory;
import com.nimbusds.openid.connect.provider.authz.resolvers.claims.CustomClaimsMap;
import com.nimbusds.openid.connect.provider.authz.session.AuthorizationSessionStore;
import com.nimbusds.openid.connect.provider.authz.session.InfinispanAuthorizationSessionStore;
import com.nimbusds.openid.connect.provider.ciba.endpoint.CIBARequestHandlerDispatcher;
import com.nimbusds.openid.connect.provider.ciba.endpoint.InitialCIBARequestProcessor;
import com.nimbusds.openid.connect.provider.ciba.queue.CIBARequestQueue;
import com.nimbusds.openid.connect.provider.claims.ClaimsCollector;
import com.nimbusds.openid.connect.provider.clientauth.ClientAuthenticationSPIUtils;
import com.nimbusds.openid.connect.provider.clientauth.ClientAuthenticator;
import com.nimbusds.openid.connect.provider.common.JOSEUtils;
import com.nimbusds.openid.connect.provider.common.request.context.RequestContextResolver;
import com.nimbusds.openid.connect.provider.config.Configuration;
import com.nimbusds.openid.connect.provider.dpop.InfinispanDPoPSingleUserChecker;
import com.nimbusds.openid.connect.provider.endpoints.DefaultEndpointResolver;
import com.nimbusds.openid.connect.provider.endpoints.EndpointResolver;
import com.nimbusds.openid.connect.provider.endpoints.RegistrationEndpointResolver;
import com.nimbusds.openid.connect.provider.events.EventDispatcher;
import com.nimbusds.openid.connect.provider.federation.reg.FederationAutomaticClientRegistry;
import com.nimbusds.openid.connect.provider.federation.reg.store.FederationClientReaper;
import com.nimbusds.openid.connect.provider.federation.reg.store.InfinispanFederationClientIndex;
import com.nimbusds.openid.connect.provider.idtoken.IDTokenFactory;
import com.nimbusds.openid.connect.provider.jwt.JWTFacility;
import com.nimbusds.openid.connect.provider.logout.channel.back.BackChannelLogoutConfiguration;
import com.nimbusds.openid.connect.provider.logout.channel.back.LogoutTokenDispatcher;
import com.nimbusds.openid.connect.provider.logout.endpoint.LogoutSessionHandler;
import com.nimbusds.openid.connect.provider.par.PARHandler;
import com.nimbusds.openid.connect.provider.reg.ClientRegistry;
import com.nimbusds.openid.connect.provider.spi.InitContext;
import com.nimbusds.openid.connect.provider.spi.SPIInitContext;
import com.nimbusds.openid.connect.provider.spi.claims.AdvancedClaimsSource;
import com.nimbusds.openid.connect.provider.spi.clientauth.ClientAuthenticationInterceptor;
import com.nimbusds.openid.connect.provider.spi.clientauth.PrivateKeyJWTCertificateVerifier;
import com.nimbusds.openid.connect.provider.spi.grants.ClientCredentialsGrantHandler;
import com.nimbusds.openid.connect.provider.spi.grants.GrantHandler;
import com.nimbusds.openid.connect.provider.spi.grants.PasswordGrantHandler;
import com.nimbusds.openid.connect.provider.spi.grants.SelfIssuedJWTGrantHandler;
import com.nimbusds.openid.connect.provider.spi.grants.SelfIssuedSAML2GrantHandler;
import com.nimbusds.openid.connect.provider.spi.grants.ThirdPartyJWTGrantHandler;
import com.nimbusds.openid.connect.provider.spi.grants.ThirdPartySAML2GrantHandler;
import com.nimbusds.openid.connect.provider.spi.grants.TokenExchangeGrantHandler;
import com.nimbusds.openid.connect.provider.sts.ciba.InfinispanLoginHintTokenStore;
import com.nimbusds.openid.connect.provider.tls.TLSConfiguration;
import com.nimbusds.openid.connect.provider.token.GrantHandlerLoader;
import com.nimbusds.openid.connect.provider.token.TokenRequestHandler;
import com.nimbusds.openid.connect.provider.token.TokenRevocationHandler;
import com.nimbusds.openid.connect.provider.token.introspection.TokenIntrospectionHandler;
import com.nimbusds.openid.connect.provider.userinfo.UserInfoRequestHandler;
import com.nimbusds.sessionstore.events.SessionEndedEventListener;
import com.nimbusds.sessionstore.events.SessionExpiredEventListener;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.TenantManager;
import com.nimbusds.tenants.manager.utils.LogUtils;
import com.thetransactioncompany.util.PropertyFilter;

import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.Security;
import java.util.HashSet;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * OpenID Connect provider components launcher.
 */
public class ProviderComponentsLauncher implements ServletContextListener {
	
	
	/**
	 * The servlet context parameter to specify the name of the provider 
	 * configuration properties file: <i>op.configurationFile</i>.
	 */
	public static final String SERVLET_CTX_PARAMETER_CONFIG = "op.configurationFile";
	
	
	/**
	 * The OIDC provider servlet context.
	 */
	private ProviderContext providerContext;
	

	/**
	 * Retrieves the single tenant OpenID Connect / OAuth 2.0 provider 
	 * configuration properties.
	 *
	 * @return The single tenant OpenID Connect / OAuth 2.0 provider 
	 *         configuration.
	 *
	 * @throws ProviderException If a missing or invalid provider 
	 *                           configuration was detected.
	 */
	private Properties retrieveSingleTenantProviderConfigurationProperties() {
		
		// Loads the properties file named by the op.configurationFile servlet context parameter,
		// then lays the JVM system properties over it so that they win on any shared key.
		Properties props;
		
		try {
			// The mandatory flag makes a missing file an error here rather than an empty property
			// set; any failure ends startup with a provider exception.
			props = ResourceRetriever.getProperties(providerContext.getServletContext(),
				SERVLET_CTX_PARAMETER_CONFIG,
				true, /* mandatory */
				ProviderLoggers.MAIN);
		
		} catch (Exception e) {
		
			String msg = "Couldn't retrieve OP / AS configuration properties: " + e.getMessage();
			ProviderLoggers.MAIN.fatal("[OP0100] {}", msg, e);
			throw new ProviderException(msg, e);
		}
		
		// Only the keys with the "op." prefix are logged, but the putAll below copies every system
		// property, so keys without that prefix also land in the returned set.
		ProviderLoggers.MAIN.info("[OP0128] Overriding system properties: {}",
			PropertyFilter.filterWithPrefix("op.", System.getProperties()).keySet());
		
		// Add / override with system properties
		props.putAll(System.getProperties());
		
		// The returned object is the file's properties instance with the overrides applied in
		// place, not a separate copy.
		return props;
	}
	

	/**
	 * Validates the private keys for the OpenID Connect signing and 
	 * encryption algorithms advertised by the provider.
	 *
	 * @param jwkSet The JWK set to validate.
	 *
	 * @throws ProviderException If the key validation failed.
	 */
	private void validateJWKSetForOP(final JWKSet jwkSet) {
		
		try {
			// Logs the validation failure as fatal before rethrowing, so the cause is recorded
			// even if the caller's handler logs differently; the rethrown exception wraps the
			// original.
			ProviderJWKSetValidator.validateForOP(jwkSet);

		} catch (ProviderException e) {
		
			ProviderLoggers.MAIN.fatal("[OP0102] {}", e.getMessage(), e);
			throw new ProviderException(e.getMessage(), e);
		}
	}
	
	
	/**
	 * Validates the keys for OpenID Federation.
	 *
	 * @param jwkSet The JWK set to validate.
	 *
	 * @throws ProviderException If the key validation failed.
	 */
	private void validateJWKSetForFederation(final JWKSet jwkSet) {

		try {
			// Same log-and-rethrow pattern as the OP key check, applied to the key set used for
			// federation; the caller only invokes it when federation is enabled.
			ProviderJWKSetValidator.validateForFederation(jwkSet);

		} catch (ProviderException e) {
			ProviderLoggers.MAIN.fatal("[OP0102] {}", e.getMessage(), e);
			throw new ProviderException(e.getMessage(), e);
		}
	}


	/**
	 * Installs the BouncyCastle JCA provider if any advertised JOSE
	 * algorithm isn't supported by the default JCA provider(s).
	 */
	private static void launchBouncyCastle() {

		// Collects every JOSE algorithm and encryption method the provider advertises, plus all
		// algorithms the RSA signer and direct encrypter can use, into one set so each is checked
		// once.
		Set<Algorithm> joseAlgs = new HashSet<>();

		JOSEUtils.concatAlgs(joseAlgs,
			ProviderSpec.ID_TOKEN_JWS_ALGS,
			ProviderSpec.ID_TOKEN_JWE_ALGS,
			ProviderSpec.ID_TOKEN_JWE_ENCS,
			ProviderSpec.TOKEN_ENDPOINT_JWS_ALGS,
			ProviderSpec.USERINFO_JWS_ALGS,
			ProviderSpec.USERINFO_JWE_ALGS,
			ProviderSpec.USERINFO_JWE_ENCS,
			RSASSASigner.SUPPORTED_ALGORITHMS,
			DirectEncrypter.SUPPORTED_ALGORITHMS,
			DirectEncrypter.SUPPORTED_ENCRYPTION_METHODS
		);

		Set<Algorithm> unsupportedAlgs = new HashSet<>();

		// Each algorithm is tested against the JCA providers currently installed; for example, if
		// two encryption methods fail the test, the set holds those two and triggers the install
		// below.
		for (Algorithm alg: joseAlgs) {

			if (! JCASupport.isSupported(alg)) {
				unsupportedAlgs.add(alg);
			}
		}

		// When every algorithm is supported nothing is installed, leaving the JVM's provider list
		// unchanged.
		if (unsupportedAlgs.isEmpty()) {
			ProviderLoggers.MAIN.info("[OP0142] All advertised JOSE algorithms are supported by the default JCA provider(s)");
		} else {
			// Security.addProvider appends the provider at the lowest priority, so existing
			// providers still serve the algorithms they already support.
			Security.addProvider(BouncyCastleProviderSingleton.getInstance());
			ProviderLoggers.MAIN.info("[OP0147] Installed BouncyCastle JCA provider for JOSE algorithms: {}", unsupportedAlgs);
		}
	}
	
	
	/**
	 * Launches the client registry.
	 *
	 * @param regEndpointResolver  The registration endpoint resolver. 
	 *                             Must not be {@code null}.
	 * @param privateKeyJWTWithX5C Enables support for private_key_jwt
	 *                             client authentication with X.509
	 *                             certificates, {@code true}.
	 * @param spiInitCtx           The SPI initialisation context.
	 */
	private void launchClientRegistry(final RegistrationEndpointResolver regEndpointResolver,
					  final boolean privateKeyJWTWithX5C,
					  final InitContext spiInitCtx) {
		
		// Builds the client registry from the metadata factory, authorization store and cache
		// manager, which must all be in the provider context already; the registry is then
		// published for every later launch step.
		ClientRegistry clientReg = new ClientRegistry(
			regEndpointResolver,
			providerContext.getProviderMetadataFactory(),
			providerContext.getAuthorizationStore(),
			providerContext.getCacheManager(),
			privateKeyJWTWithX5C,
			spiInitCtx);
		
		ProviderLoggers.MAIN.info("[OP0106] Started the client registry");
		
		providerContext.setClientRegistry(clientReg);
	}
	
	
	/**
	 * Launches the federation client index and reaper.
	 */
	private void launchFederationClientIndexAndReaper() {
		
		// The federation index is backed by the shared cache manager; the reaper receives the
		// index together with the client registry, so this step must run after
		// launchClientRegistry.
		InfinispanFederationClientIndex fedClientIndex = new InfinispanFederationClientIndex(providerContext.getCacheManager());
		
		FederationClientReaper fedClientReaper = new FederationClientReaper(
			fedClientIndex,
			providerContext.getClientRegistry(),
			providerContext.getTenantResolver());
		
		ProviderLoggers.MAIN.info("[OP0144] Started the federation client index and reaper");
		
		// Both objects are stored so that the PAR and authorization handlers can read the index
		// and shutdown can stop the reaper.
		providerContext.setFederationClientIndex(fedClientIndex);
		providerContext.setFederationClientReaper(fedClientReaper);
	}
	
	
	/**
	 * Launches the claims source aggregator.
	 *
	 * @param spiInitContext The servlet context for SPI classes.
	 */
	private void launchClaimsSource(final SPIInitContext spiInitContext) {
		
		// The collector is initialised with the SPI context before being published; a failed init
		// stops startup, so the context never holds an uninitialised claims source.
		ClaimsCollector claimsAggregator = new ClaimsCollector();
		
		try {
			claimsAggregator.init(spiInitContext);
			
		} catch (Exception e) {
		
			String msg = "Couldn't launch the claims source aggregator: " + e.getMessage();
			ProviderLoggers.MAIN.fatal("[OP0107] {}", msg, e);
			throw new ProviderException(msg, e);
		}
		
		ProviderLoggers.MAIN.info("[OP0108] Started the claims source aggregator");
		
		providerContext.setClaimsSource(claimsAggregator);
	}
	
	
	/**
	 * Launches the JWT factory.
	 *
	 * @return The JWT factory.
	 */
	private JWTFacility launchJWTFactory() {
		
		// The JWT facility takes the registry's remote client JWK set source, so the client
		// registry must already be launched; it is returned rather than stored and is passed on to
		// the ID token, JARM, UserInfo and logout components.
		JWTFacility jwtFacility = new JWTFacility(providerContext.getClientRegistry().getRemoteClientJWKSetSource());
		
		ProviderLoggers.MAIN.info("[OP0110] Started the JWT factory");
		
		return jwtFacility;
	}
	
	
	/**
	 * Launches the ID token factory.
	 *
	 * @param jwtFacility  The JWT facility for encrypting and signing ID
	 *                     tokens.
	 * @param claimsSource The claims source.
	 */
	private void launchIDTokenFactory(final JWTFacility jwtFacility, final AdvancedClaimsSource claimsSource) {
		
		// Needs the metadata factory, client registry, JWT facility and claims source, all
		// prepared by earlier steps.
		IDTokenFactory idTokenFactory = new IDTokenFactory(
			providerContext.getProviderMetadataFactory(),
			providerContext.getClientRegistry(),
			jwtFacility,
			claimsSource);
		
		// The event dispatcher must already be set in the provider context, or the factory would
		// get no listener for ID token issue events.
		idTokenFactory.setIDTokenIssueEventListener(providerContext.getEventDispatcher());
		
		ProviderLoggers.MAIN.info("[OP0112] Started the ID token factory");
		
		providerContext.setIDTokenFactory(idTokenFactory);
	}

	
	/**
	 * Launches the PAR request handler.
	 */
	private void launchPARHandler(final EndpointResolver endpointResolver,
				      final TLSConfiguration tlsConfig,
				      final @Nullable PrivateKeyJWTCertificateVerifier privateKeyJWTCertificateVerifier,
				      final Set<ClientAuthenticationInterceptor> clientAuthenticationInterceptors) {

		// The PAR handler's client authenticator resolves the PAR endpoint URI as the expected
		// audience and shares the expended token registry from the authorization store with the
		// other authenticators.
		PARHandler handler = new PARHandler(
			providerContext.getTenantResolver(),
			providerContext.getProviderMetadataFactory(),
			new ClientAuthenticator(
				endpointResolver::resolvePAREndpointURI,
				providerContext.getClientRegistry().getRemoteClientJWKSetSource(),
				privateKeyJWTCertificateVerifier,
				providerContext.getAuthorizationStore().getExpendedTokenRegistry(),
				clientAuthenticationInterceptors),
			tlsConfig,
			providerContext.getClientRegistry(),
			new FederationAutomaticClientRegistry(providerContext.getClientRegistry(), providerContext.getFederationClientIndex()),
			providerContext.getSPIInitContext());

		ProviderLoggers.MAIN.debug("[OP0101] Started the PAR request handler");

		// Stored so that shutdown can stop this handler.
		providerContext.setPARHandler(handler);
	}


	/**
	 * Launches the authorisation request handler.
	 *
	 * @param jarmFactory The JWT mode (JARM) factory.
	 */
	private void launchAuthorizationHandler(final JARMFactory jarmFactory) {

		// The session store is created and initialised before the handler is built, so the handler
		// never receives an uninitialised store.
		AuthorizationSessionStore authzSessionStore = new InfinispanAuthorizationSessionStore(providerContext.getCacheManager());
		ProviderLoggers.MAIN.debug("[OP0133] Created authorization session store");

		authzSessionStore.init();
		ProviderLoggers.MAIN.debug("[OP0134] Initialized authorization session store");

		// Depends on the ID token factory and subject session store already being in the provider
		// context.
		AuthorizationHandler handler = new AuthorizationHandler(
			providerContext.getProviderMetadataFactory(),
			providerContext.getAuthorizationStore(),
			providerContext.getClientRegistry(),
			new FederationAutomaticClientRegistry(providerContext.getClientRegistry(), providerContext.getFederationClientIndex()),
			jarmFactory,
			providerContext.getIDTokenFactory(),
			providerContext.getSubjectSessionStore(),
			authzSessionStore,
			providerContext.getSPIInitContext());
		
		handler.setSubjectAuthAndConsentEventListener(providerContext.getEventDispatcher());
		
		ProviderLoggers.MAIN.debug("[OP0114] Started the authorization handler");
		
		// The same handler instance is published under both roles, so both lookups and the
		// shutdown call reach one object.
		providerContext.setAuthorizationSessionHandler(handler);
		providerContext.setDirectAuthorizationHandler(handler);
	}


	/**
	 * Launches the CIBA request handler.
	 */
	private void launchCIBARequestHandler(@Nullable PrivateKeyJWTCertificateVerifier privateKeyJWTCertificateVerifier,
					      Set<ClientAuthenticationInterceptor> clientAuthenticationInterceptors) {

		// The dispatcher is built first because both the initial request processor and the queue
		// check below use it.
		CIBARequestHandlerDispatcher backendRequestDispatcher = new CIBARequestHandlerDispatcher(
			providerContext.getSPIInitContext(),
			providerContext.getSubjectSessionStore());

		// Unlike the PAR and token authenticators, this client authenticator receives null in
		// place of an endpoint URI resolver. The login hint token store and TLS configuration must
		// already be in the provider context.
		InitialCIBARequestProcessor initialCIBARequestProcessor = new InitialCIBARequestProcessor(
			new RequestContextResolver(providerContext.getTenantResolver()),
			providerContext.getClientRegistry(),
			new ClientAuthenticator(
				null,
				providerContext.getClientRegistry().getRemoteClientJWKSetSource(),
				privateKeyJWTCertificateVerifier,
				providerContext.getAuthorizationStore().getExpendedTokenRegistry(),
				clientAuthenticationInterceptors),
			providerContext.getTLSConfiguration(),
			providerContext.getLoginHintTokenStore(),
			providerContext.getIDTokenFactory(),
			providerContext.getSPIInitContext(),
			backendRequestDispatcher,
			providerContext.getAuthorizationStore(),
			providerContext.getSubjectSessionStore());

		providerContext.setInitialCIBARequestProcessor(initialCIBARequestProcessor);

		// The queue is only published when the dispatcher's handler is a CIBA request queue;
		// otherwise the provider context keeps no queue.
		if (backendRequestDispatcher.getHandler() instanceof CIBARequestQueue)
			providerContext.setCIBARequestQueue((CIBARequestQueue<?>) backendRequestDispatcher.getHandler());
	}


	/**
	 * Launches the token request, introspection and revocation handlers.
	 *
	 * @param endpointResolver                The endpoint resolver.
	 * @param tlsConfig                       The TLS configuration.
	 * @param spiInitCtx                      The SPI initialisation 
	 *                                        context.
	 * @param privateKeyJWTCertificateVerifier The optional X.509 
	 *                                        certificate verifier for 
	 *                                        private_key_jwt client 
	 *                                        authentication, 
	 *                                        {@code null} if X.509 
	 *                                        certificates are not 
	 *                                        enabled.
	 * @param clientAuthenticationInterceptors Optional SPI for 
	 *                                        intercepting client 
	 *                                        authentication requests.
	 * @param dPoPSingleUseChecker            The DPoP proof token 
	 *                                        check for single use.
	 * @param passwordGrantHandler            The optional password 
	 *                                        grant handler SPI.
	 * @param clientGrantHandler              The optional client 
	 *                                        credentials grant handler
	 *                                        SPI.
	 * @param selfIssuedJWTGrantHandler       The optional self-issued 
	 *                                        JWT grant handler SPI.
	 * @param thirdPartyJWTGrantHandler       The optional third-party
	 *                                        JWT grant handler SPI.
	 * @param selfIssuedSAML2GrantHandler     The optional self-issued 
	 *                                        SAML 2.0 grant handler 
	 *                                        SPI.
	 * @param thirdPartySAML2GrantHandler     The optional third-party 
	 *                                        SAML 2.0 grant handler SPI.
	 * @param tokenExchangeGrantHandler       The optional token exchange
	 *                                        grant handler SPI.
	 */
	private void launchTokenRequestHandlers(final EndpointResolver endpointResolver,
						final TLSConfiguration tlsConfig,
						final SPIInitContext spiInitCtx,
						final @Nullable PrivateKeyJWTCertificateVerifier privateKeyJWTCertificateVerifier,
						final Set<ClientAuthenticationInterceptor> clientAuthenticationInterceptors,
						final @Nullable SingleUseChecker<DPoPProofUse> dPoPSingleUseChecker,
						final @Nullable PasswordGrantHandler passwordGrantHandler,
						final @Nullable ClientCredentialsGrantHandler clientGrantHandler,
						final @Nullable SelfIssuedJWTGrantHandler selfIssuedJWTGrantHandler,
						final @Nullable ThirdPartyJWTGrantHandler thirdPartyJWTGrantHandler,
						final @Nullable SelfIssuedSAML2GrantHandler selfIssuedSAML2GrantHandler,
						final @Nullable ThirdPartySAML2GrantHandler thirdPartySAML2GrantHandler,
						final @Nullable TokenExchangeGrantHandler tokenExchangeGrantHandler) {
		
		TokenRequestHandler tokenRequestHandler;
		
		try {
			// Only this constructor is wrapped in a try block; failures while building the
			// introspection and revocation handlers propagate straight to the outer handler in
			// contextInitialized. Each of the three handlers gets its own client authenticator, so
			// each resolves its own endpoint URI.
			tokenRequestHandler = new TokenRequestHandler(
				endpointResolver,
				new ClientAuthenticator(
					endpointResolver::resolveTokenEndpointURI,
					providerContext.getClientRegistry().getRemoteClientJWKSetSource(),
					privateKeyJWTCertificateVerifier,
					providerContext.getAuthorizationStore().getExpendedTokenRegistry(),
					clientAuthenticationInterceptors),
				tlsConfig,
				providerContext.getTenantResolver(),
				providerContext.getClientRegistry(),
				providerContext.getIDTokenFactory() ,
				providerContext.getAuthorizationStore(),
				providerContext.getSubjectSessionStore(),
				dPoPSingleUseChecker,
				passwordGrantHandler,
				clientGrantHandler,
				selfIssuedJWTGrantHandler,
				thirdPartyJWTGrantHandler,
				selfIssuedSAML2GrantHandler,
				thirdPartySAML2GrantHandler,
				tokenExchangeGrantHandler,
				spiInitCtx,
				providerContext.getEventDispatcher());
		
		} catch (Exception e) {

			// The fatal log line carries the explanatory prefix, while the rethrown exception
			// carries only the underlying message.
			String msg = "Couldn't launch the token request handler: " + e.getMessage();
			ProviderLoggers.MAIN.fatal("[OP0122] {}", msg, e);
			throw new ProviderException(e.getMessage(), e);
		}
		
		ProviderLoggers.MAIN.debug("[OP0123] Started the token request handler");
		
		// Published before the other two handlers are built; shutdown later reads the grant
		// handler SPIs and the custom token response composer from it.
		providerContext.setTokenRequestHandler(tokenRequestHandler);
		
		
		TokenIntrospectionHandler tokenIntrospectionHandler;
		
		// Reuses the advanced claims source held by the ID token factory, so launchIDTokenFactory
		// must have run first.
		tokenIntrospectionHandler = new TokenIntrospectionHandler(
			endpointResolver,
			providerContext.getTenantResolver(),
			new ClientAuthenticator(
				endpointResolver::resolveIntrospectionEndpointURI,
				providerContext.getClientRegistry().getRemoteClientJWKSetSource(),
				privateKeyJWTCertificateVerifier,
				providerContext.getAuthorizationStore().getExpendedTokenRegistry(),
				clientAuthenticationInterceptors),
			tlsConfig,
			providerContext.getClientRegistry(),
			providerContext.getIDTokenFactory().getAdvancedClaimsSource(),
			providerContext.getAuthorizationStore(),
			providerContext.getSubjectSessionStore(),
			spiInitCtx);
		
		ProviderLoggers.MAIN.debug("[OP0145] Started the token introspection handler");
		
		providerContext.setTokenIntrospectionHandler(tokenIntrospectionHandler);
		
		
		TokenRevocationHandler tokenRevocationHandler;
		
		// The revocation endpoint URI resolver is derived from the shared endpoint resolver by a
		// static helper on the handler class, not taken as a method reference like the other two.
		tokenRevocationHandler = new TokenRevocationHandler(
			providerContext.getTenantResolver(),
			new ClientAuthenticator(
				TokenRevocationHandler.createSpecificEndpointResolver(endpointResolver),
				providerContext.getClientRegistry().getRemoteClientJWKSetSource(),
				privateKeyJWTCertificateVerifier,
				providerContext.getAuthorizationStore().getExpendedTokenRegistry(),
				clientAuthenticationInterceptors),
			tlsConfig,
			providerContext.getClientRegistry(),
			providerContext.getIDTokenFactory().getAdvancedClaimsSource(),
			providerContext.getAuthorizationStore(),
			providerContext.getSubjectSessionStore());
		
		ProviderLoggers.MAIN.debug("[OP0125] Started the token revocation handler");
		
		providerContext.setTokenRevocationHandler(tokenRevocationHandler);
	}
	
	
	/**
	 * Launches the UserInfo request handler.
	 *
	 * @param tlsConfig             The TLS configuration.
	 * @param jwtFacility           The JWT facility.
	 * @param dPoPSingleUseChecker  The DPoP proof single use checker.
	 */
	private void launchUserInfoHandler(final TLSConfiguration tlsConfig,
					   final JWTFacility jwtFacility,
					   final SingleUseChecker<DPoPProofUse> dPoPSingleUseChecker) {
		
		// Receives the same JWT facility and DPoP single-use checker as the other components, so
		// proof reuse is checked against one shared record.
		UserInfoRequestHandler handler = new UserInfoRequestHandler(
			tlsConfig,
			providerContext.getTenantResolver(),
			providerContext.getAuthorizationStore(),
			providerContext.getProviderMetadataFactory(),
			providerContext.getClientRegistry(),
			jwtFacility,
			providerContext.getSubjectSessionStore(),
			providerContext.getClaimsSource(),
			dPoPSingleUseChecker);
		
		ProviderLoggers.MAIN.debug("[OP0127] Started the UserInfo request handler");
		
		providerContext.setUserInfoRequestHandler(handler);
	}
	
	
	/**
	 * Launches the logout session handler.
	 */
	private void launchLogoutSessionHandler() {

		LogoutSessionHandler handler;

		try {
			// Needs the subject session store, ID token factory and client registry from earlier
			// steps; any construction failure stops startup.
			handler = new LogoutSessionHandler(
				providerContext.getSubjectSessionStore(),
				providerContext.getIDTokenFactory(),
				providerContext.getClientRegistry()
			);
		} catch (Exception e) {
			String msg = "Couldn't launch the logout session handler: " + e.getMessage();
			ProviderLoggers.MAIN.fatal("[OP0121] {}", msg, e);
			throw new ProviderException(e.getMessage(), e);
		}

		providerContext.setLogoutSessionHandler(handler);
	}


	/**
	 * Launches the back-channel logout token dispatcher.
	 *
	 * @param config  The back-channel logout configuration.
	 * @param factory The logout token factory.
	 */
	private void launchLogoutTokenDispatcher(final BackChannelLogoutConfiguration config,
						 final JWTFacility factory) {

		// Uses the back-channel logout configuration chosen in contextInitialized, global in
		// multi-tenant mode and from the tenant configuration otherwise.
		LogoutTokenDispatcher dispatcher = new LogoutTokenDispatcher(
			config,
			providerContext.getTenantResolver(),
			providerContext.getProviderMetadataFactory(),
			providerContext.getClientRegistry(),
			factory);
		
		// The casts select which listener interface each entry registers, so the same dispatcher
		// is added twice, once for ended sessions and once for expired ones.
		providerContext.getSubjectSessionStore().getEventListeners().add((SessionEndedEventListener)dispatcher);
		providerContext.getSubjectSessionStore().getEventListeners().add((SessionExpiredEventListener)dispatcher);
		
		providerContext.setLogoutTokenDispatcher(dispatcher);
	}


	@Override
	public void contextInitialized(final ServletContextEvent servletContextEvent) {

		try {
			// Binds the shared provider context to this servlet context; every launch step reads
			// and writes components through this field.
			providerContext = ProviderContext.from(servletContextEvent.getServletContext());
			
			ProviderLoggers.MAIN.info("[OP0115] Connect2id server version: {}", ProviderSpec.SOFTWARE_VERSION);
			// Only its construction matters here; the instance is not kept.
			new ProviderVersionGauge();
					
			try {
				// A failure to resolve the local host only produces a warning; startup goes on.
				ProviderLoggers.MAIN.info("[OP0130] Starting Connect2id server on {}", InetAddress.getLocalHost());
				
			} catch (UnknownHostException e) {
				ProviderLoggers.MAIN.warn("[OP0131] Couldn't determine Connect2id server local host: {}", e.getMessage());
			}

			// Runs before any component is built, so an added JCA provider is already in place for
			// every later key or token operation.
			launchBouncyCastle();
			Properties providerConfigProps = retrieveSingleTenantProviderConfigurationProperties();
			
			final TLSConfiguration globalTLSConfig;
			final BackChannelLogoutConfiguration globalBackChannelLogoutConfig;
	
			// In multi-tenant mode the configuration file only supplies global TLS and
			// back-channel logout settings; tenants get the rest elsewhere.
			if (TenantManager.isLoadedMultiTenant()) {
				
				// In multi-tenant mode the provider configuration properties
				// are only used for configuring TLS and back-channel logout
				globalTLSConfig = new TLSConfiguration(providerConfigProps);
				// Resolving with a null tenant ID and null second argument yields the default
				// tenant context that single-tenant mode uses.
				globalBackChannelLogoutConfig = new BackChannelLogoutConfiguration(providerConfigProps);
			
			} else {
				// Single-tenant mode
			
				// Set up a default tenant context using the supplied configuration properties
				TenantContext singleTenantCtx = providerContext.getTenantResolver().resolveTenantContext((String) null, null);

				// Set up OpenID Connect provider configuration
				Configuration singleTenantProviderConfig = new Configuration(providerConfigProps);
				
				// The TLS and back-channel logout settings are taken from the parsed provider
				// configuration, so both modes set the same two variables.
				globalTLSConfig = singleTenantProviderConfig.tls;
				globalBackChannelLogoutConfig = singleTenantProviderConfig.backChannelLogout;
				
				singleTenantProviderConfig.log();
						
				// In single tenant mode the provider configuration properties
				// are part of the tenant properties
				singleTenantCtx.getTenantProperties().putAll(providerConfigProps);
				
				// The provider properties are copied into the tenant properties first, and the key
				// store properties after, so on a duplicate key the key store value wins.
				ProviderLoggers.MAIN.info("[OP0006] OP / AS issuer aliases: {}", singleTenantCtx.getIssuerAliases());

				// Update keystore configuration
				Properties keyStoreConfigProps = Launcher.retrieveSingleTenantConfigurationProperties(servletContextEvent.getServletContext());
				// The key store configuration is parsed and logged, merged into the tenant
				// properties and cached in the tenant context. Only then are the keys validated,
				// so the key store lookup receives a context that already holds this
				// configuration.
				TenantConfiguration singleTenantKeyStoreConfig = new TenantConfiguration(keyStoreConfigProps);
				singleTenantKeyStoreConfig.log();
				
				// In single tenant mode the key store configuration properties are a part of the tenant properties
				singleTenantCtx.getTenantProperties().putAll(keyStoreConfigProps);
				
				// Caches the key store configuration into the tenant context
				singleTenantKeyStoreConfig.cacheInto(singleTenantCtx);

				// Validate keys
				validateJWKSetForOP(providerContext.getKeyStore().get(Context.OP, singleTenantCtx));
				// The federation key set is only validated when federation is enabled, so a
				// deployment without federation needs no federation keys.
				if (singleTenantProviderConfig.federation.enable) {
					validateJWKSetForFederation(providerContext.getKeyStore().get(Context.FEDERATION, singleTenantCtx));
				}

				// Cache custom claims configuration
				CustomClaimsMap customClaimsMap = CustomClaimsMap.parse(servletContextEvent.getServletContext(), providerConfigProps);
				// The custom claims map is parsed from the servlet context and the provider
				// properties, then cached in the default tenant context.
				customClaimsMap.log();
				customClaimsMap.cacheInto(singleTenantCtx);
			}
			
			// Set before the CIBA processor is built, because that step reads the TLS
			// configuration from the provider context.
			providerContext.setTLSConfiguration(globalTLSConfig);
			
			EndpointResolver endpointResolver = new DefaultEndpointResolver();
			
			// One SPI initialisation context is shared by the event dispatcher, grant handlers,
			// claims collector and all handlers built below.
			SPIInitContext spiInitCtx = new SPIInitContext(servletContextEvent.getServletContext());
			providerContext.setSPIInitContext(spiInitCtx);
			
			providerContext.setEventDispatcher(new EventDispatcher(spiInitCtx));

			// The access token issue listener is attached before any token handler exists, so no
			// issued token escapes the dispatcher.
			providerContext.getAuthorizationStore().setAccessTokenIssueEventListener(providerContext.getEventDispatcher());

			// Loads supported (externally fulfilled) grant type SPIs
			PasswordGrantHandler passwordGrantHandler = GrantHandlerLoader.load(spiInitCtx, PasswordGrantHandler.class);
			// Each loader call yields null when no handler of that type is available, as the null
			// checks below and the @Nullable parameters of the token launch step reflect.
			ClientCredentialsGrantHandler clientCredentialsGrantHandler = GrantHandlerLoader.load(spiInitCtx, ClientCredentialsGrantHandler.class);
			SelfIssuedJWTGrantHandler selfIssuedJWTGrantHandler = GrantHandlerLoader.load(spiInitCtx, SelfIssuedJWTGrantHandler.class);
			ThirdPartyJWTGrantHandler thirdPartyJWTGrantHandler = GrantHandlerLoader.load(spiInitCtx, ThirdPartyJWTGrantHandler.class);
			SelfIssuedSAML2GrantHandler selfIssuedSAML2GrantHandler = GrantHandlerLoader.load(spiInitCtx, SelfIssuedSAML2GrantHandler.class);
			ThirdPartySAML2GrantHandler thirdPartySAML2GrantHandler = GrantHandlerLoader.load(spiInitCtx, ThirdPartySAML2GrantHandler.class);
			TokenExchangeGrantHandler tokenExchangeGrantHandler = GrantHandlerLoader.load(spiInitCtx, TokenExchangeGrantHandler.class);

			// Collects the grant types served by loaded SPIs for the metadata factory. For
			// example, with only a password handler and a third-party JWT handler loaded, the set
			// becomes {PASSWORD, JWT_BEARER}.
			Set<GrantType> externallyHandledGrantTypes = new HashSet<>();

			if (passwordGrantHandler != null) {
				externallyHandledGrantTypes.add(GrantType.PASSWORD);
			}

			if (clientCredentialsGrantHandler != null) {
				externallyHandledGrantTypes.add(GrantType.CLIENT_CREDENTIALS);
			}

			// One grant type covers two handlers: JWT bearer is added if either JWT handler is
			// present, and SAML 2.0 bearer likewise below.
			if (selfIssuedJWTGrantHandler != null || thirdPartyJWTGrantHandler != null) {
				externallyHandledGrantTypes.add(GrantType.JWT_BEARER);
			}

			if (selfIssuedSAML2GrantHandler != null || thirdPartySAML2GrantHandler != null) {
				externallyHandledGrantTypes.add(GrantType.SAML2_BEARER);
			}

			if (tokenExchangeGrantHandler != null) {
				externallyHandledGrantTypes.add(GrantType.TOKEN_EXCHANGE);
			}

			// The metadata factory must be set here, because launchClientRegistry and every later
			// handler read it from the provider context.
			providerContext.setProviderMetadataFactory(new DefaultProviderMetadataFactory(endpointResolver, externallyHandledGrantTypes));

			// Lookup client authentication SPIs
			Optional<PrivateKeyJWTCertificateVerifier> privateKeyJWTX5CVerifier = ClientAuthenticationSPIUtils.loadCertificateVerifier(spiInitCtx);
			// The certificate verifier is optional and the interceptors form a set; both are
			// passed unchanged to every client authenticator built below.
			Set<ClientAuthenticationInterceptor> clientAuthInterceptors = ClientAuthenticationSPIUtils.loadInterceptors(spiInitCtx);
			
			// Launch components
			launchClientRegistry(endpointResolver, privateKeyJWTX5CVerifier.isPresent() && privateKeyJWTX5CVerifier.get().isEnabled(), spiInitCtx);
			// X.509 support for private_key_jwt is switched on only when a verifier was loaded and
			// reports itself enabled; an absent or disabled verifier gives false.
			launchFederationClientIndexAndReaper();

			// The claims source is launched after the registry and federation index, and before
			// the ID token factory that consumes it.
			launchClaimsSource(spiInitCtx);
			JWTFacility jwtFacility = launchJWTFactory();

			JARMFactory jarmFactory = new JARMFactory(providerContext.getProviderMetadataFactory(), jwtFacility);

			launchIDTokenFactory(jwtFacility, providerContext.getClaimsSource());

			// The login hint token store must be set before launchCIBARequestHandler, which reads
			// it from the provider context.
			providerContext.setLoginHintTokenStore(new InfinispanLoginHintTokenStore(providerContext.getCacheManager()));

			// An absent verifier is passed as null, matching the @Nullable parameters of the
			// launch methods.
			launchPARHandler(endpointResolver, globalTLSConfig, privateKeyJWTX5CVerifier.orElse(null), clientAuthInterceptors);
			
			launchAuthorizationHandler(jarmFactory);

			launchCIBARequestHandler(privateKeyJWTX5CVerifier.orElse(null), clientAuthInterceptors);
			
			// Launch infra singleton responsible for checks of uniqueness of DPoP proof jti values across server nodes
			InfinispanDPoPSingleUserChecker dPoPSingleUseChecker = new InfinispanDPoPSingleUserChecker(providerContext.getCacheManager());

			// The DPoP checker built just above is handed to both the token handlers and the
			// UserInfo handler, so both use one cache-backed record of proof identifiers.
			launchTokenRequestHandlers(
				endpointResolver, 
				globalTLSConfig,
				spiInitCtx,
				privateKeyJWTX5CVerifier.orElse(null),
				clientAuthInterceptors,
				dPoPSingleUseChecker,
				passwordGrantHandler,
				clientCredentialsGrantHandler,
				selfIssuedJWTGrantHandler,
				thirdPartyJWTGrantHandler,
				selfIssuedSAML2GrantHandler,
				thirdPartySAML2GrantHandler,
				tokenExchangeGrantHandler);

			launchUserInfoHandler(globalTLSConfig, jwtFacility, dPoPSingleUseChecker);
			
			launchLogoutSessionHandler();
			// Runs after the subject session store and client registry exist, because the
			// dispatcher registers itself as a listener on that store.
			launchLogoutTokenDispatcher(globalBackChannelLogoutConfig, jwtFacility);
			
			// Per tenant data deletion
			providerContext.getTenantEventListenerRegistry().register(tenantID -> {
				// Each tenant deletion event starts a new, unjoined thread, so the listener
				// returns at once while the data is cleared in the background.
				Thread t = new Thread(() -> {
					ProviderLoggers.MAIN.info("[OP0139]{} Deleting tenant data", LogUtils.log(tenantID));
					
					// Subject sessions are cleared first, then authorization data, then the
					// tenant's registered clients.
					providerContext.getSubjectSessionStore().clear(tenantID);
					providerContext.getAuthorizationStore().clearData(tenantID);
					providerContext.getClientRegistry().clear(tenantID);
				});
				
				t.start();
			});
			
			// The cache checks, metrics and health checks run last, after every component has been
			// given the cache manager.
			RedisCacheStoreChecks.check(providerContext.getCacheManager());
			InfinispanMetrics.register(providerContext.getCacheManager());
			InfinispanHealthChecks.register(providerContext.getCacheManager());
			
		} catch (Exception e) {
		
			// Any failure during startup is logged as fatal and propagated to the servlet
			// container as a provider exception.
			ProviderLoggers.MAIN.fatal("[OP0140] {}", e.getMessage(), e);
			throw new ProviderException(e.getMessage(), e);
		}
	}
	
	
	@Override
	public void contextDestroyed(final ServletContextEvent event) {
		
		// Each component below is stopped in its own try block, so a failure is logged and the
		// remaining components still shut down.
		String shutdownExceptionMessage = "[OP0117] Shutdown exception: {}";
		
		// Shutdown components
		
		try {
			providerContext.getClientRegistry().shutdown();
		} catch (Exception e) {
			ProviderLoggers.MAIN.error(shutdownExceptionMessage, e.getMessage(), e);
		}

		try {
			providerContext.getPARHandler().shutdown();
		} catch (Exception e) {
			ProviderLoggers.MAIN.error(shutdownExceptionMessage, e.getMessage(), e);
		}

		try {
			providerContext.getAuthorizationSessionHandler().shutdown();
		} catch (Exception e) {
			ProviderLoggers.MAIN.error(shutdownExceptionMessage, e.getMessage(), e);
		}

		try {
			providerContext.getFederationClientReaper().shutdown();
		} catch (Exception e) {
			ProviderLoggers.MAIN.error(shutdownExceptionMessage, e.getMessage(), e);
		}
		
		try {
			providerContext.getClaimsSource().shutdown();
		} catch (Exception e) {
			ProviderLoggers.MAIN.error(shutdownExceptionMessage, e.getMessage(), e);
		}
		
		// Every grant handler SPI held by the token request handler is shut down on its own, so
		// one failing handler does not skip the others.
		for (GrantHandler grantHandler: providerContext.getTokenRequestHandler().getGrantHandlerSPIs())
			try {
				grantHandler.shutdown();
			} catch (Exception e) {
				ProviderLoggers.MAIN.error(shutdownExceptionMessage, e.getMessage(), e);
			}
		
		// The custom token response composer is optional and only shut down when present.
		if (providerContext.getTokenRequestHandler().getCustomTokenResponseComposer() != null)
			try {
				providerContext.getTokenRequestHandler().getCustomTokenResponseComposer().shutdown();
			} catch (Exception e) {
				ProviderLoggers.MAIN.error(shutdownExceptionMessage, e.getMessage(), e);
			}
		
		try {
			providerContext.getTokenIntrospectionHandler().shutdown();
		} catch (Exception e) {
			ProviderLoggers.MAIN.error(shutdownExceptionMessage, e.getMessage(), e);
		}
		
		try {
			providerContext.getEventDispatcher().shutdown();
		} catch (Exception e) {
			ProviderLoggers.MAIN.error(shutdownExceptionMessage, e.getMessage(), e);
		}

		try {
			providerContext.getLogoutTokenDispatcher().shutdown();
		} catch (Exception e) {
			ProviderLoggers.MAIN.error(shutdownExceptionMessage, e.getMessage(), e);
		}
	}
}
