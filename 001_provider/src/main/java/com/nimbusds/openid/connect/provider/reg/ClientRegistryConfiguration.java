package com.nimbusds.openid.connect.provider.reg;

import com.nimbusds.common.config.ConfigurationException;
import com.nimbusds.common.config.LoggableConfiguration;
import com.nimbusds.common.oauth2.SHA256BasedAccessTokenValidator;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.reg.resources.retrieval.ResourceRetrieverConfiguration;
import com.nimbusds.tenants.manager.TenantContext;
import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;

import java.util.Properties;

import org.apache.logging.log4j.Level;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The client registry configuration.
 */
public final class ClientRegistryConfiguration implements LoggableConfiguration {
	
	
	/**
	 * Indicates if the client registration endpoint allows open
	 * registration.
	 */
	public final boolean allowOpenRegistration;
	
	
	/**
	 * If {@code true} non-TLS (unprotected) redirection URIs are
	 * rejected.
	 */
	public final boolean rejectNonTLSRedirectionURIs;


	/**
	 * If {@code true} localhost redirection URIs are allowed, for
	 * testing and development purposes only. A warning is logged upon
	 * configuration logging if set to {@code true}.
	 */
	public final boolean allowLocalhostRedirectionURIsForTest;


	/**
	 * If {@code true} non-TLS (http) front and back-channel logout URIs
	 * are allowed, for testing and development purposes only.
	 */
	public final boolean allowNonTLSLogoutURIsForTest;


	/**
	 * If {@code true} the client registration endpoint allows
	 * provider managed sector ID URNs.
	 */
	public final boolean enableProviderManagedSectorIDs;

	
	/**
	 * Access token length, in bytes, when the client registration
	 * endpoint issues a new access token.
	 */
	public final int accessTokenByteLength;

	
	/**
	 * Minimum access token length, in bytes, when the client
	 * registration endpoint issues a new access token.
	 */
	public static final int MIN_ACCESS_TOKEN_BYTE_LENGTH = 32;

	
	/**
	 * If {@code true} a new client registration access token is
	 * issued for a client upon client information update.
	 */
	public final boolean refreshAccessTokenOnUpdate;


	/**
	 * Client ID length, in bytes, when the client registration
	 * endpoint issues a new client ID for a given client.
	 */
	public final int clientIDByteLength;

	
	/**
	 * Minimum client ID length, in bytes, when the client
	 * registration endpoint issues a new client ID for a given
	 * client.
	 */
	public static final int MIN_CLIENT_ID_BYTE_LENGTH = 8;
	
	
	/**
	 * Specifies the client secret lifetime, in hours.
	 */
	public final long clientSecretLifetime;


	/**
	 * If set to {@code true} the client secret is always refreshed
	 * on client registration updates.
	 */
	public final boolean alwaysRefreshClientSecretOnUpdate;
	
	
	/**
	 * The maximum number of request_uris per client.
	 */
	public final int requestURIQuota;


	/**
	 * The default client request URIs quota.
	 */
	public static final int DEFAULT_REQUEST_URI_QUOTA = 10;


	/**
	 * If {@code true} an initial access token audience is required.
	 */
	public final boolean requireInitialAccessTokenAudience;
	
	
	/**
	 * Optional OAuth 2.0 access token for the REST API secured with
	 * SHA-256 hash. May be {@code null} to disable the REST API.
	 */
	public final SHA256BasedAccessTokenValidator apiAccessTokenSHA256;


	/**
	 * Configuration for the resource retriever.
	 */
	public final ResourceRetrieverConfiguration resourceRetriever;


	/**
	 * Creates a new client registry configuration.
	 *
	 * @param props The configuration properties. Must not be
	 *              {@code null}.
	 *
	 * @throws ConfigurationException On a configuration error.
	 */
	public ClientRegistryConfiguration(final Properties props)
		throws ConfigurationException {

		// Map the secondary API access token hash to an additional token property
		String secondaryTokenHash = props.getProperty("op.reg.secondaryAPIAccessTokenSHA256");
		// This mutates the caller's Properties. A blank value is ignored. Under the ".xxx" key,
		// the validator below picks up the secondary hash as an extra token, through the
		// "op.reg.apiAccessTokenSHA256." prefix.
		if (secondaryTokenHash != null && ! secondaryTokenHash.trim().isEmpty()) {
			props.setProperty("op.reg.apiAccessTokenSHA256.xxx", secondaryTokenHash);
		}

		PropertyRetriever pr = new PropertyRetriever(props);

		try {
			allowOpenRegistration = pr.getBoolean("op.reg.allowOpenRegistration");
			
			rejectNonTLSRedirectionURIs = pr.getBoolean("op.reg.rejectNonTLSRedirectionURIs");

			allowLocalhostRedirectionURIsForTest = pr.getOptBoolean("op.reg.allowLocalhostRedirectionURIsForTest", false);

			allowNonTLSLogoutURIsForTest = pr.getOptBoolean("op.reg.allowNonTLSLogoutURIsForTest", false);

			enableProviderManagedSectorIDs = pr.getOptBoolean("op.reg.enableProviderManagedSectorIDs", false);

			// If the value is absent, it defaults to the minimum of 32 bytes. Smaller values are
			// rejected and not clamped.
			accessTokenByteLength = pr.getOptInt("op.reg.accessTokenByteLength", MIN_ACCESS_TOKEN_BYTE_LENGTH);
			if (accessTokenByteLength < MIN_ACCESS_TOKEN_BYTE_LENGTH) {
				throw new PropertyParseException("The registration access token length must be at least " + MIN_ACCESS_TOKEN_BYTE_LENGTH + " bytes", "op.reg.accessTokenByteLength", Integer.toString(accessTokenByteLength));
			}

			refreshAccessTokenOnUpdate = pr.getBoolean("op.reg.refreshAccessTokenOnUpdate");

			// If the value is absent, it defaults to the minimum of 8 bytes. Smaller values are
			// rejected.
			clientIDByteLength = pr.getOptInt("op.reg.clientIDByteLength", MIN_CLIENT_ID_BYTE_LENGTH);
			if (clientIDByteLength < MIN_CLIENT_ID_BYTE_LENGTH) {
				throw new PropertyParseException("The client ID byte length must be at least " + MIN_CLIENT_ID_BYTE_LENGTH + " bytes", "op.reg.clientIDByteLength", Integer.toString(clientIDByteLength));
			}
			
			// This is a required property, in hours, with no default and no range check.
			clientSecretLifetime = pr.getLong("op.reg.clientSecretLifetime");

			alwaysRefreshClientSecretOnUpdate = pr.getBoolean("op.reg.alwaysRefreshClientSecretOnUpdate");
			
			// No lower bound is enforced on the quota.
			requestURIQuota = pr.getOptInt("op.reg.requestURIQuota", DEFAULT_REQUEST_URI_QUOTA);

			requireInitialAccessTokenAudience = pr.getOptBoolean("op.reg.requireInitialAccessTokenAudience", true);

			// REST API
			
			apiAccessTokenSHA256 = SHA256BasedAccessTokenValidator.from(pr, "op.reg.apiAccessTokenSHA256", false, "op.reg.apiAccessTokenSHA256.");

			resourceRetriever = new ResourceRetrieverConfiguration( "op.reg.resourceRetriever.", props);

		} catch (PropertyParseException e) {
			// Adds the key of the offending property to the message, so configuration errors point
			// at the exact setting.
			throw new ConfigurationException(e.getMessage() + ": Property: " + e.getPropertyKey(), e);
		}
	}


