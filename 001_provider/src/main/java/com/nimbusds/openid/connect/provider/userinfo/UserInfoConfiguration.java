package com.nimbusds.openid.connect.provider.userinfo;

import com.nimbusds.common.config.ConfigurationException;
import com.nimbusds.common.config.LoggableConfiguration;
import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWSAlgorithm;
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

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * UserInfo endpoint configuration.
 */
@Immutable
public final class UserInfoConfiguration implements LoggableConfiguration {


	/**
	 * The supported JWS algorithms.
	 */
	public final Set<JWSAlgorithm> jwsAlgs;


	/**
	 * The supported JWE algorithms.
	 */
	public final Set<JWEAlgorithm> jweAlgs;


	/**
	 * The supported JWE methods.
	 */
	public final Set<EncryptionMethod> jweEncs;


	/**
	 * If {@code true} allows the access token to be passed in a URI query
	 * parameter.
	 */
	public final boolean allowAccessTokenInURIQuery;


	/**
	 * The JWT {@code typ} (type) value.
	 */
	public final @Nullable JOSEObjectType jwtType;


	/**
	 * Creates a {@code op.userinfo.*} configuration instance.
	 *
	 * @param props The properties to parse. Must not be {@code null}.
	 *
	 * @throws ConfigurationException On a invalid configuration.
	 */
	public UserInfoConfiguration(final Properties props)
		throws ConfigurationException {
		
		PropertyRetriever pr = new PropertyRetriever(props);
		
		// Supported UserInfo JWS algorithms
		try {

			Set<JWSAlgorithm> jwsAlgSet = new LinkedHashSet<>();

			final String jwsAlgsString = pr.getOptString("op.userinfo.jwsAlgs", "");

			// A missing or blank property leaves the set empty, which means the feature is
			// disabled.
			if (StringUtils.isNotBlank(jwsAlgsString)) {

				// The separator string is a set of characters, so commas, spaces or both split
				// names, and adjacent separators yield no empty tokens. For example, "RS256,
				// ES256" and "RS256 ES256" both give two names. The LinkedHashSet drops duplicates
				// and keeps the configured order.
				String[] jwsAlgNames = StringUtils.split(jwsAlgsString, ", ");

				for (String name: jwsAlgNames) {
					jwsAlgSet.add(JWSAlgorithm.parse(name));
				}

				// Names are parsed first and only then checked against the provider's supported
				// set, so one unsupported name fails the whole property.
				if (!ProviderSpec.USERINFO_JWS_ALGS.containsAll(jwsAlgSet)) {
					throw new PropertyParseException("Unsupported UserInfo JWS algorithm(s)", "op.userinfo.jwsAlgs");
				}
			}

			jwsAlgs = Collections.unmodifiableSet(jwsAlgSet);


			// Supported UserInfo JWE algorithms + methods

			Set<JWEAlgorithm> jweAlgSet = new LinkedHashSet<>();

			final String jweAlgsString = pr.getOptString("op.userinfo.jweAlgs", "");

			if (StringUtils.isNotBlank(jweAlgsString)) {

				String[] jweAlgNames = StringUtils.split(jweAlgsString, ", ");

				for (String name: jweAlgNames) {
					jweAlgSet.add(JWEAlgorithm.parse(name));
				}

				if (!ProviderSpec.USERINFO_JWE_ALGS.containsAll(jweAlgSet)) {
					throw new PropertyParseException("Unsupported UserInfo JWE algorithm(s)", "op.userinfo.jweAlgs");
				}
			}

			// This check reads the jwsAlgs field, so the JWS block must stay before it. Encryption
			// is only applied on top of a JWS-signed response, so JWE algorithms without JWS
			// algorithms are rejected.
			if (jweAlgSet.size() > 0 && jwsAlgs.isEmpty()) {
				throw new PropertyParseException("One or more UserInfo JWS algorithms must be configured to enable additional JWE encryption", "op.userinfo.jwsAlgs");
			}

			jweAlgs = Collections.unmodifiableSet(jweAlgSet);


			Set<EncryptionMethod> jweEncSet = new LinkedHashSet<>();

			final String jweEncsString = pr.getOptString("op.userinfo.jweEncs", "");

			if (StringUtils.isNotBlank(jweEncsString)) {

				String[] jweEncNames = StringUtils.split(jweEncsString, ", ");

				for (String name: jweEncNames) {
					jweEncSet.add(EncryptionMethod.parse(name));
				}

				if (!ProviderSpec.USERINFO_JWE_ENCS.containsAll(jweEncSet)) {
					throw new PropertyParseException("Unsupported UserInfo JWE method(s)", "op.userinfo.jweEncs");
				}
			}

			// Any JWE algorithm needs at least one content encryption method. Methods configured
			// without algorithms are accepted and only logged.
			if (jweAlgs.size() > 0 && jweEncSet.isEmpty()) {
				throw new PropertyParseException("Missing UserInfo JWE methods for encryption", "op.userinfo.jweEncs");
			}

			jweEncs = Collections.unmodifiableSet(jweEncSet);

			// Allow access token in URI query for UserInfo
			allowAccessTokenInURIQuery = pr.getOptBoolean("op.userinfo.allowAccessTokenInURIQuery", false);

			// With no default, an absent property leaves jwtType null, and no typ value is set.
			final String jwtTypeString = pr.getOptString("op.userinfo.jwtType", null);
			if (jwtTypeString != null) {
				jwtType = new JOSEObjectType(jwtTypeString);
			} else {
				jwtType = null;
			}

		} catch (PropertyParseException e) {
			// Appending the property key tells the operator which op.userinfo.* setting to
			// correct.
			throw new ConfigurationException(e.getMessage() + ": Property: " + e.getPropertyKey(), e);
		}
	}


