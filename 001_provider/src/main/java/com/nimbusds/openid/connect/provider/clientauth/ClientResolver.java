package com.nimbusds.openid.connect.provider.clientauth;

import com.nimbusds.common.log.LogSanitizer;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.auth.ClientAuthentication;
import com.nimbusds.oauth2.sdk.auth.ClientAuthenticationMethod;
import com.nimbusds.oauth2.sdk.auth.verifier.InvalidClientException;
import com.nimbusds.oauth2.sdk.client.ClientMetadata;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.common.request.context.RequestContext;
import com.nimbusds.openid.connect.provider.federation.reg.FederationAutomaticClientRegistry;
import com.nimbusds.openid.connect.provider.federation.reg.FederationClientAlreadyRegisteredException;
import com.nimbusds.openid.connect.provider.federation.trust.FederationClientTrustChainResolver;
import com.nimbusds.openid.connect.provider.federation.trust.TrustedFederationClient;
import com.nimbusds.openid.connect.provider.reg.ReadOnlyClientRegistry;
import com.nimbusds.openid.connect.provider.spi.clientauth.ClientAuthenticationID;
import com.nimbusds.openid.connect.provider.spi.clientauth.ExposedInvalidClientException;
import com.nimbusds.openid.connect.sdk.op.EndpointName;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.tenants.manager.utils.LogUtils;

import java.util.Objects;

import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * OpenID Connect Provider (OP) OAuth 2.0 client identification and 
 * resolution.
 *
 * <p>Thread-safe.
 */
