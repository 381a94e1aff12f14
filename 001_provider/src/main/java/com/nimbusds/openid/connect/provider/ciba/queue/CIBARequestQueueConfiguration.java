package com.nimbusds.openid.connect.provider.ciba.queue;

import com.nimbusds.common.config.ConfigurationException;
import com.nimbusds.common.config.LoggableConfiguration;
import com.nimbusds.common.oauth2.SHA256BasedAccessTokenValidator;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;

import java.util.Properties;

import net.jcip.annotations.Immutable;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * CIBA request queue configuration.
 */
@Immutable
public class CIBARequestQueueConfiguration implements LoggableConfiguration {
	
	
	/**
	 * Prefix for configuration properties.
	 */
	public static final String PREFIX = "op.ciba.queue.";
	
	
	/**
	 * Enables / disables the queue.
	 */
	public final boolean enable;
	
	
	/**
	 * The maximum number of pending requests per subject.
	 */
	public final int maxPendingRequestsPerSubject;
	
	
	/**
	 * The SHA-256 hashes of the access tokens for polling the queue with
	 * the Bearer scheme, {@code null} if only the SID scheme is accepted.
	 */
	public final @Nullable SHA256BasedAccessTokenValidator apiAccessTokenSHA256;
	
	
	/**
	 * Creates a new CIBA request queue configuration from the specified
	 * properties.
	 *
	 * @param props The properties to parse. Must not be {@code null}.
	 *
	 * @throws ConfigurationException If a property is invalid.
	 */
	public CIBARequestQueueConfiguration(final Properties props)
		throws ConfigurationException {
		
		PropertyRetriever pr = new PropertyRetriever(props);
		
		try {
			enable = pr.getOptBoolean(PREFIX + "enable", true);
			maxPendingRequestsPerSubject = pr.getOptInt(PREFIX + "maxPendingRequestsPerSubject", 10);
			if (maxPendingRequestsPerSubject < 1) {
				throw new PropertyParseException("Must be positive", PREFIX + "maxPendingRequestsPerSubject", Integer.toString(maxPendingRequestsPerSubject));
			}
			if (props.getProperty(PREFIX + "apiAccessTokenSHA256") != null) {
				apiAccessTokenSHA256 = SHA256BasedAccessTokenValidator.from(pr, PREFIX + "apiAccessTokenSHA256", true, PREFIX + "apiAccessTokenSHA256.");
			} else {
				apiAccessTokenSHA256 = null;
			}
		} catch (PropertyParseException e) {
			throw new ConfigurationException(e.getMessage() + ": Property: " + e.getPropertyKey(), e);
		}
	}
	
	
	@Override
	public void log() {
		
		ProviderLoggers.MAIN.info("[OP0286] CIBA request queue enabled: {}", enable);
		ProviderLoggers.MAIN.info("[OP0287] CIBA request queue max pending requests per subject: {}", maxPendingRequestsPerSubject);
		ProviderLoggers.MAIN.info("[OP0288] CIBA request queue Bearer access: {}", apiAccessTokenSHA256 != null);
	}
}
