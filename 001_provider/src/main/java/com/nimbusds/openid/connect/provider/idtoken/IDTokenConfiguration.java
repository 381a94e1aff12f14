/*
 * Turns a property set into fixed ID token settings: lifetime, JWS and JWE algorithm lists,
 * encryption methods, claim switches and an optional JWT type. The constructor reads each
 * property, checks the algorithm lists against the ProviderSpec supported sets and stores them as
 * unmodifiable sets that keep their configured order. Any parse or rule failure surfaces as a
 * ConfigurationException. Instances are stored in a TenantContext attribute keyed by the class
 * name, so from() returns the cached instance or builds one from the tenant properties and stores
 * it.
 */
package com.nimbusds.openid.connect.provider.idtoken;

import com.nimbusds.common.config.ConfigurationException;
import com.nimbusds.common.config.LoggableConfiguration;
import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.ProviderSpec;
import com.nimbusds.openid.connect.provider.common.JOSEConstants;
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
 * ID token configuration.
 */
@Immutable
public final class IDTokenConfiguration implements LoggableConfiguration {
	/**
	 * The default ID token lifetime, in seconds.
	 */
	public final int defaultLifetime;
	/**
	 * Kept in configured order, always contains RS256, and its first entry is never the none
	 * algorithm.
	 */
	public final Set<JWSAlgorithm> jwsAlgs;
	/**
	 * Empty when ID token encryption is disabled.
	 */
	public final Set<JWEAlgorithm> jweAlgs;
	/**
	 * Always empty when jweAlgs is empty, whatever the encryption methods property says.
	 */
	public final Set<EncryptionMethod> jweEncs;
	public final boolean includeStateHash;
	public final boolean includeJWTID;
	/**
	 * Read with getBoolean and no default, so the property must be present.
	 */
	public final boolean ignoreUserInfoError;
	/**
	 * Include the x5c (X.509 certificate chain) of the signing key in the
	 * ID token JWS header.
	 */
	public final boolean includeX5C;
	/**
	 * The subject session claims to include in ID tokens.
	 */
	public final SubjectSessionClaimsFilter includeSubjectSessionClaims;
	/**
	 * The JWT type, {@code null} if not specified.
	 */
	public final JOSEObjectType jwtType;

	/**
	 * Each PropertyParseException raised below is rethrown as a ConfigurationException naming the
	 * offending property.
	 */
	public IDTokenConfiguration(final Properties props) throws ConfigurationException {
		PropertyRetriever pr = new PropertyRetriever(props);

		try {
			defaultLifetime = pr.getInt("op.idToken.defaultLifetime");
			// Only a positive lifetime passes; for example 0 or -5 is rejected.
			if (defaultLifetime < 1)
				throw new PropertyParseException("The default ID token lifetime must not be zero of negative", "op.idToken.defaultLifetime", "" + defaultLifetime);

			Set<JWSAlgorithm> jwsAlgSet = new LinkedHashSet<>();
			// Splits on any comma or space character and drops empty tokens, so "RS256, ES256"
			// yields two names.
			for (String name : StringUtils.split(pr.getString("op.idToken.jwsAlgs"), ", "))
				jwsAlgSet.add(JWSAlgorithm.parse(name));

			if (! ProviderSpec.ID_TOKEN_JWS_ALGS.containsAll(jwsAlgSet))
				throw new PropertyParseException("Unsupported ID token JWS algorithm(s)", "op.idToken.jwsAlgs");

			// Because RS256 must be present, the set is never empty here, so iterator().next()
			// below cannot fail.
			if (! jwsAlgSet.contains(JWSAlgorithm.RS256))
				throw new PropertyParseException("The ID token JWS algorithm list must include RS256", "op.idToken.jwsAlgs");

			// The LinkedHashSet keeps the listed order, so this checks the first configured name;
			// "none, RS256" is rejected while "RS256, none" passes.
			if (jwsAlgSet.iterator().next().equals(JOSEConstants.NONE_JWS_ALG))
				throw new PropertyParseException("The first ID token JWS algorithm must not be 'none'", "op.idToken.jwsAlgs");

			jwsAlgs = Collections.unmodifiableSet(jwsAlgSet);

			// Disabled if empty string
			Set<JWEAlgorithm> jweAlgSet = new LinkedHashSet<>();
			String jweAlgsString = pr.getOptString("op.idToken.jweAlgs", "");
			// A missing or blank property leaves the set empty, which passes the containsAll check
			// trivially.
			if (StringUtils.isNotBlank(jweAlgsString)) {
				for (String name: StringUtils.split(jweAlgsString, ", "))
					jweAlgSet.add(JWEAlgorithm.parse(name));
			}

			if (!ProviderSpec.ID_TOKEN_JWE_ALGS.containsAll(jweAlgSet))
				throw new PropertyParseException("Unsupported ID token JWE algorithm(s)", "op.idToken.jweAlgs", jweAlgsString);

			jweAlgs = Collections.unmodifiableSet(jweAlgSet);

			Set<EncryptionMethod> jweEncSet = new LinkedHashSet<>();
			String jweEncsString = pr.getOptString("op.idToken.jweEncs", "");
			// Methods are parsed only when JWE algorithms are configured; otherwise the set stays
			// empty and the property is ignored.
			if (CollectionUtils.isNotEmpty(jweAlgs) && StringUtils.isNotBlank(jweEncsString)) {
				for (String name : StringUtils.split(jweEncsString, ", "))
					jweEncSet.add(EncryptionMethod.parse(name));
			}

			if (!ProviderSpec.ID_TOKEN_JWE_ENCS.containsAll(jweEncSet))
				throw new PropertyParseException("Unsupported ID token JWE method(s)", "op.idToken.jweEncs", jweEncsString);

			jweEncs = Collections.unmodifiableSet(jweEncSet);

			includeStateHash = pr.getOptBoolean("op.idToken.includeStateHash", false);
			includeJWTID = pr.getOptBoolean("op.idToken.includeJWTID", false);

			ignoreUserInfoError = pr.getBoolean("op.idToken.ignoreUserInfoError");

			includeX5C = pr.getOptBoolean("op.idToken.includeX5C", false);
			// An absent property gives an empty list to the filter.
			includeSubjectSessionClaims = new SubjectSessionClaimsFilter(pr.getOptStringList("op.idToken.includeSubjectSessionClaims", Collections.emptyList()));

			// The default is null, so jwtType is set only when the property is present.
			String jwtTypeString = pr.getOptString("op.idToken.jwtType", null);
			if (jwtTypeString != null) {
				jwtType = new JOSEObjectType(jwtTypeString);
			} else {
				jwtType = null;
			}

		} catch (PropertyParseException e) {
			// The property key is appended to the message, e.g. "...: Property:
			// op.idToken.jwsAlgs".
			throw new ConfigurationException(e.getMessage() + ": Property: " + e.getPropertyKey(), e);
		}
	}

