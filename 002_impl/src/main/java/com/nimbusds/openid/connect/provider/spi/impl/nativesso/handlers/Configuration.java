package com.nimbusds.openid.connect.provider.spi.impl.nativesso.handlers;

import com.nimbusds.common.config.ConfigurationException;
import com.nimbusds.common.config.LoggableConfiguration;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.openid.connect.provider.spi.impl.common.AccessTokenConfig;
import com.nimbusds.openid.connect.provider.spi.impl.common.Loggers;
import com.nimbusds.openid.connect.provider.spi.impl.common.RefreshTokenConfig;
import com.nimbusds.openid.connect.sdk.claims.ClaimsTransport;
import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;

import java.util.Properties;

import net.jcip.annotations.Immutable;

import org.checkerframework.checker.nullness.qual.Nullable;

@Immutable
final class Configuration implements LoggableConfiguration {
	
	
	/**
	 * The property prefix.
	 */
	public static final String PREFIX = "op.deviceSSOHandler.";
	
	
	/**
	 * {@code op.deviceSSOHandler.enable} boolean parameter. Enables the
	 * provided device SSO handler. Set to {@code false} by default.
	 */
	public final boolean enable;
	
	
	/**
	 * {@code op.deviceSSOHandler.scopeRequiringInteraction} string
	 * parameter. The scope values that require user interaction.
	 */
	public final @Nullable Scope scopeRequiringInteraction;
	
	
	/**
	 * Access token configuration.
	 */
	public final @Nullable AccessTokenConfig accessToken;
	

	/**
	 * Refresh token configuration.
	 */
	public final @Nullable RefreshTokenConfig refreshToken;
	
	
	/**
	 * {@code op.deviceSSOHandler.claimsTransport} string parameter.
	 * The preferred claims transport for ID Token requests.
	 */
	public final @Nullable ClaimsTransport claimsTransport;
	
	
	/**
	 * Creates a new device SSO handler configuration.
	 *
	 * @param props The configuration properties. Must not be
	 *              {@code null}.
	 *
	 * @throws ConfigurationException On an invalid / missing parameter.
	 */
	Configuration(final Properties props)
		throws ConfigurationException {
		
		// Any parse failure from this retriever is turned into a ConfigurationException below.
		PropertyRetriever pr = new PropertyRetriever(props, true);
		
		try {
			// The handler is disabled unless this property is explicitly set to true.
			enable = pr.getOptBoolean(PREFIX + "enable", false);
			
			// If not enabled leave the rest unset
			if (! enable) {
				scopeRequiringInteraction = null;
				accessToken = null;
				refreshToken = null;
				claimsTransport = null;
				return;
			}
			
			// A missing property parses from the empty string, which gives an empty or null scope
			// depending on Scope.parse.
			scopeRequiringInteraction = Scope.parse(pr.getOptString(PREFIX + "scopeRequiringInteraction", ""));
			
			// Access token
			accessToken = new AccessTokenConfig(PREFIX, props);
			
			// Refresh token
			refreshToken = new RefreshTokenConfig(PREFIX, props);
			
			// Claims transport (ID Token)
			claimsTransport = pr.getOptEnum(PREFIX + "claimsTransport", ClaimsTransport.class, ClaimsTransport.getDefault());
			
		} catch (PropertyParseException e) {
			// The offending property key is added to the message so a bad setting can be found in
			// the logs.
			throw new ConfigurationException(e.getMessage() + ": Property: " + e.getPropertyKey(), e);
		}
	}
	
	
	@Override
	public void log() {
		
		Loggers.MAIN.info("[DS0000] Device SSO handler enabled: {}", enable);
		
		// The other fields are null when disabled, so logging stops here to avoid dereferencing
		// them.
		if (! enable) {
			return;
		}
		
		Loggers.MAIN.info("[DS0001] Device SSO handler scope values requiring interaction: {}", scopeRequiringInteraction);
		
		accessToken.log("DS");
		refreshToken.log("DS");
		
		Loggers.MAIN.info("[DS0002] Device SSO handler preferred claims transport: {}", claimsTransport);
	}
}
