package com.nimbusds.openid.connect.provider.token;

import com.nimbusds.common.config.ConfigurationException;
import com.nimbusds.common.config.LoggableConfiguration;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.oauth2.sdk.auth.ClientAuthenticationMethod;
import com.nimbusds.oauth2.sdk.auth.verifier.JWTAudienceCheck;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.ProviderSpec;
import com.nimbusds.tenants.manager.TenantContext;
import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

import net.jcip.annotations.Immutable;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * OpenID Provider token endpoint configuration.
 */
@Immutable
public final class TokenEndpointConfiguration implements LoggableConfiguration {
	
	
	/**
	 * Client authentication methods.
	 */
	public final Set<ClientAuthenticationMethod> authMethods;
	
	
	/**
	 * Client authentication JWS algorithms, {@code null} if no JWT
	 * based client authentication method is enabled.
	 */
	public final Set<JWSAlgorithm> authJWSAlgs;


	/**
	 * Require a client X.509 certificate. False if the property isn't
	 * specified.
	 */
	public final boolean requireClientX509Cert;


	/**
	 * Prevents replay of client authentication JWTs (private_key_jwt and
	 * client_secret_jwt) by recording their JWT IDs until expiration.
	 * True if the property isn't specified.
	 */
	public final boolean authJWTPreventReplay;


	/**
	 * The maximum number of seconds the expiration of a client
	 * authentication JWT may lie ahead of the current time.
	 */
	public final long authJWTExpMaxAhead;


	/**
	 * The client authentication JWT audience check.
	 */
	public final JWTAudienceCheck authJWTAudienceCheck;


	/**
	 * Token introspection configuration.
	 */
	public final Introspection introspection;
	
	
	/**
	 * Token introspection configuration.
	 */
	public static final class Introspection implements LoggableConfiguration {
		
		
		/**
		 * If {@code true} the introspection response is always in
		 * JWT format. False if the property isn't specified.
		 */
		public final boolean alwaysRespondWithJWT;
		
		
		/**
		 * The default JWS 'typ' (type) header parameter to use in
		 * signed introspection responses.
		 */
		public static final JOSEObjectType DEFAULT_JWT_TYPE = new JOSEObjectType("token-introspection+jwt");
		
		
		/**
		 * The JWS 'typ' (type) header parameter to use in signed
		 * introspection responses.
		 */
		public final JOSEObjectType jwtType;


		/**
		 * If {@code true} the audience of an introspected token is
		 * pruned to the calling client. False if the property isn't
		 * specified.
		 */
		public final boolean pruneAudience;


		/**
		 * Creates a new token introspection configuration.
		 *
		 * @param props The configuration properties. Must not be
		 *              {@code null}.
		 *
		 * @throws PropertyParseException On a missing or invalid
		 * 	                              property.
		 */
		public Introspection(final Properties props)
			throws PropertyParseException {

			PropertyRetriever pr = new PropertyRetriever(props);

			// Defaults to false, so introspection responses are only forced into JWT format when
			// this property is set to true.
			alwaysRespondWithJWT = pr.getOptBoolean("op.token.introspection.alwaysRespondWithJWT", false);

			pruneAudience = pr.getOptBoolean("op.token.introspection.pruneAudience", false);

			String jwtTypeString = pr.getOptString("op.token.introspection.jwtType", null);

			// An absent property falls back to the shared default 'typ' instance; a present value
			// is used as given, with no format check here.
			if (jwtTypeString != null) {
				jwtType = new JOSEObjectType(jwtTypeString);
			} else {
				jwtType = DEFAULT_JWT_TYPE;
			}
		}


