package com.nimbusds.openid.connect.provider.spi.impl.common;

import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.oauth2.sdk.token.TokenEncoding;
import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;

import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import net.jcip.annotations.Immutable;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Access token configuration of a provided handler.
 *
 * <pre>
 * [prefix]accessToken.lifetime = &lt;seconds&gt;
 * [prefix]accessToken.audienceList = &lt;list&gt;
 * [prefix]accessToken.encoding = SELF_CONTAINED|IDENTIFIER
 * [prefix]accessToken.encrypt = &lt;boolean&gt;
 * [prefix]accessToken.includeClientMetadataFields = &lt;list&gt;
 * </pre>
 */
@Immutable
public class AccessTokenConfig {


	/**
	 * The access token lifetime in seconds, defaults to 600.
	 */
	public final long lifetime;


	/**
	 * The explicit access token audience, {@code null} if none.
	 */
	public final @Nullable List<Audience> audienceList;


	/**
	 * The access token encoding, defaults to self-contained.
	 */
	public final TokenEncoding encoding;


	/**
	 * Encryption of self-contained access tokens, defaults to
	 * {@code false}.
	 */
	public final boolean encrypt;


	/**
	 * The names of the client metadata fields to include in the
	 * authorisation data, empty for none.
	 */
	public final Set<String> includeClientMetadataFields;


	/**
	 * Creates a new access token configuration from the specified
	 * properties.
	 *
	 * @param prefix The property name prefix. Must not be {@code null}.
	 * @param props  The properties. Must not be {@code null}.
	 *
	 * @throws PropertyParseException On a missing or invalid property.
	 */
	public AccessTokenConfig(final String prefix, final Properties props)
		throws PropertyParseException {

		PropertyRetriever pr = new PropertyRetriever(props, true);

		lifetime = pr.getOptLong(prefix + "accessToken.lifetime", 600L);
		if (lifetime <= 0) {
			throw new PropertyParseException("The access token lifetime must be positive", prefix + "accessToken.lifetime", lifetime + "");
		}

		List<String> audValues = pr.getOptStringList(prefix + "accessToken.audienceList", Collections.emptyList());
		audienceList = audValues.isEmpty() ? null : audValues.stream().map(Audience::new).toList();

		encoding = pr.getOptEnum(prefix + "accessToken.encoding", TokenEncoding.class, TokenEncoding.SELF_CONTAINED);
		encrypt = pr.getOptBoolean(prefix + "accessToken.encrypt", false);
		includeClientMetadataFields = Set.copyOf(pr.getOptStringList(prefix + "accessToken.includeClientMetadataFields", Collections.emptyList()));
	}


	/**
	 * Logs the configuration at INFO level.
	 *
	 * @param logPrefix The log code prefix of the handler.
	 */
	public void log(final String logPrefix) {
		Loggers.MAIN.info("[{}0020] Access token lifetime: {} s", logPrefix, lifetime);
		Loggers.MAIN.info("[{}0021] Access token audience: {}", logPrefix, audienceList != null ? audienceList : "none");
		Loggers.MAIN.info("[{}0022] Access token encoding: {}", logPrefix, encoding);
		Loggers.MAIN.info("[{}0023] Access token encryption: {}", logPrefix, encrypt);
		Loggers.MAIN.info("[{}0024] Included client metadata fields: {}", logPrefix, includeClientMetadataFields);
	}
}
