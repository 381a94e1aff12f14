package com.nimbusds.openid.connect.provider.reg;

import com.nimbusds.oauth2.sdk.auth.ClientAuthenticationMethod;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Output client metadata adjuster.
 */
public class OutputClientMetadataAdjuster {


	/**
	 * Adjusts the specified RP metadata by examining the input metadata
	 * fields and setting / rewriting output fields.
	 *
	 * @param clientInfo The client information to be returned in the
	 *                   client registration response or directly to the
	 *                   client for inspection. May be {@code null}.
	 */
	public static void adjust(@Nullable OIDCClientInformation clientInfo) {

		if (clientInfo == null) {
			return;
		}

		// Clients that authenticate with self-signed TLS certificates are always marked as having
		// certificate-bound access tokens, whatever value they registered.
		if (ClientAuthenticationMethod.SELF_SIGNED_TLS_CLIENT_AUTH.equals(clientInfo.getMetadata().getTokenEndpointAuthMethod())) {
			clientInfo.getMetadata().setMutualTLSSenderConstrainedAccessTokens(true);
		}
	}
}
