package com.nimbusds.openid.connect.provider.tls;

import com.nimbusds.common.config.ConfigurationException;
import com.nimbusds.common.config.LoggableConfiguration;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;

import java.util.Properties;

import net.jcip.annotations.Immutable;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * TLS configuration.
 */
@Immutable
public final class TLSConfiguration implements LoggableConfiguration {
	
	
	/**
	 * Whether to block client X.509 certificates.
	 */
	public final boolean blockClientX509Certs;


	/**
	 * The minimum length of the client certificate HTTP request header set
	 * by a TLS termination proxy.
	 *
	 * <p>This is a security measure to prevent guessing of the HTTP header
	 * name.
	 */
	public static final int MIN_LENGTH_OF_HEADER_SET_BY_TLS_TERMINATION_PROXY = 32;


	/**
	 * The name of the HTTP request header used by the TLS termination
	 * proxy that contains the client X.509 certificate, {@code null} if no
	 * proxy is used.
	 */
	public final @Nullable String clientX509CertHeader;
	
	
	/**
	 * Creates a new TLS configuration.
	 *
	 * @param props The configuration properties. Must not be {@code null}.
	 *
	 * @throws ConfigurationException On a invalid configuration property.
	 */
	public TLSConfiguration(final Properties props)
		throws ConfigurationException {
		
		PropertyRetriever pr = new PropertyRetriever(props);
		
		try {
			// Defaults to accepting client certificates when the property is absent.
			blockClientX509Certs = pr.getOptBoolean("op.tls.blockClientX509Certs", false);

			// Null when unset, which disables header-based certificate extraction.
			clientX509CertHeader = pr.getOptString("op.tls.clientX509CertHeader", null);

			// A header name shorter than 32 characters is rejected at startup. For example, a
			// 20-character name fails, while 32 or more passes.
			if (clientX509CertHeader != null && clientX509CertHeader.length() < MIN_LENGTH_OF_HEADER_SET_BY_TLS_TERMINATION_PROXY) {
				throw new PropertyParseException("The client X.509 certificate header must include at least " + MIN_LENGTH_OF_HEADER_SET_BY_TLS_TERMINATION_PROXY + " random characters for security",
						"op.tls.clientX509CertHeader");
			}
			
		} catch (PropertyParseException e) {
			// Rewraps the error with the offending property key so the startup failure names the
			// property.
			throw new ConfigurationException(e.getMessage() + ": Property: " + e.getPropertyKey(), e);
		}
	}
	
	
	@Override
	public void log() {

		ProviderLoggers.MAIN.info("[OP6901] Client X.509 certificates {}", blockClientX509Certs ? "blocked" : "accepted");

		if (clientX509CertHeader != null) {
			// Only the first 16 characters, including the ellipsis, are logged, so the full header
			// name stays out of the logs.
			ProviderLoggers.MAIN.info("[OP6900] TLS termination proxy: Client X.509 certificate HTTP header: {}", StringUtils.abbreviate(clientX509CertHeader, 16));
		} else {
			ProviderLoggers.MAIN.info("[OP6900] TLS termination proxy: Client X.509 certificate HTTP header: not configured");
		}
	}
}