		@Override
		public void log() {
			ProviderLoggers.MAIN.info("[OP6103] Token introspection response always JWT: {}", alwaysRespondWithJWT);
			ProviderLoggers.MAIN.info("[OP6104] Token introspection JWT 'typ' (type): {}", jwtType);
		}
	}
	
	
	/**
	 * Creates a new token endpoint configuration.
	 *
	 * @param props The configuration properties. Must not be
	 *              {@code null}.
	 *
	 * @throws ConfigurationException On a missing or invalid property.
	 */
	public TokenEndpointConfiguration(final Properties props)
		throws ConfigurationException {
		
		PropertyRetriever pr = new PropertyRetriever(props);
		
		try {
			Set<ClientAuthenticationMethod> methods = new LinkedHashSet<>();
			
			// Splits on any run of commas and spaces, so "client_secret_basic, private_key_jwt"
			// yields two methods and empty tokens never reach the parser. The property itself is
			// required and getString throws if it is absent.
			for (String value: StringUtils.split(pr.getString("op.token.authMethods"), ", ")) {
				methods.add(ClientAuthenticationMethod.parse(value));
			}
			
			// Every listed method must be in the provider's supported set; one unsupported entry
			// rejects the whole property.
			if (! ProviderSpec.TOKEN_ENDPOINT_AUTH_METHODS.containsAll(methods)) {
				
				throw new PropertyParseException("Unsupported client authentication method(s)",
					"op.token.authMethods");
			}

			// The two mutual-TLS methods are mutually exclusive, so listing both fails
			// configuration instead of choosing one.
			if (methods.contains(ClientAuthenticationMethod.TLS_CLIENT_AUTH) &&
				methods.contains(ClientAuthenticationMethod.SELF_SIGNED_TLS_CLIENT_AUTH)) {

				throw new PropertyParseException("The tls_client_auth and self_signed_tls_client_auth methods cannot be enabled together", "op.token.authMethods");
			}
			
			// Wrapped as unmodifiable so the immutable configuration cannot be changed through the
			// exposed set; LinkedHashSet keeps the configured order for logging and drops
			// duplicates.
			authMethods = Collections.unmodifiableSet(methods);
			
			// The JWS algorithms are read, and required, only when a JWT-based method is enabled;
			// otherwise the property is ignored and the field stays null.
			if (authMethods.contains(ClientAuthenticationMethod.CLIENT_SECRET_JWT) ||
				authMethods.contains(ClientAuthenticationMethod.PRIVATE_KEY_JWT)) {
				
				Set<JWSAlgorithm> algs = new LinkedHashSet<>();
				
				for (String value: StringUtils.split(pr.getString("op.token.authJWSAlgs"), ", ")) {
					
					JWSAlgorithm jwsAlg = JWSAlgorithm.parse(value);
					
					if (! ProviderSpec.TOKEN_ENDPOINT_JWS_ALGS.contains(jwsAlg)) {
						
						throw new PropertyParseException(
							"Unsupported client authentication JWS algorithm: " + jwsAlg,
							"op.token.authJWSAlgs");
					}
				
					algs.add(jwsAlg);
				}
				
				// Guards against a value made only of separators, such as ", ", which splits into
				// no algorithms.
				if (algs.isEmpty()) {
					
					throw new PropertyParseException("Missing required client authentication JWS algorithm(s)",
						"op.token.authJWSAlgs");
				}
			
				authJWSAlgs = Collections.unmodifiableSet(algs);
				
			} else {
				authJWSAlgs = null;
			}


			requireClientX509Cert = pr.getOptBoolean("op.token.requireClientX509Cert", false);

			authJWTPreventReplay = pr.getOptBoolean("op.token.authJWTPreventReplay", true);

			authJWTExpMaxAhead = pr.getOptLong("op.token.authJWTExpMaxAhead", 3600L);

			authJWTAudienceCheck = pr.getOptEnum("op.token.authJWTAudienceCheck", JWTAudienceCheck.class, JWTAudienceCheck.LEGACY);

			
			// Introspection settings come from the same properties; its parse errors are caught
			// below and reported with the property key like the rest.
			introspection = new Introspection(props);
			
		} catch (PropertyParseException e) {
			
			// Every property error is rethrown as a ConfigurationException whose message names the
			// offending property key.
			throw new ConfigurationException(e.getMessage() + ": Property: " + e.getPropertyKey(), e);
		}
	}
	
	
	@Override
	public void log() {
		
		ProviderLoggers.MAIN.info("[OP6100] Token endpoint authentication methods: {}", StringUtils.join(authMethods, ", "));
		
		// Null means no JWT-based method is enabled, which is logged as "n/a".
		if (authJWSAlgs != null && ! authJWSAlgs.isEmpty()) {
			ProviderLoggers.MAIN.info("[OP6101] Token endpoint authentication JWS algorithms: {}", StringUtils.join(authJWSAlgs, ", "));
		} else {
			ProviderLoggers.MAIN.info("[OP6102] Token endpoint authentication JWS algorithms: n/a");
		}

		ProviderLoggers.MAIN.info("[OP6105] Token endpoint requires client X.509 certificate: {}", requireClientX509Cert);

		introspection.log();
	}
	
	
	/**
	 * Caches this configuration into the specified tenant context.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 */
	public void cacheInto(final TenantContext tenantCtx) {
		
		// The class name serves as the attribute key, so each tenant context holds at most one
		// cached configuration.
		tenantCtx.setAttribute(TokenEndpointConfiguration.class.getName(), this);
	}
	
	
	/**
	 * Gets cached from the specified tenant context.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The cached token endpoint configuration, {@code null} if
	 *         none.
	 */
	public static @Nullable TokenEndpointConfiguration getCachedFrom(final TenantContext tenantCtx) {
		
		return tenantCtx.getAttribute(TokenEndpointConfiguration.class.getName(), TokenEndpointConfiguration.class);
	}


	/**
	 * Gets cached or creates a new token endpoint configuration from
	 * the properties associated with the specified tenant context.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The token endpoint configuration.
	 */
	public static TokenEndpointConfiguration from(final TenantContext tenantCtx) {

		// Reuses the cached instance so the tenant properties are parsed only once per context.
		// The check and the store below are not atomic, so concurrent callers may each build and
		// cache their own copy.
		TokenEndpointConfiguration config = getCachedFrom(tenantCtx);

		if (config != null) {
			return config;
		}

		// Throws ConfigurationException on invalid tenant properties, in which case nothing is
		// cached.
		config = new TokenEndpointConfiguration(tenantCtx.getTenantProperties());
		config.cacheInto(tenantCtx);
		return config;
	}
}