@ThreadSafe
public class ClientResolver {
	
	
	/**
	 * The client registry.
	 */
	private final ReadOnlyClientRegistry clientReg;
	
	
	/**
	 * The federation automatic client registry. May be {@code null}.
	 */
	private final @Nullable FederationAutomaticClientRegistry fedAutoClientReg;
	
	
	/**
	 * The client authenticator.
	 */
	private final ClientAuthenticator clientAuthenticator;
	
	
	/**
	 * If {@code true} requests from public clients are to be allowed.
	 */
	private final boolean allowPublicClients;
	
	
	/**
	 * If {@code true} unidentified clients will not be rejected by the
	 * authorisation endpoint.
	 */
	private final boolean allowUnidentifiedClients;
	
	
	/**
	 * Creates a new OAuth 2.0 client resolver.
	 *
	 * @param clientReg                The client registry. Must not
	 *                                 be {@code null}.
	 * @param fedAutoClientReg         The automatic federation client
	 *                                 registry. May be {@code null}.
	 * @param clientAuthenticator      The client authenticator. Must
	 *                                 not be {@code null}.
	 * @param allowPublicClients       If {@code true} requests from
	 *                                 public clients are to be
	 *                                 allowed.
	 * @param allowUnidentifiedClients If {@code true} unidentified 
	 *                                 clients will not be rejected by
	 *                                 the authorisation endpoint.
	 */
	public ClientResolver(final ReadOnlyClientRegistry clientReg,
			      final @Nullable FederationAutomaticClientRegistry fedAutoClientReg,
			      final ClientAuthenticator clientAuthenticator,
			      final boolean allowPublicClients,
			      final boolean allowUnidentifiedClients) {
		
		this.clientReg = Objects.requireNonNull(clientReg);
		this.fedAutoClientReg = fedAutoClientReg;
		this.clientAuthenticator = Objects.requireNonNull(clientAuthenticator);
		this.allowPublicClients = allowPublicClients;
		this.allowUnidentifiedClients = allowUnidentifiedClients;
	}
	
	
	/**
	 * Gets the client registry.
	 *
	 * @return The client registry.
	 */
	public ReadOnlyClientRegistry getClientRegistry() {
	
		return clientReg;
	}
	
	
	/**
	 * Returns the federation automatic client registry.
	 *
	 * @return The federation automatic client registry, {@code null} if
	 *         not supported.
	 */
	public @Nullable FederationAutomaticClientRegistry getFederationAutomaticClientRegistry() {
		
		return fedAutoClientReg;
	}
	
	
	/**
	 * Returns {@code true} if the requests from public clients are
	 * allowed, else {@code false}.
	 *
	 * @return {@code true} if the requests from public clients are
	 *         allowed, else {@code false}.
	 */
	public boolean allowsPublicClients() {
		return allowPublicClients;
	}
	
	
	/**
	 * Returns {@code true} if the requests from unidentified clients
	 * are allowed, else {@code false}. This only affects the
	 * authorisation endpoint.
	 *
	 * @return {@code true} if the requests from unidentified clients
	 *         are allowed, else {@code false}.
	 */
	public boolean allowsUnidentifiedClients() {
		return allowUnidentifiedClients;
	}
	
	
	/**
	 * Checks if an identified OpenID Connect client requires
	 * authentication for token endpoint access.
	 *
	 * @param clientMetadata The client registration metadata. Must not
	 *                       be {@code null}.
	 *
	 * @return {@code true} if client authentication is required, else
	 *         {@code false}.
	 */
	public static boolean requiresAuthentication(final ClientMetadata clientMetadata) {
		
		// A null registered method counts as requiring authentication, since only an explicit none
		// equals NONE.
		return ! ClientAuthenticationMethod.NONE.equals(clientMetadata.getTokenEndpointAuthMethod());
	}
	
	
	/**
	 * Resolves an OpenID Connect client from the specified client ID.
	 *
	 * @param idResolver   The client ID resolver. Must not be
	 *                     {@code null}.
	 * @param auth         The client authentication, {@code null} if
	 *                     not available.
	 * @param clientAuthID The client authentication ID. Must not be
	 *                     {@code null}.
	 * @param requestCtx   The request context. Must not be
	 *                     {@code null}.
	 * @param log          The logger. Must not be {@code null}.
	 *
	 * @return The client information and client Auth ID.
	 *
	 * @throws SanitizedInvalidClientException If the specified client
	 *                                         is invalid, couldn't be
	 *                                         identified or
	 *                                         authenticated.
	 */
	public ClientDetails resolve(final ClientIDResolver idResolver,
	                             final @Nullable ClientAuthentication auth,
	                             final ClientAuthenticationID clientAuthID,
				     final RequestContext requestCtx,
				     final Logger log) 
		throws SanitizedInvalidClientException {
		
		// Identify client?
		ClientID clientID = idResolver.getClientID();
		
		// A null client ID is the only path that can yield unidentified client details; every
		// later step assumes a non-null ID.
		if (clientID == null) {
			
			if (! allowUnidentifiedClients) {
				// No auth mechanism set, can't identify client
				log.info("[OP6202]{} Invalid client: Client didn't identify itself: client_auth_id={}",
					new Supplier[]{
						() -> LogUtils.log(requestCtx),
						clientAuthID::getValue});
				throw new SanitizedInvalidClientException(clientAuthID);
			} else {
				return ClientDetails.forUnidentifiedClient(clientAuthID);
			}
		}
		
		// Look up identified client
		OIDCClientInformation clientInfo = getClientRegistry().getClient(clientID, requestCtx);
		
		// Automatic federation registration is attempted only for unregistered clients on the PAR
		// endpoint, and only when authentication was presented, because the trust chain is
		// resolved against the presented auth method. The logger identity is what selects the PAR
		// endpoint here.
		if (clientInfo == null && fedAutoClientReg != null && ProviderLoggers.PAR.equals(log) && auth != null) {
			// Client not registered, try automatic federation client resolution
			try {
				TrustedFederationClient resolvedFedAutoClient = FederationClientTrustChainResolver.resolveForSuspectedAutomaticClient(
					clientID,
					EndpointName.PAR,
					auth.getMethod(),
					requestCtx
				);
				
				// Register OP resolved automatic federation client
				clientInfo = fedAutoClientReg.registerAutomatic(resolvedFedAutoClient, requestCtx);
				
			} catch (GeneralException e) {
				// Only these three error codes reach the client with their message; any other
				// GeneralException is swallowed, leaving clientInfo null so the request fails
				// below as an unknown client ID.
				if (OAuth2Error.INVALID_REQUEST.equals(e.getErrorObject())
					|| OAuth2Error.MISSING_TRUST_ANCHOR.equals(e.getErrorObject())
					|| OAuth2Error.VALIDATION_FAILED.equals(e.getErrorObject())) {
					// Expose these errors to client
					throw SanitizedInvalidClientException.convert(new ExposedInvalidClientException(e.getMessage(), e.getMessage(), null), clientAuthID);
				}
			} catch (FederationClientAlreadyRegisteredException e) {
				// A concurrent or earlier registration leaves clientInfo null here, so this
				// request is still rejected as an unknown client.
				log.debug("[OP2112]{} Federation auto client already registered: {}", LogUtils.log(requestCtx), clientID);
			}
		}
		
		// Also reached when federation resolution failed silently or the client was already
		// registered meanwhile.
		if (clientInfo == null) {
			
			// Client not registered
			log.info("[OP6205]{} Invalid client ID: client_id={} method={} client_auth_id={}",
				new Supplier[]{
					() -> LogUtils.log(requestCtx),
					() -> LogSanitizer.sanitize(clientID),
					() -> auth != null ? auth.getMethod() : ClientAuthenticationMethod.NONE,
					clientAuthID::getValue});
			throw new SanitizedInvalidClientException(clientAuthID);
		}
		
		// Public clients (auth method none) are never passed to the authenticator, even if
		// authentication was presented.
		if (! requiresAuthentication(clientInfo.getMetadata())) {
			
			// No authentication, but public clients allowed?
			if (! allowPublicClients) {
				log.info("[OP6224]{} Public clients not allowed: client_id={} client_auth_id={}",
					new Supplier[]{
						() -> LogUtils.log(requestCtx),
						() -> LogSanitizer.sanitize(clientID),
						clientAuthID::getValue});
				throw new SanitizedInvalidClientException(clientAuthID);
			}
			
			// Client registered, no authentication required
			log.info("[OP6206]{} Identified public client: client_id={} client_auth_id={}",
				new Supplier[]{
					() -> LogUtils.log(requestCtx),
					() -> LogSanitizer.sanitize(clientID),
					clientAuthID::getValue});
			
			return ClientDetails.forPublicClient(clientInfo, clientAuthID);
		}
		
		// Client registered, authentication required
		
		if (auth == null) {
			
			// No authentication provided
			log.info("[OP6203]{} Missing client authentication: client_id={} client_auth_id={}",
				new Supplier[]{
					() -> LogUtils.log(requestCtx),
					() -> LogSanitizer.sanitize(clientID),
					clientAuthID::getValue});
			throw new SanitizedInvalidClientException(clientAuthID);
		}
		
		// Any authentication failure is converted so the client sees only the sanitized error tied
		// to the client auth ID.
		try {
			clientAuthenticator.authenticate(clientInfo, auth, clientAuthID, requestCtx, log);
		} catch (InvalidClientException e) {
			log.info("[OP6203]{} Bad client authentication: {}: client_id={} method={} client_auth_id={}",
				new Supplier[]{
					() -> LogUtils.log(requestCtx),
					e::getMessage,
					() -> LogSanitizer.sanitize(clientID),
					auth::getMethod,
					clientAuthID::getValue});
			
			// Bad authentication
			throw SanitizedInvalidClientException.convert(e, clientAuthID);
		}
		
		log.info("[OP6204]{} Authenticated client: client_id={} method={} client_auth_id={}",
			new Supplier[]{
				() -> LogUtils.log(requestCtx),
				() -> LogSanitizer.sanitize(clientID),
				auth::getMethod,
				clientAuthID::getValue});
		
		// Reached only after the authenticator returned without throwing.
		return ClientDetails.forConfidentialClient(clientInfo, clientAuthID);
	}
}
