package com.nimbusds.openid.connect.provider.clientauth;

import com.nimbusds.oauth2.sdk.auth.verifier.JWTAudienceCheck;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.token.TokenEndpointConfiguration;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.utils.LogUtils;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Resolves the audience check for client authentication JWTs
 * (private_key_jwt and client_secret_jwt).
 */
public final class JWTAudienceCheckResolver {
	
	
	/**
	 * Resolves the JWT audience check for the specified client.
	 *
	 * @param clientInfo The client information. Must not be {@code null}.
	 * @param config     The token endpoint configuration. Must not be
	 *                   {@code null}.
	 * @param tid        The tenant ID, {@code null} if none.
	 *
	 * @return The JWT audience check.
	 */
	public static JWTAudienceCheck resolve(final OIDCClientInformation clientInfo,
					       final TokenEndpointConfiguration config,
					       final @Nullable TID tid) {
		
		JWTAudienceCheck check = config.authJWTAudienceCheck;
		ProviderLoggers.TOKEN.trace("[OP6030]{} Client authentication JWT audience check for client_id={}: {}", LogUtils.log(tid), clientInfo.getID(), check);
		return check;
	}
	
	
	private JWTAudienceCheckResolver() {}
}
