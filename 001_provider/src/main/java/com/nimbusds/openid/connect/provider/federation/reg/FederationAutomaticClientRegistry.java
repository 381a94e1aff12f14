package com.nimbusds.openid.connect.provider.federation.reg;

import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.federation.reg.store.FederationClientIndex;
import com.nimbusds.openid.connect.provider.federation.trust.TrustedFederationClient;
import com.nimbusds.openid.connect.provider.reg.InternalClientRegistration;
import com.nimbusds.openid.connect.provider.reg.PreferredClientIDInUseException;
import com.nimbusds.openid.connect.provider.reg.access.Authorization;
import com.nimbusds.openid.connect.provider.spi.reg.InvalidRegistrationException;
import com.nimbusds.openid.connect.sdk.federation.entities.EntityID;
import com.nimbusds.openid.connect.sdk.federation.registration.ClientRegistrationType;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.utils.LogUtils;

import java.util.Set;

import net.jcip.annotations.ThreadSafe;

/**
 * OpenID Federation 1.0 relying parties (clients) automatic registry and
 * management.
 */
@ThreadSafe
public class FederationAutomaticClientRegistry extends FederationClientRegistry {


	/**
	 * The authorisation to apply to automatically registered RPs.
	 */
	public static final Authorization REG_AUTHORIZATION = new Authorization(Set.of(
		GrantType.AUTHORIZATION_CODE,
		GrantType.REFRESH_TOKEN,
		GrantType.IMPLICIT
	), null, false, false, true, false, false);


	/**
	 * Creates a new OpenID Federation 1.0 relying parties (clients)
	 * registry.
	 *
	 * @param clientReg   The internal client registry. Must not be
	 *                    {@code null}.
	 * @param clientIndex The OpenID Federation 1.0 client index. Must not
	 *                    be {@code null}.
	 */
	public FederationAutomaticClientRegistry(final InternalClientRegistration clientReg,
						 final FederationClientIndex clientIndex) {

		// Fixes the registration type, which selects the expiration rule used when the client is
		// indexed.
		super(ClientRegistrationType.AUTOMATIC, clientReg, clientIndex);
	}


	/**
	 * Registers a client using automatic registration.
	 *
	 * @param trustedClient The federation relying party. Must not be
	 *                      {@code null}.
	 * @param tenantCtx     The tenant context. Must not be {@code null}.
	 *
	 * @return The OIDC client information.
	 *
	 * @throws FederationClientAlreadyRegisteredException If there already
	 *                                                    is a previously
	 *                                                    registered relying
	 *                                                    party with the
	 *                                                    same entity ID.
	 * @throws GeneralException                           If the
	 *                                                    registration
	 *                                                    failed due to an
	 *                                                    invalid resolved
	 *                                                    metadata policy or
	 *                                                    internal provider
	 *                                                    error.
	 */
	public OIDCClientInformation registerAutomatic(final TrustedFederationClient trustedClient,
						       final TenantContext tenantCtx)
		throws FederationClientAlreadyRegisteredException, GeneralException {

		// The leaf entity ID is both the log key and, below, the preferred client ID.
		EntityID rpEID = trustedClient.getTrustChain().getLeafSelfStatement().getEntityID();

		ProviderLoggers.FED_REGISTRATION.info("[OP8018]{} Received automatic registration request from {} with authorities {}", LogUtils.log(tenantCtx), rpEID, trustedClient.getTrustChain().getLeafSelfStatement().getClaimsSet().getAuthorityHints());

		// Resolve the RP metadata, apply the metadata policy  during registration
		OIDCClientMetadata clientMetadata = EffectiveRPMetadataPolicy.resolve(trustedClient, tenantCtx);

		// The LLC entity ID is the preferred client ID
		clientMetadata.setCustomField("preferred_client_id", rpEID.getValue());

		OIDCClientInformation clientInfo;
		try {
			// Registration is limited to code, refresh and implicit grants by the fixed
			// authorisation.
			clientInfo = clientReg.registerClient(clientMetadata, REG_AUTHORIZATION, tenantCtx);

		} catch (PreferredClientIDInUseException e) {
			ProviderLoggers.FED_REGISTRATION.info("[OP8024]{} Automatic client already registered: {}", LogUtils.log(tenantCtx), trustedClient);
			throw new FederationClientAlreadyRegisteredException(rpEID);

		} catch (InvalidRegistrationException e) {
			ProviderLoggers.FED_REGISTRATION.info("[OP8015]{} Couldn't register entity ID {} as automatic client: {}", LogUtils.log(tenantCtx), trustedClient, e.getMessage());
			throw new GeneralException(OAuth2Error.INVALID_REQUEST.setDescription("Invalid client metadata: " + e.getMessage()));
		}

		// With the preferred client ID honoured, the issued client ID equals the entity ID, so the
		// index record stores no separate client ID.
		assert rpEID.toClientID().equals(clientInfo.getID());

		// Indexing happens only after successful registration, so a failed registration leaves no
		// index record.
		indexFederationClient(trustedClient.getTrustChain(), clientInfo, tenantCtx);

		return clientInfo;
	}
}
