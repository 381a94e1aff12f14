package com.nimbusds.openid.connect.provider.authz.resolvers.claims;

import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.util.MapUtils;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.tenants.manager.TenantContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import jakarta.servlet.ServletContext;

import net.jcip.annotations.Immutable;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Custom OpenID claims map. Maps registered OpenID Connect scope string values
 * (email, profile, etc.) to one or more OpenID Connect claim names.
 *
 * <p>See {@link ClaimsRequestResolver} for more details.
 */
@Immutable
public final class CustomClaimsMap {


	/**
	 * The configuration properties file name with a (default) custom
	 * OIDC claims map.
	 */
	static final String CONFIG_FILENAME =  "/WEB-INF/customClaimsMap.properties";


	/**
	 * The property name prefix for the custom claims map properties.
	 */
	static final String PROP_NAME_PREFIX = "op.claims.map.";


	/**
	 * The custom OpenID Connect claims map.
	 */
	private final Map<Scope.Value,Set<String>> map;


	public CustomClaimsMap(final Map<Scope.Value, Set<String>> map) {

		assert map != null;

		this.map = map;
	}


	public Map<Scope.Value, Set<String>> getMap() {
		return map;
	}


	/**
	 * Returns the custom claims map, same as {@link #getMap()}.
	 *
	 * @return The scope value to claim names map.
	 */
	public Map<Scope.Value, Set<String>> map() {
		return map;
	}


	public void log() {

		ProviderLoggers.MAIN.info("[OP0080] Custom scope value - OpenID claims map:");

		// Output formatted scope value to claims map
		getMap().forEach((scopeValue, claims) -> ProviderLoggers.MAIN.info("[OP0080] {}={}", scopeValue, claims));
	}


	/**
	 * Removes only a leading prefix; a name without it comes back unchanged.
	 */
	static String stripPrefixIfFound(final String propertyName) {

		if (propertyName.startsWith(PROP_NAME_PREFIX)) {
			return propertyName.substring(PROP_NAME_PREFIX.length());
		} else {
			return propertyName;
		}
	}


	/**
	 * Retains only the custom claims map properties with the
	 * {@link #PROP_NAME_PREFIX prefix} in the supplied properties
	 * collection.
	 *
	 * @param props The properties. Must not be {@code null}.
	 *
	 * @return The filtered properties with property names stripped of the
	 *         prefix.
	 */
	static Properties filterPrefixedProperties(final Properties props) {

		Properties filtered = new Properties();

		for (String name: props.stringPropertyNames()) {
			if (name.startsWith(PROP_NAME_PREFIX)) {
				// Properties without the prefix are dropped here, unlike
				// stripPrefixIfFound(Properties), which keeps them.
				filtered.setProperty(stripPrefixIfFound(name), props.getProperty(name));
			}
		}
		return filtered;
	}


	/**
	 * Strips the {@link #PROP_NAME_PREFIX prefix} from the names in a
	 * properties collection.
	 *
	 * @param props The properties. Must not be {@code null}.
	 *
	 * @return The filtered properties with property names stripped of the
	 *         prefix, if applicable.
	 */
	static Properties stripPrefixIfFound(final Properties props) {

		Properties stripped = new Properties();

		for (String name: props.stringPropertyNames()) {
			if (name.startsWith(PROP_NAME_PREFIX)) {
				// If both "op.claims.map.x" and "x" exist, whichever is visited last wins, and
				// property name order is not defined.
				stripped.setProperty(stripPrefixIfFound(name), props.getProperty(name));
			} else {
				stripped.setProperty(name, props.getProperty(name));
			}
		}
		return stripped;
	}


