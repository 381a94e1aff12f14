package com.nimbusds.openid.connect.provider.clientauth;

import com.nimbusds.authzstore.expended.ExpendedTokenRegistry;
import com.nimbusds.common.log.LogSanitizer;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.oauth2.sdk.auth.ClientAuthentication;
import com.nimbusds.oauth2.sdk.auth.ClientAuthenticationMethod;
import com.nimbusds.oauth2.sdk.auth.JWTAuthentication;
import com.nimbusds.oauth2.sdk.auth.PKITLSClientAuthentication;
import com.nimbusds.oauth2.sdk.auth.SelfSignedTLSClientAuthentication;
import com.nimbusds.oauth2.sdk.auth.TLSClientAuthentication;
import com.nimbusds.oauth2.sdk.auth.verifier.ClientAuthenticationVerifier;
import com.nimbusds.oauth2.sdk.auth.verifier.Context;
import com.nimbusds.oauth2.sdk.auth.verifier.Hint;
import com.nimbusds.oauth2.sdk.auth.verifier.InvalidClientException;
import com.nimbusds.oauth2.sdk.auth.verifier.JWTAudienceCheck;
import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.reg.resources.jwks.RemoteClientJWKSetSource;
import com.nimbusds.openid.connect.provider.spi.clientauth.ClientAuthenticationID;
import com.nimbusds.openid.connect.provider.spi.clientauth.ClientAuthenticationInterceptor;
import com.nimbusds.openid.connect.provider.spi.clientauth.PrivateKeyJWTCertificateVerifier;
import com.nimbusds.openid.connect.provider.token.TokenEndpointConfiguration;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.utils.LogUtils;

import java.net.URI;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Verifies client authentication at the token endpoint.
 */
@ThreadSafe
public class ClientAuthenticator {


	/**
	 * The generic endpoint resolver, {@code null} if none.
	 */
	private final @Nullable GenericEndpointResolver endpointResolver;


	/**
	 * The client public JWK set source for client authentication.
	 */
	private final RemoteClientJWKSetSource remoteClientJWKSetSource;


	/**
	 * The client certificate verifier, {@code null} if none.
	 */
	private final @Nullable PrivateKeyJWTCertificateVerifier certVerifier;


	/**
	 * The registry of expended private_key_jwt client assertion JWT IDs.
	 */
	private final ExpendedTokenRegistry expendedTokenRegistry;


	/**
	 * The SPI-enabled interceptors for client authentication handling.
	 */
	private final Set<ClientAuthenticationInterceptor> interceptors;


	/**
	 * Creates a new client authenticator.
	 *
	 * @param endpointResolver       The generic endpoint resolver,
	 *                               {@code null} if none.
	 * @param remoteClientJWKSetSource        The client public JWK set
	 *                               source for client authentication.
	 *                               Must not be {@code null}.
	 * @param certVerifier           The client certificate verifier,
	 *                               {@code null} if none.
	 * @param expendedTokenRegistry  The registry of expended
	 *         	                     private_key_jwt client assertion JWT
	 *                               IDs. Must not be {@code null}.
	 * @param interceptors           The SPI-enabled interceptors for
	 *                               client authentication handling.
	 */
	public ClientAuthenticator(final @Nullable GenericEndpointResolver endpointResolver,
				   final RemoteClientJWKSetSource remoteClientJWKSetSource,
				   final @Nullable PrivateKeyJWTCertificateVerifier certVerifier,
				   final ExpendedTokenRegistry expendedTokenRegistry,
				   final Set<ClientAuthenticationInterceptor> interceptors) {

		this.endpointResolver = endpointResolver;
		this.remoteClientJWKSetSource = Objects.requireNonNull(remoteClientJWKSetSource);
		this.certVerifier = certVerifier;
		this.expendedTokenRegistry = Objects.requireNonNull(expendedTokenRegistry);
		this.interceptors = Objects.requireNonNull(interceptors);
	}


