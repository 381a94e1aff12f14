package com.nimbusds.openid.connect.provider.federation.reg;

import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.federation.trust.TrustedFederationClient;
import com.nimbusds.openid.connect.sdk.federation.entities.EntityID;
import com.nimbusds.openid.connect.sdk.federation.entities.FederationMetadataType;
import com.nimbusds.openid.connect.sdk.federation.policy.MetadataPolicy;
import com.nimbusds.openid.connect.sdk.federation.policy.language.PolicyViolationException;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.utils.LogUtils;

/**
 * Effective relying party (client) metadata policy
 */
public class EffectiveRPMetadataPolicy {


	/**
	 * Resolves the effective metadata policy for the specified RP and
	 * applies it to the RP metadata.
	 *
	 * @param trustedClient The federation relying party. Must not be
	 *                      {@code null}.
	 * @param tenantCtx     The tenant context. Must not be {@code null}.
	 *
	 * @return The RP metadata with the effective metadata policy applied.
	 *
	 * @throws GeneralException If the effective RP metadata policy
	 *                          couldn't be resolved or applied.
	 */
	static OIDCClientMetadata resolve(final TrustedFederationClient trustedClient,
					  final TenantContext tenantCtx)
		throws GeneralException {

		// The entity ID comes from the leaf self-statement of the trust chain and is used only for
		// logging.
		EntityID rpEID = trustedClient.getTrustChain().getLeafSelfStatement().getEntityID();

		MetadataPolicy effectiveMetadataRPPolicy;

		// Resolve effective metadata RP policy to apply during registration
		try {
			// Combines the policies of every superior in the chain for the relying party type;
			// conflicting policies fail here.
			effectiveMetadataRPPolicy = trustedClient.getTrustChain().resolveCombinedMetadataPolicy(FederationMetadataType.OPENID_RELYING_PARTY);
		} catch (PolicyViolationException e) {
			ProviderLoggers.FED_REGISTRATION.info("[OP8050]{} Couldn't combine metadata RP policy for entity ID {}: {}", LogUtils.log(tenantCtx), rpEID, e.getMessage());
			// Both failure paths report invalid_request, so the caller sees a client error rather
			// than a server error.
			throw new GeneralException(OAuth2Error.INVALID_REQUEST.setDescription("Federation metadata combination failed: " + e.getMessage()));
		}

		ProviderLoggers.FED_REGISTRATION.info("[OP8051]{} Effective metadata RP policy for entity ID {}: {}", LogUtils.log(tenantCtx), rpEID, effectiveMetadataRPPolicy.toJSONString());

		// Apply to the RP declared metadata
		try {
			// Policy is applied to the JSON form of the declared metadata, then reparsed so the
			// result is validated as client metadata again.
			return OIDCClientMetadata.parse(effectiveMetadataRPPolicy.apply(trustedClient.getOIDCClientMetadata().toJSONObject()));
		} catch (PolicyViolationException | ParseException e) {
			ProviderLoggers.FED_REGISTRATION.info("[OP8052]{} Couldn't apply combined metadata RP policy for entity ID {}: {}", LogUtils.log(tenantCtx), rpEID, e.getMessage());
			throw new GeneralException(OAuth2Error.INVALID_REQUEST.setDescription("Federation metadata RP policy application failed: " + e.getMessage()));
		}

	}
}
