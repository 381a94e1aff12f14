package com.nimbusds.openid.connect.provider.spi.impl.common;

import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;

import java.util.Properties;

import net.jcip.annotations.Immutable;

/**
 * Refresh token configuration of a provided handler.
 *
 * <pre>
 * [prefix]refreshToken.issue = &lt;boolean&gt;
 * [prefix]refreshToken.lifetime = &lt;seconds&gt;
 * [prefix]refreshToken.maxIdleTime = &lt;seconds&gt;
 * [prefix]refreshToken.rotate = &lt;boolean&gt;
 * </pre>
 */
@Immutable
public class RefreshTokenConfig {


	/**
	 * Issue of refresh tokens, defaults to {@code true}.
	 */
	public final boolean issue;


	/**
	 * The refresh token lifetime in seconds, zero (the default) for the
	 * provider default.
	 */
	public final long lifetime;


	/**
	 * The refresh token maximum idle time in seconds, zero (the
	 * default) for none.
	 */
	public final long maxIdleTime;


	/**
	 * Rotation of refresh tokens on use, defaults to {@code false}.
	 */
	public final boolean rotate;


	/**
	 * Creates a new refresh token configuration from the specified
	 * properties.
	 *
	 * @param prefix The property name prefix. Must not be {@code null}.
	 * @param props  The properties. Must not be {@code null}.
	 *
	 * @throws PropertyParseException On an invalid property.
	 */
	public RefreshTokenConfig(final String prefix, final Properties props)
		throws PropertyParseException {

		PropertyRetriever pr = new PropertyRetriever(props, true);

		issue = pr.getOptBoolean(prefix + "refreshToken.issue", true);
		lifetime = pr.getOptLong(prefix + "refreshToken.lifetime", 0L);
		maxIdleTime = pr.getOptLong(prefix + "refreshToken.maxIdleTime", 0L);
		if (lifetime < 0 || maxIdleTime < 0) {
			throw new PropertyParseException("The refresh token lifetime and max idle time must not be negative", prefix + "refreshToken");
		}
		rotate = pr.getOptBoolean(prefix + "refreshToken.rotate", false);
	}


	/**
	 * Logs the configuration at INFO level.
	 *
	 * @param logPrefix The log code prefix of the handler.
	 */
	public void log(final String logPrefix) {
		Loggers.MAIN.info("[{}0030] Refresh token issue: {}", logPrefix, issue);
		if (! issue) {
			return;
		}
		Loggers.MAIN.info("[{}0031] Refresh token lifetime: {}", logPrefix, lifetime > 0 ? lifetime + " s" : "default");
		Loggers.MAIN.info("[{}0032] Refresh token max idle time: {}", logPrefix, maxIdleTime > 0 ? maxIdleTime + " s" : "none");
		Loggers.MAIN.info("[{}0033] Refresh token rotation: {}", logPrefix, rotate);
	}
}