	@Override
	public void log() {

		// Empty sets are logged as "disabled" to mirror the parsing rule that a blank property
		// turns the feature off.
		if (CollectionUtils.isNotEmpty(jwsAlgs)) {
			ProviderLoggers.MAIN.info("[OP7200] UserInfo endpoint JWS algorithms: {}", StringUtils.join(jwsAlgs, ", "));
		} else {
			ProviderLoggers.MAIN.info("[OP7201] UserInfo endpoint JWS algorithms: disabled");
		}

		if (CollectionUtils.isNotEmpty(jweAlgs)) {
			ProviderLoggers.MAIN.info("[OP7202] UserInfo endpoint JWE algorithms: {}", StringUtils.join(jweAlgs, ", "));
		} else {
			ProviderLoggers.MAIN.info("[OP7203] UserInfo endpoint JWE algorithms: disabled");
		}

		if (CollectionUtils.isNotEmpty(jweEncs)) {
			ProviderLoggers.MAIN.info("[OP7204] UserInfo endpoint JWE methods: {}", StringUtils.join(jweEncs, ", "));
		} else {
			ProviderLoggers.MAIN.info("[OP7205] UserInfo endpoint JWE methods: disabled");
		}

		ProviderLoggers.MAIN.info("[OP7206] UserInfo endpoint allows access token in URI query: {}", allowAccessTokenInURIQuery);

		ProviderLoggers.MAIN.info("[OP7207] UserInfo JWT 'typ' (type): {}", jwtType);
	}


	/**
	 * Caches this UserInfo configuration into a tenant context.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 */
	public void cacheInto(final TenantContext tenantCtx) {

		// The key must match the one used in getCachedFrom, or cached lookups will never hit.
		tenantCtx.setAttribute(UserInfoConfiguration.class.getName(), this);
	}


	/**
	 * Returns the UserInfo configuration cached in a tenant context.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The UserInfo configuration, {@code null} if none.
	 */
	public static @Nullable UserInfoConfiguration getCachedFrom(final TenantContext tenantCtx) {

		return tenantCtx.getAttribute(UserInfoConfiguration.class.getName(), UserInfoConfiguration.class);
	}


	/**
	 * Returns the UserInfo configuration from a tenant context. If not
	 * cached it's parsed from the tenant properties and placed into the  
	 * tenant context.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The UserInfo configuration.
	 */
	public static UserInfoConfiguration from(final TenantContext tenantCtx) {

		// There is no locking, so concurrent first calls may each parse the properties and cache
		// their own instance; the last write wins.
		UserInfoConfiguration config = getCachedFrom(tenantCtx);

		if (config != null) {
			return config;
		}

		// This constructor's ConfigurationException is not declared by from(), so it must be
		// unchecked. A bad tenant configuration reaches the caller here, and nothing is cached.
		config = new UserInfoConfiguration(tenantCtx.getTenantProperties());
		config.cacheInto(tenantCtx);

		return config;
	}
}
