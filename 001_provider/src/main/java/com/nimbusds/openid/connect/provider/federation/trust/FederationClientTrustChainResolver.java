package com.nimbusds.openid.connect.provider.federation.trust;

import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.auth.ClientAuthenticationMethod;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.federation.FederationConfiguration;
import com.nimbusds.openid.connect.provider.federation.reg.validators.AutomaticRPMetadataValidator;
import com.nimbusds.openid.connect.provider.federation.reg.validators.RPMetadataPresentValidator;
import com.nimbusds.openid.connect.sdk.federation.entities.EntityID;
import com.nimbusds.openid.connect.sdk.federation.entities.EntityStatement;
import com.nimbusds.openid.connect.sdk.federation.entities.FederationMetadataType;
import com.nimbusds.openid.connect.sdk.federation.registration.ClientRegistrationType;
import com.nimbusds.openid.connect.sdk.federation.trust.DefaultEntityStatementRetriever;
import com.nimbusds.openid.connect.sdk.federation.trust.InvalidEntityMetadataException;
import com.nimbusds.openid.connect.sdk.federation.trust.ResolveException;
import com.nimbusds.openid.connect.sdk.federation.trust.TrustChain;
import com.nimbusds.openid.connect.sdk.federation.trust.TrustChainResolver;
import com.nimbusds.openid.connect.sdk.federation.trust.TrustChainSet;
import com.nimbusds.openid.connect.sdk.op.EndpointName;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.utils.LogUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Federation client trust chain resolver.
 */