	@Override
	public void log() {

		ProviderLoggers.MAIN.info("[OP1000] ID token default lifetime: {} seconds", defaultLifetime);
		ProviderLoggers.MAIN.info("[OP1001] ID token JWS algorithms: {}", StringUtils.join(jwsAlgs, ", "));
		// An empty JWE algorithm or method set is logged as "disabled" rather than as an empty
		// list.
		if (CollectionUtils.isNotEmpty(jweAlgs))
			ProviderLoggers.MAIN.info("[OP1003] ID token JWE algorithms: {}", StringUtils.join(jweAlgs, ", "));
		else
			ProviderLoggers.MAIN.info("[OP1003] ID token JWE algorithms: disabled");

		if (CollectionUtils.isNotEmpty(jweEncs))
			ProviderLoggers.MAIN.info("[OP1004] ID token JWE methods: {}", StringUtils.join(jweEncs, ", "));
		else
			ProviderLoggers.MAIN.info("[OP1004] ID token JWE methods: disabled");

		ProviderLoggers.MAIN.info("[OP1005] ID token includes s_hash: {}", includeStateHash ? "enabled" : "disabled");
		ProviderLoggers.MAIN.info("[OP1009] ID token includes jti: {}", includeJWTID ? "enabled" : "disabled");
		ProviderLoggers.MAIN.info("[OP1002] ID token factory ignores UserInfo exceptions: {}", ignoreUserInfoError);
		ProviderLoggers.MAIN.info("[OP1006] ID token JWT 'typ' (type): {}", jwtType);
	}


	/**
	 * Cache the ID token configuration into the specified tenant context.
	 *
	 * @param tenantCtx The tenant context.
	 */
	public void cacheInto(final TenantContext tenantCtx) {

		// Uses the same class-name key that getCachedFrom reads, so a later lookup finds this
		// instance.
		tenantCtx.setAttribute(IDTokenConfiguration.class.getName(), this);
	}


	/**
	 * Gets the ID token configuration from the specified tenant context.
	 *
	 * @param tenantCtx The tenant context.
	 *
	 * @return The ID token configuration, {@code null} if not found.
	 */
	public static @Nullable IDTokenConfiguration getCachedFrom(final TenantContext tenantCtx) {

		// Returns null when nothing has been cached for this tenant yet.
		return tenantCtx.getAttribute(IDTokenConfiguration.class.getName(), IDTokenConfiguration.class);
	}


	/**
	 * Gets the ID token configuration from the specified tenant context.
	 * Creates a tenant-specific config if not found and caches it.
	 *
	 * @param tenantCtx The tenant context.
	 *
	 * @return The ID token configuration.
	 */
	public static IDTokenConfiguration from(final TenantContext tenantCtx) {

		IDTokenConfiguration config = getCachedFrom(tenantCtx);
		if (config != null)
			return config;

		// On a cache miss the config is built from the tenant properties; if construction throws a
		// ConfigurationException, nothing is cached.
		config = new IDTokenConfiguration(tenantCtx.getTenantProperties());
		config.cacheInto(tenantCtx);
		return config;
	}
}
