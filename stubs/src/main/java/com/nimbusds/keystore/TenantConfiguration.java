// Stand-in for the maker's key store class of this name (file-based, single tenant; only the members this project calls).
package com.nimbusds.keystore;


import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;

import com.nimbusds.common.config.ConfigurationException;
import com.nimbusds.common.config.LoggableConfiguration;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.tenants.manager.TenantContext;


/**
 * The key store configuration of a tenant, from tenant properties:
 *
 * <ul>
 *     <li>{@link #OP_JWK_SET_PROPERTY} -- the OP JWK set, JSON (required);
 *     <li>{@link #FEDERATION_JWK_SET_PROPERTY} -- the federation entity
 *         JWK set, JSON (optional).
 * </ul>
 */
public class TenantConfiguration implements LoggableConfiguration {


	public static final String OP_JWK_SET_PROPERTY = "keyStore.jwkSet";


	public static final String FEDERATION_JWK_SET_PROPERTY = "keyStore.federationJWKSet";


	private final JWKSet opJWKSet;


	private final JWKSet federationJWKSet;


	/**
	 * @throws ConfigurationException On a missing or invalid JWK set.
	 */
	public TenantConfiguration(final Properties props) {
		opJWKSet = parse(props, OP_JWK_SET_PROPERTY, true);
		federationJWKSet = parse(props, FEDERATION_JWK_SET_PROPERTY, false);
	}


	private static JWKSet parse(final Properties props, final String name, final boolean required) {
		String json = props.getProperty(name);
		if (json == null || json.trim().isEmpty()) {
			if (required) {
				throw new ConfigurationException("Missing key store property " + name);
			}
			return null;
		}
		try {
			return JWKSet.parse(json);
		} catch (ParseException e) {
			throw new ConfigurationException("Invalid JWK set in key store property " + name + ": " + e.getMessage(), e);
		}
	}


	/**
	 * Returns the JWK set of a context, {@code null} if not configured.
	 */
	public JWKSet getJWKSet(final Context context) {
		return context == Context.OP ? opJWKSet : federationJWKSet;
	}


	@Override
	public void log() {
		LogManager.getLogger("MAIN").info("[KS0001] Key store: OP keys: {}, federation keys: {}",
			keyIDs(opJWKSet), federationJWKSet != null ? keyIDs(federationJWKSet) : "none");
	}


	private static List<String> keyIDs(final JWKSet set) {
		List<String> ids = new ArrayList<>();
		for (JWK jwk: set.getKeys()) {
			ids.add(jwk.getKeyType() + ":" + jwk.getKeyID());
		}
		return ids;
	}


	/**
	 * Caches this configuration in the tenant context.
	 */
	public void cacheInto(final TenantContext tenantCtx) {
		tenantCtx.setAttribute(TenantConfiguration.class.getName(), this);
	}


	/**
	 * Returns the configuration cached in the tenant context, else parses
	 * it from the tenant properties and caches it.
	 */
	public static TenantConfiguration from(final TenantContext tenantCtx) {
		TenantConfiguration config = tenantCtx.getAttribute(TenantConfiguration.class.getName(), TenantConfiguration.class);
		if (config == null) {
			config = new TenantConfiguration(tenantCtx.getTenantProperties());
			config.cacheInto(tenantCtx);
		}
		return config;
	}
}