	/**
	 * Parses a custom OpenID Connect claims map from the specified
	 * configuration properties.
	 *
	 * @param props      The configuration properties, {@code null} if
	 *                   none.
	 * @param prefixedOnly If {@code true} only the properties with the
	 *                     {@link #PROP_NAME_PREFIX prefix} will be
	 *                     parsed, otherwise all properties will be
	 *                     parsed.
	 *
	 * @return The custom OpenID Connect claims map.
	 */
	public static CustomClaimsMap parse(@Nullable final Properties props, final boolean prefixedOnly) {

		// No properties at all yields an empty map rather than null, which the resolver
		// constructor requires.
		if (props == null || props.isEmpty()) {
			return new CustomClaimsMap(Collections.emptyMap());
		}

		Properties propsToProcess = prefixedOnly ? filterPrefixedProperties(props) :
			stripPrefixIfFound(props);

		Map<Scope.Value,Set<String>> customClaims = new HashMap<>();

		Enumeration<?> en = propsToProcess.propertyNames();

		while (en.hasMoreElements()) {

			String scopeValue = (String)en.nextElement();

			String concatClaims = propsToProcess.getProperty(scopeValue);

			// A scope value with a blank claims list is skipped, so it does not map to an empty
			// claim set.
			if (concatClaims == null || concatClaims.trim().isEmpty())
				continue;

			Set<String> claimNames = new HashSet<>();

			// Splits on any run of commas and spaces, so "email, phone,,name" gives three names
			// with no empty entries.
			for (String claim: StringUtils.split(concatClaims, ", ")) {
				claimNames.add(claim.trim());
			}

			customClaims.put(new Scope.Value(scopeValue), claimNames);
		}

		return new CustomClaimsMap(customClaims);
	}


	/**
	 * Parses a custom OpenID Connect claims map.
	 *
	 * @param is       The input stream with the configuration properties,
	 *                 {@code null} if none.
	 * @param sysProps The system properties, {@code null} if none. Only
	 *                 properties with the prefix {@code op.claims.map.}
	 *                 will be included.
	 *
	 * @return The custom OpenID Connect claims map.
	 */
	public static CustomClaimsMap parse(@Nullable final InputStream is, @Nullable final Properties sysProps) {

		Properties props = new Properties();

		if (is == null) {
			ProviderLoggers.MAIN.info("[OP0117] Custom OpenID claims map file {} not found, ignoring", CONFIG_FILENAME);
		} else {
			try (InputStream stream = is) {
				// The try block closes the stream whatever happens, so a caller should not reuse
				// it afterwards.
				props.load(is);
			} catch (IOException e) {
				// Can't read config file
				ProviderLoggers.MAIN.error("[OP0118] Couldn't load OpenID claims map file {}: {}", CONFIG_FILENAME, e.getMessage());
				// A stream that cannot be read stops parsing entirely instead of falling back to
				// an empty map.
				throw new ProviderException(e.getMessage(), e);
			}

			ProviderLoggers.MAIN.info("[OP0119] Loaded OpenID claims map file {} with {} entries", CONFIG_FILENAME, props.size());
		}

		if (! MapUtils.isEmpty(sysProps)) {

			// Include system property overrides
			props.putAll(filterPrefixedProperties(sysProps));
		}

		// Parse all properties, stripping the prefix where found
		return parse(props, false);
	}


	/**
	 * Parses a custom OpenID Connect claims map.
	 *
	 * @param ctx   The servlet context.
	 * @param props The system properties, {@code null} if none. Only
	 *              properties with the prefix {@code op.claims.map.}
	 *              will be included.
	 *
	 * @return The custom OpenID Connect claims map.
	 */
	public static CustomClaimsMap parse(final ServletContext ctx, @Nullable final Properties props) {

		return parse(ctx.getResourceAsStream(CONFIG_FILENAME), props);
	}


	/**
	 * Stores a custom claims map in the specified tenant context.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 */
	public void cacheInto(final TenantContext tenantCtx) {

		tenantCtx.setAttribute(CustomClaimsMap.class.getName(), this);
	}


	/**
	 * Gets the cached custom claims map from the specified tenant context.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The custom claims map, {@code null} if not cached.
	 */
	public static @Nullable CustomClaimsMap getCachedFrom(final TenantContext tenantCtx) {

		return tenantCtx.getAttribute(CustomClaimsMap.class.getName(), CustomClaimsMap.class);
	}


	/**
	 * Gets the specified tenant's custom claims map.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 */
	public static CustomClaimsMap from(final TenantContext tenantCtx) {


		CustomClaimsMap customClaimsMap = getCachedFrom(tenantCtx);

		if (customClaimsMap != null) {
			return customClaimsMap;
		}

		// Tenant properties are parsed with prefixedOnly set, so unrelated tenant settings are
		// ignored. Two concurrent first calls can each parse and cache; the last one cached wins.
		customClaimsMap = parse(tenantCtx.getTenantProperties(), true);
		customClaimsMap.cacheInto(tenantCtx);
		return customClaimsMap;
	}
}