	@Override
	public void log() {

		ProviderLoggers.MAIN.info("[OP5102] Client registry configuration:");

		// Open registration
		ProviderLoggers.MAIN.info("[OP5103] Client registration endpoint allows open registration: {}", allowOpenRegistration);
		
		// Redirection URI TLS policy
		ProviderLoggers.MAIN.info("[OP5104] Client registration rejects non-TLS (unprotected) redirection URIs: {}", rejectNonTLSRedirectionURIs);

		// Allow localhost redirection URIs for test and development
		ProviderLoggers.MAIN.log(allowLocalhostRedirectionURIsForTest ? Level.WARN : Level.INFO,
			"[OP5114] Client registration allows localhost redirection URIs for testing and development purposes: {}",
			allowLocalhostRedirectionURIsForTest);

		// Provider managed sector IDs
		ProviderLoggers.MAIN.info("[OP5101] Client registration endpoint allows provider managed sector ID URNs: {}", enableProviderManagedSectorIDs);

		// Access token length
		ProviderLoggers.MAIN.info("[OP5105] Client registration access token length: {} bytes", accessTokenByteLength);

		// Refresh registration access token on update
		ProviderLoggers.MAIN.info("[OP5110] Client registration access token length refreshed on update: {}", refreshAccessTokenOnUpdate);

		// Client ID length
		ProviderLoggers.MAIN.info("[OP5106] Client ID length: {} bytes", clientIDByteLength);

		// Secret lifetime
		ProviderLoggers.MAIN.info("[OP5108] Client secret lifetime: {} hours", clientSecretLifetime);

		// Client secret always refreshed on update
		ProviderLoggers.MAIN.info("[OP5111] Client secret always refreshed on update: {}", alwaysRefreshClientSecretOnUpdate);
		
		// Max request_uris per client
		ProviderLoggers.MAIN.info("[OP5113] Client request URI quota: {}", requestURIQuota);

		// Require initial access token audience
		ProviderLoggers.MAIN.info("[OP5112] Client registration initial access token requires audience: {}", requireInitialAccessTokenAudience);

		// REST API config
		ProviderLoggers.MAIN.info("[OP5109] Client registration master API access token configured / API enabled: {}", apiAccessTokenSHA256 != null);
		if (apiAccessTokenSHA256 != null) {
			// One is subtracted so that the count excludes the primary token.
			ProviderLoggers.MAIN.info("[OP5109] Additional client registration master API access tokens: {}", apiAccessTokenSHA256.getNumberConfiguredTokens()-1);
		}

		// Remote resource retrieval config
		resourceRetriever.log();
	}


	/**
	 * Caches this configuration into the specified tenant context.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 */
	public void cacheInto(final TenantContext tenantCtx) {

		// The class name is used as the attribute key. getCachedFrom reads it back under the same
		// key.
		tenantCtx.setAttribute(ClientRegistryConfiguration.class.getName(), this);
	}


	/**
	 * Returns the cached configuration from the specified tenant
	 * context.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The cached configuration, {@code null} if none.
	 */
	public static @Nullable ClientRegistryConfiguration getCachedFrom(final TenantContext tenantCtx) {

		return tenantCtx.getAttribute(ClientRegistryConfiguration.class.getName(), ClientRegistryConfiguration.class);
	}


	/**
	 * Returns the configuration from the specified tenant context,
	 * loading it if necessary.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The configuration.
	 */
	public static ClientRegistryConfiguration from(final TenantContext tenantCtx) {

		// The cache is checked before loading. Two threads that miss at the same time may each
		// parse the configuration and cache it; the last write wins.
		ClientRegistryConfiguration config = getCachedFrom(tenantCtx);
		if (config != null) {
			return config;
		}

		// A parse error is thrown as ConfigurationException and nothing is cached, so the next
		// call tries again.
		config = new ClientRegistryConfiguration(tenantCtx.getTenantProperties());
		config.cacheInto(tenantCtx);
		return config;
	}
}
