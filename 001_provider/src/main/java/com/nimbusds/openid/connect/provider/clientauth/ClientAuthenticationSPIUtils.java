/*
 * Finds client authentication plugins with the service loader and initialises each with the given
 * context: a private_key_jwt certificate verifier, returned only if one is found, and a set of
 * interceptors. Any init failure is logged and rethrown as a ProviderException, which stops
 * loading. The two create methods build context objects that hand the captured request values back
 * to those plugins: client information, authentication ID and issuer, plus the JWS header for the
 * verifier.
 */
package com.nimbusds.openid.connect.provider.clientauth;

import com.nimbusds.common.spi.ServiceLoaderUtility;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.spi.InitContext;
import com.nimbusds.openid.connect.provider.spi.clientauth.ClientAuthenticationID;
import com.nimbusds.openid.connect.provider.spi.clientauth.ClientAuthenticationInterceptor;
import com.nimbusds.openid.connect.provider.spi.clientauth.PrivateKeyJWTCertificateVerifier;
import com.nimbusds.openid.connect.provider.spi.clientauth.PrivateKeyJWTContext;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;

import java.util.Optional;
import java.util.Set;

/**
 * Client authentication SPI utilities.
 */
public class ClientAuthenticationSPIUtils {
	
	
	/**
	 * Loads a custom private_key_jwt certificate verifier.
	 *
	 * @param initCtx The initialisation context. Must not be
	 *                {@code null}.
	 *
	 * @return The private_key_jwt certificate verifier, empty if not
	 *         found.
	 */
	public static Optional<PrivateKeyJWTCertificateVerifier> loadCertificateVerifier(final InitContext initCtx) {
		
		// The null second argument is the default, so a null result means no verifier was found,
		// and the caller gets an empty Optional.
		var verifier = ServiceLoaderUtility.loadSingle(PrivateKeyJWTCertificateVerifier.class, null);
		if (verifier == null) {
			return Optional.empty();
		}
		
		// Init runs before the verifier is returned, so callers only ever receive an initialised
		// instance; the original exception is kept as the cause.
		try {
			verifier.init(initCtx);
		} catch (Exception e) {
			String msg = "Couldn't init private_key_jwt certificate verifier " + verifier.getClass().getCanonicalName() + ": " + e.getMessage();
			ProviderLoggers.MAIN.error("[OP6220] {}", msg);
			throw new ProviderException(msg, e);
		}
		
		// The verifier is returned even when isEnabled() is false, so callers must check that flag
		// themselves.
		ProviderLoggers.MAIN.info("[OP6221] Loaded private_key_jwt certificate verifier: class={} enabled={}", verifier.getClass().getCanonicalName(), verifier.isEnabled());
		return Optional.of(verifier);
	}
	
	
	static PrivateKeyJWTContext createCertificateVerifierContext(final JWSHeader jwsHeader, final OIDCClientInformation clientInfo, final ClientAuthenticationID authID, final Issuer opIssuer) {
		
		// These checks run only when assertions are enabled, so without them null arguments pass
		// through into the context.
		assert jwsHeader != null && clientInfo != null && (authID != null & opIssuer != null);
		
		// The anonymous class captures the final parameters, and each getter returns the same
		// reference it was given.
		return new PrivateKeyJWTContext() {
			@Override
			public JWSHeader getJWSHeader() {
				return jwsHeader;
			}
			
			@Override
			public OIDCClientInformation getOIDCClientInformation() {
				return clientInfo;
			}
			
			@Override
			public ClientAuthenticationID getID() {
				return authID;
			}
			
			@Override
			public Issuer getIssuer() {
				return opIssuer;
			}
		};
	}
	
	
	/**
	 * Loads any client authentication interceptors.
	 *
	 * @param initCtx The initialisation context. Must not be
	 *                {@code null}.
	 *
	 * @return The client authentication interceptors, empty set if
	 *         none available.
	 */
	public static Set<ClientAuthenticationInterceptor> loadInterceptors(final InitContext initCtx) {
		
		// An empty set is returned unchanged, since the loop then has nothing to initialise.
		var interceptors = ServiceLoaderUtility.loadMultiple(ClientAuthenticationInterceptor.class, null);
		
		
		for (var interceptor : interceptors) {
			
			try {
				// The first interceptor whose init throws aborts the whole load, so no
				// interceptors are returned, including those already initialised.
				interceptor.init(initCtx);
				
				ProviderLoggers.MAIN.info("[OP6222] Loaded client authentication interceptor: class={} enabled={}", interceptor.getClass().getSimpleName(), interceptor.isEnabled());
				
			} catch (Exception e) {
				String msg = "Couldn't init client authenticator interceptor " + interceptor.getClass().getCanonicalName() + ":" + e.getMessage();
				ProviderLoggers.MAIN.error("[OP6223] {}", msg);
				throw new ProviderException(msg, e);
			}
		}
		
		return interceptors;
	}
	
	
	static com.nimbusds.openid.connect.provider.spi.clientauth.ClientAuthenticationContext createInterceptorContext(final OIDCClientInformation clientInfo, final ClientAuthenticationID authID, final Issuer opIssuer) {
		
		assert clientInfo != null && authID != null && opIssuer != null;
		
		// Same pattern as the verifier context, without the JWS header.
		return new com.nimbusds.openid.connect.provider.spi.clientauth.ClientAuthenticationContext() {
			
			@Override
			public OIDCClientInformation getOIDCClientInformation() {
				return clientInfo;
			}
			
			
			@Override
			public ClientAuthenticationID getID() {
				return authID;
			}
			
			
			@Override
			public Issuer getIssuer() {
				return opIssuer;
			}
		};
	}
}
