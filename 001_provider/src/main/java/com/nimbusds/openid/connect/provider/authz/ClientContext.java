package com.nimbusds.openid.connect.provider.authz;

import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.openid.connect.provider.federation.reg.store.FederationClientIndex;
import com.nimbusds.openid.connect.provider.federation.trust.FederationClientTrustChainResolver;
import com.nimbusds.openid.connect.provider.federation.trust.TrustedFederationClient;
import com.nimbusds.openid.connect.provider.reg.ReadOnlyClientRegistry;
import com.nimbusds.openid.connect.sdk.federation.entities.EntityID;
import com.nimbusds.openid.connect.sdk.federation.registration.ClientRegistrationType;
import com.nimbusds.openid.connect.sdk.op.EndpointName;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.tenants.manager.TenantContext;

import net.jcip.annotations.Immutable;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Client context (registered client or FedAuth auto client).
 */
@Immutable
public final class ClientContext {
	
	
	/**
	 * The OIDC client information.
	 */
	private final OIDCClientInformation clientInfo;
	
	
	/**
	 * {@code true} if the client is an OpenID Federation automatic
	 * client.
	 */
	private final boolean isFederationAutoClient;
	
	
	/**
	 * The trusted federation client if the client is an unregistered
	 * automatic client, {@code null} otherwise.
	 */
	private final @Nullable TrustedFederationClient unregisteredFederationAutoClient;
	
	
	/**
	 * Creates a new client context.
	 *
	 * @param clientInfo                       The OIDC client
	 *                                         information. Not
	 *                                         {@code null}.
	 * @param isFederationAutoClient           {@code true} if the
	 *                                         client is an OpenID
	 *                                         Federation auto
	 *                                         client, else
	 *                                         {@code false}.
	 * @param unregisteredFederationAutoClient The trusted client
	 *                                         information if an
	 *                                         unregistered auto
	 *                                         client, {@code null}
	 *                                         otherwise.
	 */
	private ClientContext(final OIDCClientInformation clientInfo,
		      final boolean isFederationAutoClient,
		      final @Nullable TrustedFederationClient unregisteredFederationAutoClient) {
		
		// The constructor is private so that only the resolve methods create instances. They
		// produce just three shapes: registered (false, null), registered automatic federation
		// client (true, null) and unregistered automatic client (true, trusted client).
		this.clientInfo = clientInfo;
		this.isFederationAutoClient = isFederationAutoClient;
		this.unregisteredFederationAutoClient = unregisteredFederationAutoClient;
	}
	
	
	/**
	 * Gets the client ID.
	 *
	 * @return The client ID.
	 */
	public ClientID getClientID() {
		return clientInfo.getID();
	}
	
	
	/**
	 * Returns {@code true} if the client is an OpenID Federation
	 * automatic client.
	 *
	 * @return {@code true} if the client is an OpenID Federation
	 * automatic client, else {@code false}.
	 */
	public boolean isFederationAutoClient() {
		return isFederationAutoClient;
	}
	
	
	/**
	 * Gets the unregistered OpenID Federation client, if available.
	 *
	 * @return The trusted OpenID Federation client, resolved from the
	 * trust chains, {@code null} if not available.
	 */
	public @Nullable TrustedFederationClient getUnregisteredFederationAutoClient() {
		return unregisteredFederationAutoClient;
	}
	
	
	/**
	 * Gets the OIDC client information.
	 *
	 * @return The OIDC client information.
	 */
	public OIDCClientInformation getOIDCClientInformation() {
		return clientInfo;
	}
	
	
	/**
	 * Resolves the specified (potential) client ID to a client
	 * context.
	 *
	 * <p>An automatic client may be unregistered and not known to the
	 * OP. A trusted OpenID Federation client is then resolved from the
	 * trust chains.
	 *
	 * @param clientID              The client identifier. Not
	 *                              {@code null}.
	 * @param hasSubmittedInlineJAR Specifies if the client has
	 *                              submitted a request object using
	 *                              inline encoding.
	 * @param clientRegistry        The read-only client registry. Not
	 *                              {@code null}.
	 * @param fedClientIndex        The OpenID Federation client index.
	 *                              Not {@code null}.
	 * @param tenantCtx             The tenant context. Not
	 *                              {@code null}.
	 *
	 * @return The client context.
	 *
	 * @throws GeneralException If the potential client ID is not
	 *                          valid.
	 */
	public static ClientContext resolve(final ClientID clientID,
				    final boolean hasSubmittedInlineJAR,
				    final ReadOnlyClientRegistry clientRegistry,
				    final FederationClientIndex fedClientIndex,
				    final TenantContext tenantCtx)
		throws GeneralException {
		
		// The registry is checked first, so a registered client always wins over trust chain
		// resolution for the same ID.
		OIDCClientInformation clientInfo = clientRegistry.getClient(clientID, tenantCtx);
		
		if (clientInfo != null) {
			// Client is registered
			
			if (hasSubmittedInlineJAR) {
				// JAR submitted along with registered client, if the ID is an
				// entity ID for an automatic registered client must ensure metadata
				// policy is not applied, i.e. return a ClientContext with a null
				// federation auto client record to enforce the registered metadata
				
				try {
					// Only a client ID that parses as an entity ID can be a federation automatic
					// client. A ParseException simply means the ordinary registered case applies.
					var entityID = EntityID.parse(clientID);
					
					// Client may be from an OpenID Federation
					if (ClientRegistrationType.AUTOMATIC.equals(fedClientIndex.getFederationClientRegistrationType(entityID, tenantCtx.getTenantID()))) {
						// Enforce registered metadata but return ClientContext with federation auto client flag
						return new ClientContext(clientInfo, true, null);
					}
					
				} catch (ParseException e) {
				
					// Not an entity ID, i.e. not a federation auto client, ignore
				}
			}
			
			// A registered client without an inline request object is never flagged as a
			// federation client, even if its ID is an entity ID.
			return new ClientContext(clientInfo, false, null);
		}
		
		// An unknown client ID is accepted only when it comes with an inline request object.
		// Without one, it is rejected outright.
		if (! hasSubmittedInlineJAR) {
			
			throw new GeneralException("Invalid client ID: " + clientID);
		}
		
		// Unregistered auto client
		
		var autoClient = FederationClientTrustChainResolver.resolveForSuspectedAutomaticClient(clientID, EndpointName.AR, tenantCtx);
		
		// The client information is built from the trust chain metadata, with the metadata policy
		// applied, because the OP has no stored registration for this client.
		var clientInfoWithPolicyApplied = new OIDCClientInformation(clientID, autoClient.getOIDCClientMetadata());
		
		return new ClientContext(clientInfoWithPolicyApplied, true, autoClient);
	}
	
	
	/**
	 * Resolves the client ID of an authorisation GeneralException to
	 * a registered OIDC client context.
	 *
	 * @param e              The general exception. Not {@code null}.
	 * @param clientRegistry The OIDC client registry. Not
	 *                       {@code null}.
	 * @param tenantCtx      The tenant context. Not {@code null}.
	 *
	 * @return The client context.
	 *
	 * @throws GeneralException If the client ID is missing or not
	 *                          valid.
	 */
	public static ClientContext resolve(final GeneralException e,
		      final ReadOnlyClientRegistry clientRegistry,
		      final TenantContext tenantCtx)
		throws GeneralException {
	
		// A general exception without a client ID cannot be mapped to a client context.
		if (e.getClientID() == null) {
			throw new GeneralException("Missing client ID");
		}
		
		OIDCClientInformation clientInfo = clientRegistry.getClient(e.getClientID(), tenantCtx);
		
		if (clientInfo == null) {
			throw new GeneralException("Invalid client ID: " + e.getClientID());
		}
		
		// This path consults only the registry, so the result is never flagged as a federation
		// automatic client.
		return new ClientContext(clientInfo, false, null);
	}
}
