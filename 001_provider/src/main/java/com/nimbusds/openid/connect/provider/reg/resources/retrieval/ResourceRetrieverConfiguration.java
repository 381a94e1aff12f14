package com.nimbusds.openid.connect.provider.reg.resources.retrieval;

import com.nimbusds.common.config.LoggableConfiguration;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;

import java.util.Properties;

import net.jcip.annotations.Immutable;

/**
 * Resource retriever configuration.
 */
@Immutable
public final class ResourceRetrieverConfiguration implements LoggableConfiguration {


	/**
	 * The HTTP connect timeout, in milliseconds, zero for none.
	 */
	public final int httpConnectTimeout;


	/**
	 * Default HTTP connect timeout (250ms).
	 */
	public static final int DEFAULT_HTTP_CONNECT_TIMEOUT = 250;


	/**
	 * The HTTP read timeout, in milliseconds, zero for none.
	 */
	public final int httpReadTimeout;


	/**
	 * Default HTTP read timeout (250ms).
	 */
	public static final int DEFAULT_HTTP_READ_TIMEOUT = 250;


	/**
	 * Creates a new resource retriever configuration.
	 *
	 * @param prefix    The property prefix.
	 * @param props     The properties to parse. Must not be {@code null}.
	 *
	 * @throws PropertyParseException On a property parsing exception.
	 */
	public ResourceRetrieverConfiguration(final String prefix, final Properties props)
		throws PropertyParseException {

		// Properties are read under the given prefix. For example, the prefix "x." reads
		// "x.httpConnectTimeout".
		PropertyRetriever pr = new PropertyRetriever(props, true);

		// If the property is absent, the default of 250 ms is used. Zero is allowed and means no
		// timeout, but negative values are rejected.
		httpConnectTimeout = pr.getOptInt(prefix + "httpConnectTimeout", DEFAULT_HTTP_CONNECT_TIMEOUT);
		if (httpConnectTimeout < 0)
			throw new PropertyParseException("The HTTP connect timeout must not be negative", prefix + "httpConnectTimeout", "" + httpConnectTimeout);

		// Same rules as for the connect timeout: the default is 250 ms, 0 means none, and negative
		// values are rejected.
		httpReadTimeout = pr.getOptInt(prefix + "httpReadTimeout", DEFAULT_HTTP_READ_TIMEOUT);
		if (httpReadTimeout < 0)
			throw new PropertyParseException("The HTTP read timeout must not be negative", prefix + "httpReadTimeout", "" + httpReadTimeout);
	}


	/**
	 * Creates a new default resource retriever configuration.
	 */
	public ResourceRetrieverConfiguration() {

		httpConnectTimeout = DEFAULT_HTTP_CONNECT_TIMEOUT;
		httpReadTimeout = DEFAULT_HTTP_READ_TIMEOUT;
	}


	@Override
	public void log() {

		ProviderLoggers.MAIN.info("[OP5190] Client resource retriever HTTP connect timeout: {}ms", httpConnectTimeout);
		ProviderLoggers.MAIN.info("[OP5191] Client resource retriever HTTP read timeout: {}ms", httpReadTimeout);
	}
}