public class FederationClientTrustChainResolver {
	
	
	/**
	 * The RP metadata present validator.
	 */
	static final RPMetadataPresentValidator RP_METADATA_PRESENT_VALIDATOR = new RPMetadataPresentValidator();
	
	
	/**
	 * The automatic client RP metadata validator.
	 */
	static final AutomaticRPMetadataValidator AUTO_RP_METADATA_VALIDATOR = new AutomaticRPMetadataValidator();
	
	
	/**
	 * Creates a new trust chain resolver.
	 *
	 * @param config An enabled federation configuration. Must not be
	 *               {@code null}.
	 *
	 * @return The trust chain resolver.
	 */
	static TrustChainResolver createTrustChainResolver(final FederationConfiguration config) {
		
		// Callers must have checked that federation is enabled; the explicit path does not check
		// this itself.
		assert config.enable;
		
		Map<EntityID,JWKSet> trustAnchors = new HashMap<>();
		for (EntityID anchor :  config.trustAnchors) {
			// A null JWK set is put in for each anchor; the resolver is left to obtain the anchor
			// keys itself.
			trustAnchors.put(anchor, null);
		}
		
		// A new retriever per call keeps the recorded request list specific to one resolution,
		// which the OP8012 log reads.
		return new TrustChainResolver(
			trustAnchors,
			config.constraints,
			new DefaultEntityStatementRetriever(config.httpRequestTimeout, config.httpReadTimeout)
		);
	}
	
	
	/**
	 * Resolves the trust chains for an explicit client.
	 *
	 * @param clientRegistrationStatement The federation client
	 *                                    registration statement.
	 * @param tenantCtx                   The tenant context. Must
	 *                                    not be {@code null}.
	 *
	 * @return The trusted federation client.
	 *
	 * @throws GeneralException If the RP metadata is invalid or the
	 *                          trust chain cannot be resolved.
	 */
	public static TrustedFederationClient resolveForExplicitClient(final EntityStatement clientRegistrationStatement,
								       final TenantContext tenantCtx)
		throws GeneralException {
		
		FederationConfiguration config = FederationConfiguration.from(tenantCtx);
		
		EntityID rpEID = clientRegistrationStatement.getEntityID();
		
		try {
			// Only presence is checked here; unlike automatic clients, no auth method, grant type
			// or JWK rules are enforced on explicit registrations.
			RP_METADATA_PRESENT_VALIDATOR.validate(clientRegistrationStatement.getEntityID(), clientRegistrationStatement.getClaimsSet().getMetadata(FederationMetadataType.OPENID_RELYING_PARTY));
		} catch (InvalidEntityMetadataException e) {
			ProviderLoggers.FED_REGISTRATION.info("[OP8010]{} Trust chain resolution for entity ID {} failed: {}", LogUtils.log(tenantCtx), rpEID, e.getMessage());
			throw new GeneralException(OAuth2Error.INVALID_REQUEST.setDescription(e.getMessage()));
		}
		
		// Parses before any network resolution, so malformed metadata fails fast as
		// invalid_request without fetching statements.
		OIDCClientMetadata clientMetadata = parseOIDCClientMetadata(clientRegistrationStatement, tenantCtx);
		
		TrustChainResolver trustChainResolver = createTrustChainResolver(config);
		
		TrustChainSet trustChainSet;
		
		try {
			trustChainSet = trustChainResolver.resolveTrustChains(clientRegistrationStatement);
			
		} catch (ResolveException e) {
			// The cast holds because createTrustChainResolver always supplies a
			// DefaultEntityStatementRetriever.
			ProviderLoggers.FED_REGISTRATION.info("[OP8012]{} Trust chain resolution for entity ID {} failed: {}: Fetched URIs: {}", LogUtils.log(tenantCtx), rpEID, e.getMessage(), ((DefaultEntityStatementRetriever)trustChainResolver.getEntityStatementRetriever()).getRecordedRequests());
			// The resolve error detail is logged but kept out of the client-facing description; a
			// 401 is returned.
			throw new GeneralException(OAuth2Error.UNAUTHORIZED_CLIENT.setDescription("Trust chain resolution failed").setHTTPStatusCode(401));
		}
		
		logResolvedTrustChains(trustChainSet, ClientRegistrationType.EXPLICIT, tenantCtx);
		
		// When several chains resolve, the shortest is chosen, the same as for automatic clients.
		TrustChain trustChain = trustChainSet.getShortest();
		
		logSelectedTrustChain(trustChain, ClientRegistrationType.EXPLICIT, tenantCtx);
		
		// Metadata comes from the submitted registration statement, not from the resolved chain.
		return new TrustedFederationClient(trustChain, clientMetadata);
	}
	
	
	/**
	 * Resolves the trust chains for a suspected automatic client that
	 * authenticated with the specified method.
	 *
	 * @param clientID     The client ID. Must not be {@code null}.
	 * @param endpointName The endpoint name. Must not be {@code null}.
	 * @param authMethod   The client authentication method. Must not be
	 *                     {@code null}.
	 * @param tenantCtx    The tenant context. Must not be
	 *                     {@code null}.
	 *
	 * @return The trusted federation client.
	 *
	 * @throws GeneralException If the trust chain cannot be
	 *                          resolved.
	 */
	public static TrustedFederationClient resolveForSuspectedAutomaticClient(final ClientID clientID,
										 final EndpointName endpointName,
										 final ClientAuthenticationMethod authMethod,
										 final TenantContext tenantCtx)
		throws GeneralException {
		
		return resolveForSuspectedAutomaticClient(clientID, endpointName, tenantCtx);
	}
	
	
	/**
	 * Resolves the trust chains for a suspected automatic client.
	 *
	 * @param clientID     The client ID. Must not be {@code null}.
	 * @param endpointName The endpoint name. Must be
	 *                     {@link com.nimbusds.openid.connect.sdk.op.EndpointName#AR}
	 *                     or
	 *                     {@link com.nimbusds.openid.connect.sdk.op.EndpointName#PAR}.
	 * @param tenantCtx    The tenant context. Must not be
	 *                     {@code null}.
	 *
	 * @return The trusted federation client.
	 *
	 * @throws GeneralException If the trust chain cannot be
	 *                          resolved.
	 */
	public static TrustedFederationClient resolveForSuspectedAutomaticClient(final ClientID clientID,
										 final EndpointName endpointName,
										 final TenantContext tenantCtx)
		throws GeneralException {
		
		EntityID entityID;
		
		try {
			// An automatic client's client ID must itself be an entity ID; anything that does not
			// parse is rejected before any configuration lookup.
			entityID = EntityID.parse(clientID);
		} catch (ParseException e) {
			throw new GeneralException("Invalid client ID: " + clientID);
		}
		
		assert EndpointName.AR.equals(endpointName) || EndpointName.PAR.equals(endpointName);
		
		FederationConfiguration config = FederationConfiguration.from(tenantCtx);
		
		if (! config.enable) {
			throw new GeneralException("Federation disabled");
		}
		
		if (! config.clientRegistrationTypes.contains(ClientRegistrationType.AUTOMATIC)) {
			throw new GeneralException("Federation with automatic clients disabled");
		}
		
		// An empty auth method set for this endpoint turns automatic clients off at that endpoint
		// only.
		if (config.autoClientAuthMethods.get(endpointName).isEmpty()) {
			throw new GeneralException("Federation with automatic clients at " + endpointName + " disabled");
		}
		
		TrustChainResolver trustChainResolver = createTrustChainResolver(config);
		
		TrustChainSet trustChainSet;
		
		try {
			// The automatic validator is passed to the resolver, so metadata rules are checked as
			// part of chain resolution.
			trustChainSet = trustChainResolver.resolveTrustChains(entityID, AUTO_RP_METADATA_VALIDATOR);
			
		} catch (InvalidEntityMetadataException e) {
			ProviderLoggers.FED_REGISTRATION.info("[OP8010]{} Trust chain resolution for entity ID {} failed: {}", LogUtils.log(tenantCtx), entityID, e.getMessage());
			// Both metadata and resolution failures map to validation_failed, and the message is
			// passed to the client.
			throw new GeneralException(OAuth2Error.VALIDATION_FAILED.setDescription(e.getMessage()));
			
		} catch (ResolveException e) {
			ProviderLoggers.FED_REGISTRATION.info("[OP8012]{} Trust chain resolution for entity ID {} failed: {}: Fetched URIs: {}", LogUtils.log(tenantCtx), entityID, e.getMessage(), ((DefaultEntityStatementRetriever)trustChainResolver.getEntityStatementRetriever()).getRecordedRequests());
			throw new GeneralException(OAuth2Error.VALIDATION_FAILED.setDescription(e.getMessage()));
		}
		
		logResolvedTrustChains(trustChainSet, ClientRegistrationType.AUTOMATIC, tenantCtx);
		
		TrustChain trustChain = trustChainSet.getShortest();
		
		logSelectedTrustChain(trustChain, ClientRegistrationType.AUTOMATIC, tenantCtx);
		
		// Metadata is parsed again from the leaf self-statement of the chosen chain; the
		// validator's parsed copy with defaults applied is not kept.
		OIDCClientMetadata clientMetadata = parseOIDCClientMetadata(trustChain.getLeafSelfStatement(), tenantCtx);
		
		return new TrustedFederationClient(trustChain, clientMetadata);
	}
	
	
	/**
	 * Parses the OpenID Connect client metadata from the specified
	 * entity statement.
	 *
	 * @param entityStatement The entity statement to parse.
	 * @param tenantCtx       The tenant context. Must not be
	 *                        {@code null}.
	 *
	 * @return The OpenID Connect client metadata.
	 *
	 * @throws GeneralException If the client metadata cannot be
	 *                          parsed.
	 */
	static OIDCClientMetadata parseOIDCClientMetadata(final EntityStatement entityStatement,
							  final TenantContext tenantCtx)
		throws GeneralException {
		
		try {
			// A null metadata object from the statement is passed to the parser unchanged; on the
			// explicit path the presence check has already ruled this out.
			return OIDCClientMetadata.parse(entityStatement.getClaimsSet().getMetadata(FederationMetadataType.OPENID_RELYING_PARTY));
		} catch (ParseException e) {
			ProviderLoggers.FED_REGISTRATION.info("[OP8011]{} Invalid RP metadata for entity ID {}: {}", LogUtils.log(tenantCtx), entityStatement.getEntityID(), e.getMessage());
			throw new GeneralException(OAuth2Error.INVALID_REQUEST.setDescription(e.getMessage()));
		}
	}
	
	
	/**
	 * Logs the resolved trust chains.
	 *
	 * @param trustChainSet The trust chain set. Must not be
	 *                      {@code null}.
	 * @param type          The client registration type. Must not be
	 *                      {@code null}.
	 * @param tenantCtx     The tenant context. Must not be
	 *                      {@code null}.
	 */
	static void logResolvedTrustChains(final TrustChainSet trustChainSet,
					   final ClientRegistrationType type,
					   final TenantContext tenantCtx) {
		
		// Chains are numbered from 1 in iteration order; positions within a chain also count from
		// 1, starting at the leaf.
		ProviderLoggers.FED_REGISTRATION.info("[OP8025]{} Resolved {} trust chains ({} client): ", LogUtils.log(tenantCtx), trustChainSet.size(), type);
		
		int numChain = 0;
		for (TrustChain chain: trustChainSet) {
			numChain++;
			ProviderLoggers.FED_REGISTRATION.info("[OP8026]{} Trust chain [{}] anchor ({} client): {}", LogUtils.log(tenantCtx), numChain, type, chain.getTrustAnchorEntityID());
			
			Iterator<EntityStatement> it = chain.iteratorFromLeaf();
			int chainPos = 0;
			while (it.hasNext()) {
				chainPos++;
				EntityStatement stmt = it.next();
				ProviderLoggers.FED_REGISTRATION.info("[OP8026]{} Trust chain [{}][{}] entity ({} client): {}", LogUtils.log(tenantCtx), numChain, chainPos, type, stmt.getEntityID());
				// Logs each full claims set at info level, so log volume grows with chain length.
				ProviderLoggers.FED_REGISTRATION.info("[OP8026]{} Trust chain [{}][{}] statement ({} client): {}", LogUtils.log(tenantCtx), numChain, chainPos, type, stmt.getClaimsSet().toJSONString());
			}
		}
	}
	
	
	/**
	 * Logs the selected trust chain.
	 *
	 * @param trustChain The selected trust chain. Must not be
	 *                   {@code null}.
	 * @param type       The client registration type. Must not be
	 *                   {@code null}.
	 * @param tenantCtx  The tenant context. Must not be
	 *                   {@code null}.
	 */
	static void logSelectedTrustChain(final TrustChain trustChain,
					  final ClientRegistrationType type,
					  final TenantContext tenantCtx) {
		// The exp shown is resolved over the whole chain rather than read from a single statement.
		ProviderLoggers.FED_REGISTRATION.info("[OP8013]{} Selected trust chain for entity ID {} ({} client) with anchor {} and exp {}", LogUtils.log(tenantCtx), trustChain.getLeafSelfStatement().getEntityID(), type, trustChain.getTrustAnchorEntityID(), trustChain.resolveExpirationTime());
	}
}