	/**
	 * Returns the remote client JWK set source.
	 *
	 * @return The remote client JWK set source.
	 */
	public RemoteClientJWKSetSource getRemoteClientJWKSetSource() {
		return remoteClientJWKSetSource;
	}


	/**
	 * Creates a new client authentication verifier for the specified
	 * tenant.
	 *
	 * @param clientInfo    The client information. Must not be
	 *                      {@code null}.
	 * @param tenantCtx     The tenant context. must not be {@code null}.
	 *
	 * @return The client authentication verifier.
	 */
	protected ClientAuthenticationVerifier<ClientAuthenticationContext> createClientAuthenticationVerifier(final OIDCClientInformation clientInfo,
															       final TenantContext tenantCtx) {

		// The JWT audience check mode is resolved per client and tenant, and it decides which
		// audiences are accepted below.
		JWTAudienceCheck audCheck = JWTAudienceCheckResolver.resolve(clientInfo, TokenEndpointConfiguration.from(tenantCtx), tenantCtx.getTenantID());

		Set<Audience> expectedAudience = new HashSet<>();

		// Accept issuer
		expectedAudience.add(new Audience(tenantCtx.getIssuer()));

		// The token endpoint and its aliases count as valid audiences only in LEGACY mode and only
		// with a resolver. Otherwise the issuer is the only one accepted.
		if (endpointResolver != null && JWTAudienceCheck.LEGACY.equals(audCheck)) {
			// Accept token endpoint when auth is performed with LEGACY JWT aud
			expectedAudience.add(new Audience(endpointResolver.resolveEndpointURI(tenantCtx.getIssuer())));

			// Accept any extra audience URIs for JWT auth
			for (URI endpointAlias : endpointResolver.resolveExtraAudienceURIsForJWTAuth(tenantCtx.getIssuer())) {
				expectedAudience.add(new Audience(endpointAlias));
			}
		}

		return new ClientAuthenticationVerifier<>(
			new CredentialsSelector(remoteClientJWKSetSource, certVerifier),
			new ClientX509CertificateSubjectDNBindingVerifier(),
			expectedAudience,
			audCheck,
			TokenEndpointConfiguration.from(tenantCtx).authJWTPreventReplay ? new JTIChecker(expendedTokenRegistry) : null,
			TokenEndpointConfiguration.from(tenantCtx).authJWTExpMaxAhead);
	}


	private static void ensureRequestedAuthMethodMatchesRegistered(final ClientAuthenticationMethod authMethod,
								       final OIDCClientInformation clientInfo)
		throws InvalidClientException {

		// The client must use its registered token endpoint auth method
		if (! authMethod.equals(clientInfo.getOIDCMetadata().getTokenEndpointAuthMethod())) {
			// This applies even to a method the tenant permits. The client must use exactly the
			// method it registered with.
			throw InvalidClientException.NOT_REGISTERED_FOR_AUTH_METHOD;
		}
	}


