// Stand-in for the maker's authorisation store class of this name (only the members this project calls).
package com.nimbusds.authzstore;

import java.util.Properties;

import com.nimbusds.common.config.ConfigurationException;
import com.nimbusds.common.config.LoggableConfiguration;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.oauth2.sdk.token.TokenEncoding;
import com.nimbusds.tenants.manager.TenantContext;
import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;


/**
 * Authorisation store settings, prefix {@code authzStore.}:
 *
 * <ul>
 *     <li>{@code authzStore.code.lifetime} Authorisation code lifetime,
 *         in seconds. Default 600.
 *     <li>{@code authzStore.accessToken.defaultLifetime} Access token
 *         lifetime when the authorisation doesn't set one, in seconds.
 *         Default 600.
 *     <li>{@code authzStore.accessToken.defaultEncoding} Access token
 *         encoding when the authorisation doesn't set one,
 *         {@code SELF_CONTAINED} (signed JWT) or {@code IDENTIFIER}.
 *         Default SELF_CONTAINED.
 *     <li>{@code authzStore.accessToken.jwsAlgorithm} JWS algorithm of
 *         self-contained access tokens (RSA, EC or EdDSA). Default
 *         RS256.
 *     <li>{@code authzStore.accessToken.disableSubjectSecurity} Disables
 *         the forced encryption of self-contained access tokens for
 *         clients with pairwise subjects. Default false.
 *     <li>{@code authzStore.refreshToken.rotate} Default refresh token
 *         rotation. Default false.
 * </ul>
 */
public final class Configuration implements LoggableConfiguration {


	/** Access token settings. */
	public static final class AccessToken {

		public final long defaultLifetime;
		public final TokenEncoding defaultEncoding;
		public final JWSAlgorithm jwsAlgorithm;
		public final boolean disableSubjectSecurity;

		AccessToken(final PropertyRetriever pr)
			throws PropertyParseException {
			defaultLifetime = positive(pr, "authzStore.accessToken.defaultLifetime", 600);
			defaultEncoding = pr.getOptEnum("authzStore.accessToken.defaultEncoding", TokenEncoding.class, TokenEncoding.SELF_CONTAINED);
			String alg = pr.getOptString("authzStore.accessToken.jwsAlgorithm", "RS256");
			jwsAlgorithm = JWSAlgorithm.parse(alg);
			if (!alg.startsWith("RS") && !alg.startsWith("PS") && !alg.startsWith("ES") && !"EdDSA".equals(alg)) {
				throw new PropertyParseException("Unsupported JWS algorithm", "authzStore.accessToken.jwsAlgorithm", alg);
			}
			disableSubjectSecurity = pr.getOptBoolean("authzStore.accessToken.disableSubjectSecurity", false);
		}
	}


	public final long codeLifetime;
	public final AccessToken accessToken;
	public final boolean rotateRefreshToken;


	public Configuration(final Properties props) {
		PropertyRetriever pr = new PropertyRetriever(props);
		try {
			codeLifetime = positive(pr, "authzStore.code.lifetime", 600);
			accessToken = new AccessToken(pr);
			rotateRefreshToken = pr.getOptBoolean("authzStore.refreshToken.rotate", false);
		} catch (PropertyParseException e) {
			throw new ConfigurationException(e.getMessage() + ": " + e.getPropertyKey(), e);
		}
	}


	private static long positive(final PropertyRetriever pr, final String key, final long def)
		throws PropertyParseException {
		long value = pr.getOptLong(key, def);
		if (value < 1) {
			throw new PropertyParseException("Must be positive", key, String.valueOf(value));
		}
		return value;
	}


	/** Returns the configuration of the tenant, cached in its context. */
	public static Configuration from(final TenantContext tenantCtx) {
		Configuration config = tenantCtx.getAttribute(Configuration.class.getName(), Configuration.class);
		if (config == null) {
			config = new Configuration(tenantCtx.getTenantProperties());
			tenantCtx.setAttribute(Configuration.class.getName(), config);
		}
		return config;
	}


	@Override
	public void log() {
		Loggers.MAIN_LOG.info("[AS0001] Authorization code lifetime: {} s, access token default lifetime: {} s, encoding: {}, JWS alg: {}, subject security disabled: {}, refresh token rotation: {}",
			codeLifetime, accessToken.defaultLifetime, accessToken.defaultEncoding, accessToken.jwsAlgorithm, accessToken.disableSubjectSecurity, rotateRefreshToken);
	}
}
