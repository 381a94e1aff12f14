package com.nimbusds.openid.connect.provider.logout.endpoint;

import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.proc.BadJWTException;
import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.util.CollectionUtils;
import com.nimbusds.openid.connect.provider.idtoken.OIDCClientInformationSupplier;
import com.nimbusds.openid.connect.provider.reg.ReadOnlyClientRegistry;
import com.nimbusds.openid.connect.sdk.claims.IDTokenClaimsSet;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.tenants.manager.TenantContext;

import java.util.List;

/**
 * ID Token hint based OpenID Connect client information supplier.
 */
class IDTokenBasedOIDCClientInformationSupplier implements OIDCClientInformationSupplier {


	/**
	 * The client registry.
	 */
	private final ReadOnlyClientRegistry clientRegistry;


	/**
	 * Holds the resolved client information.
	 */
	private OIDCClientInformation resolvedClientInfo;


	/**
	 * Creates a new ID Token hint based OpenID Connect client information
	 * supplier.
	 *
	 * @param clientRegistry The client registry. Must not be
	 *                       {@code null}.
	 */
	public IDTokenBasedOIDCClientInformationSupplier(final ReadOnlyClientRegistry clientRegistry) {
		this.clientRegistry = clientRegistry;
	}


	@Override
	public boolean requiresIDTokenClaimsSet() {
		// Tells the caller to pass the hint's claims in before get is used.
		return true;
	}


	@Override
	public OIDCClientInformation get() {

		// Only set by a successful resolveWithIDTokenClaimsSet call; calling get before that,
		// or after every resolve attempt failed, fails here.
		if (resolvedClientInfo == null) {
			throw new IllegalStateException();
		}

		return resolvedClientInfo;
	}


	@Override
	public void resolveWithIDTokenClaimsSet(final IDTokenClaimsSet idTokenHintClaimsSet, final TenantContext tenantCtx)
			throws BadJWTException {

		List<Audience> audience = idTokenHintClaimsSet.getAudience();

		if (CollectionUtils.isEmpty(audience)) {
			throw new BadJWTException("Missing ID token audience");
		}

		// Exactly one audience is required, so the client is unambiguous; a token issued to
		// several audiences is rejected rather than guessing among them.
		if (audience.size() > 1) {
			throw new BadJWTException("Too many audience values");
		}

		String firstAudString = audience.get(0).getValue();
		if (firstAudString.isBlank()) {
			throw new BadJWTException("Illegal ID token audience value");
		}

		ClientID clientID = new ClientID(firstAudString);

		OIDCClientInformation clientInfo = clientRegistry.getClient(clientID, tenantCtx);
		// An audience naming no registered client in this tenant is treated as a bad token, not as
		// a missing client.
		if (clientInfo == null) {
			throw new BadJWTException("Invalid client ID");
		}

		// Assigned only after every check passes, so a failed resolve leaves any earlier result in
		// place.
		resolvedClientInfo = clientInfo;
	}
}