	/**
	 * Verifies the specified client authentication.
	 *
	 * @param clientInfo   The client information. Must not be
	 *                     {@code null}.
	 * @param clientAuth   The client authentication. Must not be
	 *                     {@code null}.
	 * @param clientAuthID The client authentication ID. Must not be
	 *                     {@code null}.
	 * @param tenantCtx    The tenant context. Must not be {@code null}.
	 * @param log          The logger to use. Must not be {@code null}.
	 *
	 * @throws InvalidClientException On a client authentication error.
	 */
	public void authenticate(final OIDCClientInformation clientInfo,
				 final ClientAuthentication clientAuth,
				 final ClientAuthenticationID clientAuthID,
				 final TenantContext tenantCtx,
				 final Logger log)
		throws InvalidClientException {

		assert clientInfo != null && clientAuth != null && clientAuthID != null && tenantCtx != null && log != null;

		log.debug("[OP6000]{} Attempting {} for client_id={} client_auth_id={}",
			  () -> LogUtils.log(tenantCtx),
			  clientAuth::getMethod,
			  () -> LogSanitizer.sanitize(clientAuth.getClientID()),
			  () -> clientAuthID);

		TokenEndpointConfiguration config = TokenEndpointConfiguration.from(tenantCtx);

		ClientAuthentication adjustedAuth;

		// When self-signed TLS auth is enabled, PKI TLS auth is reinterpreted as self-signed. This
		// happens before the method checks, so those checks see the converted method.
		if (config.authMethods.contains(ClientAuthenticationMethod.SELF_SIGNED_TLS_CLIENT_AUTH)) {
			// Self-signed TLS client auth. explicitly supported,
			// convert PKI to self-signed TLS client auth.
			adjustedAuth = convertPKIToSelfSignedAuth(clientAuth);
		} else {
			// Keep the client auth as is
			adjustedAuth = clientAuth;
		}

		try {
			// Check allowed auth methods

			if (! config.authMethods.contains(adjustedAuth.getMethod())) {
				// Thrown as an unsupported method. The catch below handles it only if it is an
				// InvalidClientException subtype, since only those reach the interceptors.
				throw new UnsupportedClientAuthenticationException(adjustedAuth.getMethod());
			}

			if (adjustedAuth instanceof JWTAuthentication) {

				JWSAlgorithm jwsAlg = ((JWTAuthentication) adjustedAuth).getClientAssertion().getHeader().getAlgorithm();

				// A null algorithm list means any JWS algorithm is accepted.
				if (config.authJWSAlgs != null && ! config.authJWSAlgs.contains(jwsAlg)) {
					throw new UnsupportedClientAuthenticationException(jwsAlg);
				}
			}

			// The converted method is compared against the registered one. A client registered for
			// PKI TLS auth would therefore fail while self-signed auth is enabled.
			ensureRequestedAuthMethodMatchesRegistered(adjustedAuth.getMethod(), clientInfo);

			Context<ClientAuthenticationContext> authCtx = new Context<>();
			authCtx.set(new ClientAuthenticationContext(clientAuthID, clientInfo, tenantCtx));

			// The hint tells the verifier that the client's keys come from a remote JWK set URI.
			Set<Hint> verifierHints = clientInfo.getMetadata().getJWKSetURI() != null ? Collections.singleton(Hint.CLIENT_HAS_REMOTE_JWK_SET) : Collections.emptySet();

			try {
				createClientAuthenticationVerifier(clientInfo, tenantCtx).verify(adjustedAuth, verifierHints, authCtx);

			} catch (JOSEException e) {
				// Key or crypto processing errors are server-side failures, not client errors, so
				// they bypass the interceptor error notification.
				throw new ProviderException(e.getMessage(), e);
			}

			for (ClientAuthenticationInterceptor interceptor: interceptors) {
				if (! interceptor.isEnabled()) {
					continue;
				}

				// Interceptors receive the original authentication, not the converted one.
				interceptor.interceptSuccess(clientAuth,
							     ClientAuthenticationSPIUtils.createInterceptorContext(clientInfo, clientAuthID, tenantCtx.getIssuer()));
			}

		} catch (InvalidClientException e) {

			// Notify the enabled interceptors of the error
			for (ClientAuthenticationInterceptor interceptor: interceptors) {
				if (! interceptor.isEnabled()) {
					continue;
				}

				interceptor.interceptError(clientAuth, e,
							   ClientAuthenticationSPIUtils.createInterceptorContext(clientInfo, clientAuthID, tenantCtx.getIssuer()));
			}

			// The error is rethrown after all enabled interceptors have been notified. An
			// interceptor that throws stops this rethrow and replaces the exception.
			throw e;
		}
	}


	/**
	 * Keeps the client ID and certificate. Any authentication other than PKI TLS is returned
	 * unchanged.
	 */
	private static ClientAuthentication convertPKIToSelfSignedAuth(final ClientAuthentication auth) {

		if (! (auth instanceof PKITLSClientAuthentication)) {
			return auth;
		}

		TLSClientAuthentication tlsAuth = (TLSClientAuthentication)auth;

		X509Certificate cert = tlsAuth.getClientX509Certificate();

		return new SelfSignedTLSClientAuthentication(auth.getClientID(), cert);
	}
}
