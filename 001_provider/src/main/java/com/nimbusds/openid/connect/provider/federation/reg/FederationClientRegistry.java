package com.nimbusds.openid.connect.provider.federation.reg;

import com.nimbusds.common.log.LogSanitizer;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.federation.FederationConfiguration;
import com.nimbusds.openid.connect.provider.federation.reg.store.FederationClientIndex;
import com.nimbusds.openid.connect.provider.reg.InternalClientRegistration;
import com.nimbusds.openid.connect.sdk.federation.entities.EntityID;
import com.nimbusds.openid.connect.sdk.federation.registration.ClientRegistrationType;
import com.nimbusds.openid.connect.sdk.federation.trust.TrustChain;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.utils.LogUtils;

import java.time.Instant;

/** Package-private federation client registry utils. */
abstract class FederationClientRegistry {


	/**
	 * The client registration type.
	 */
	protected final ClientRegistrationType type;

	/**
	 * The OpenID Connect client registration.
	 */
	protected final InternalClientRegistration clientReg;

	/**
	 * The federation client index.
	 */
	protected final FederationClientIndex clientIndex;


	/**
	 * Creates a new package-private federation client registry.
	 *
	 * @param type      The registration type. Must be explicit or
	 *                  automatic.
	 * @param clientReg The client registration. Must not be
	 *                  {@code null}.
	 * @param clientIndex           The federation client entity index.
	 *                              Must not be {@code null}.
	 */
	FederationClientRegistry(final ClientRegistrationType type,
				 final InternalClientRegistration clientReg,
				 final FederationClientIndex clientIndex) {

		// Only explicit and automatic registrations are accepted; the index stores the type and
		// expiration is resolved differently for each.
		assert ClientRegistrationType.EXPLICIT.equals(type) || ClientRegistrationType.AUTOMATIC.equals(type);
		this.type = type;

		assert clientReg != null;
		this.clientReg = clientReg;

		assert clientIndex != null;
		this.clientIndex = clientIndex;
	}


	/**
	 * Returns the federation client index.
	 *
	 * @return The federation client index, never {@code null}.
	 */
	public FederationClientIndex getFederationClientIndex() {

		 return clientIndex;
	}
	
	
	/** 
	 * Indexes a registered federation client.
	 *
	 * @param trustChain The trust chain.
	 * @param clientInfo The registered client information.
	 * @param tenantCtx  The tenant context.
	 */
	void indexFederationClient(final TrustChain trustChain,
				   final OIDCClientInformation clientInfo,
				   final TenantContext tenantCtx) {

		final Instant exp;

		// Automatic clients get a fixed lifetime from the tenant configuration when it is
		// positive; zero or negative falls back to the trust chain expiration, as explicit clients
		// always do.
		if (ClientRegistrationType.AUTOMATIC.equals(type)) {

			FederationConfiguration config = FederationConfiguration.from(tenantCtx);

			if (config.autoClientLifetime > 0) {
				// For example, a lifetime of 3600 gives an index expiration one hour from now,
				// regardless of when the trust chain expires.
				exp = Instant.now().plusSeconds(config.autoClientLifetime);
			} else {
				exp = trustChain.resolveExpirationTime().toInstant();
			}

		} else {
			exp = trustChain.resolveExpirationTime().toInstant();
		}
		
		final EntityID entityID = trustChain.getLeafConfiguration().getEntityID();
		// The client ID is stored only when it differs from the one derived from the entity ID;
		// null means the entity ID itself serves as client ID.
		clientIndex.add(
			new FederationClient(
				entityID,
				trustChain.getTrustAnchorEntityID(),
				type,
				entityID.toClientID().equals(clientInfo.getID()) ? null : clientInfo.getID(),
				clientInfo.getIDIssueDate().toInstant(),
				exp,
				null
			),
			tenantCtx.getTenantID());

		// The logged exp is the expiration stored in the index.
		ProviderLoggers.FED_REGISTRATION.info("[OP8014]{} Registered entity {} as " + type + " client with client_id={} exp={}",
			LogUtils.log(tenantCtx),
			trustChain.getLeafConfiguration().getEntityID(),
			LogSanitizer.sanitize(clientInfo.getID(), 100),
			exp.getEpochSecond());
	}

}
