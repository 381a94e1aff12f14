package com.nimbusds.openid.connect.provider.clientauth;

import com.nimbusds.authzstore.expended.ExpendedTokenRegistry;
import com.nimbusds.oauth2.sdk.auth.ClientAuthenticationMethod;
import com.nimbusds.oauth2.sdk.auth.verifier.Context;
import com.nimbusds.oauth2.sdk.auth.verifier.ExpendedJTIChecker;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.JWTID;

import java.util.Date;
import java.util.Objects;

import net.jcip.annotations.ThreadSafe;

/**
 * Prevents the replay of client authentication JWTs (private_key_jwt and
 * client_secret_jwt) by recording their JWT IDs ({@code jti}) in the
 * expended token registry of the authorisation store until they expire.
 * The JWT IDs are scoped by tenant and client.
 */
@ThreadSafe
public class JTIChecker implements ExpendedJTIChecker<ClientAuthenticationContext> {
	
	
	/**
	 * The expended token registry.
	 */
	private final ExpendedTokenRegistry registry;
	
	
	/**
	 * Creates a new JWT ID checker.
	 *
	 * @param registry The expended token registry. Must not be
	 *                 {@code null}.
	 */
	public JTIChecker(final ExpendedTokenRegistry registry) {
		this.registry = Objects.requireNonNull(registry);
	}
	
	
	private static String composeKey(final JWTID jti, final ClientID clientID, final Context<ClientAuthenticationContext> context) {
		
		ClientAuthenticationContext authCtx = context != null ? context.get() : null;
		Object tid = authCtx != null ? authCtx.getTenantContext().getTenantID() : null;
		return "client-auth-jti:" + (tid != null ? tid + ":" : "") + clientID.getValue() + ":" + jti.getValue();
	}
	
	
	@Override
	public boolean isExpended(final JWTID jti,
				  final ClientID clientID,
				  final ClientAuthenticationMethod method,
				  final Context<ClientAuthenticationContext> context) {
		
		return registry.isExpended(composeKey(jti, clientID, context));
	}
	
	
	@Override
	public void markExpended(final JWTID jti,
				 final Date exp,
				 final ClientID clientID,
				 final ClientAuthenticationMethod method,
				 final Context<ClientAuthenticationContext> context) {
		
		registry.markExpended(composeKey(jti, clientID, context), exp != null ? exp.toInstant() : null);
	}
}
