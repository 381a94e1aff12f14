package com.nimbusds.openid.connect.provider.token;

import com.nimbusds.authzstore.AuthorizationStore;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.openid.connect.provider.clientauth.ClientAuthenticator;
import com.nimbusds.openid.connect.provider.clientauth.ClientResolver;
import com.nimbusds.openid.connect.provider.common.request.context.RequestContextResolver;
import com.nimbusds.openid.connect.provider.reg.ExtendedReadOnlyClientRegistry;
import com.nimbusds.openid.connect.provider.spi.claims.AdvancedClaimsSource;
import com.nimbusds.openid.connect.provider.tls.TLSConfiguration;
import com.nimbusds.tenants.manager.TenantResolver;

import net.jcip.annotations.ThreadSafe;

/**
 * Abstract OAuth 2.0 / OpenID Connect token endpoint interceptor.
 */
@ThreadSafe
public abstract class AbstractTokenHandler {


	/**
	 * The request context resolver.
	 */
	private final RequestContextResolver requestContextResolver;


	/**
	 * The client resolver.
	 */
	private final ClientResolver clientResolver;


	/**
	 * Reference to TLS configuration, with support for mutual TLS
	 * authentication.
	 */
	private final TLSConfiguration tlsConfig;

	
	/**
	 * The client registry.
	 */
	private final ExtendedReadOnlyClientRegistry clientReg;


	/**
	 * The advanced claims source.
	 */
	private final AdvancedClaimsSource claimsSource;
	
	
	/**
	 * The authorisation store.
	 */
	private final AuthorizationStore authzStore;


	/**
	 * Creates a new token handler.
	 *
	 * @param tenantResolver        The tenant resolved. Must not be
	 *                              {@code null}.
	 * @param clientAuthenticator   Client authenticator. Must not be
	 *                              {@code null}.
	 * @param allowPublicClients    If {@code true} the token endpoint
	 *                              must allow public clients.
	 * @param allowUnidentifiedClients   If {@code true} the token
	 *                                   endpoint must allow clients for
	 *                                   whom an identifier cannot be
	 *                                   determined.
	 * @param tlsConfig             Reference to TLS configuration, with
	 *                               support for mutual TLS
	 *                               authentication. Must not be
	 *                               {@code null}.
	 * @param clientReg             The client registry. Must not be
	 *                              {@code null}.
	 * @param claimsSource          The advanced claims source. Must not
	 *                              be {@code null}.
	 * @param authzStore            The authorisation store. Must not be
	 *                              {@code null}.
	 */
	public AbstractTokenHandler(final TenantResolver tenantResolver,
				    final ClientAuthenticator clientAuthenticator,
				    final boolean allowPublicClients,
				    final boolean allowUnidentifiedClients,
				    final TLSConfiguration tlsConfig,
				    final ExtendedReadOnlyClientRegistry clientReg,
				    final AdvancedClaimsSource claimsSource,
				    final AuthorizationStore authzStore) {

		// The request context and client resolvers are built once here, and every request handled
		// by a subclass shares them.
		this.requestContextResolver = new RequestContextResolver(tenantResolver);

		// The public and unidentified client flags reach only the client resolver. This class
		// keeps no copy of them.
		this.clientResolver = new ClientResolver(clientReg, null, clientAuthenticator, allowPublicClients, allowUnidentifiedClients);

		// These null checks are asserts, so they only run when assertions are enabled. Without
		// them a null is stored and fails later, at first use.
		assert tlsConfig != null;
		this.tlsConfig = tlsConfig;

		assert clientReg != null;
		this.clientReg = clientReg;

		assert claimsSource != null;
		this.claimsSource = claimsSource;

		assert authzStore != null;
		this.authzStore = authzStore;
	}


	/**
	 * Returns the configured request context resolver.
	 *
	 * @return The request context resolver.
	 */
	public RequestContextResolver getRequestContextResolver() {
		// Always the same instance, created in the constructor.
		return requestContextResolver;
	}


	/**
	 * Returns the configured client resolver.
	 *
	 * @return The client resolver.
	 */
	public ClientResolver getClientResolver() {
		// Always the same instance, built from the registry and authenticator given to the
		// constructor.
		return clientResolver;
	}


	/**
	 * Returns the configured TLS configuration.
	 *
	 * @return The TLS configuration.
	 */
	public TLSConfiguration getTLSConfiguration() {

		return tlsConfig;
	}


	/**
	 * Returns the configured client registry.
	 *
	 * @return The client registry.
	 */
	public ExtendedReadOnlyClientRegistry getClientRegistry() {

		return clientReg;
	}


	/**
	 * Returns the configured advanced claims source.
	 *
	 * @return The advanced claims source.
	 */
	public AdvancedClaimsSource getAdvancedClaimsSource() {

		return claimsSource;
	}


	/**
	 * Returns the configured authorisation store.
	 *
	 * @return The authorisation store.
	 */
	public AuthorizationStore getAuthorizationStore() {

		return authzStore;
	}


	/**
	 * Processes the specified HTTP request.
	 *
	 * @param httpRequest The HTTP request. Must not be {@code null}.
	 *
	 * @return The HTTP response.
	 */
	public abstract HTTPResponse process(final HTTPRequest httpRequest);
}
