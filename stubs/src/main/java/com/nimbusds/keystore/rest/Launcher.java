// Stand-in for the maker's key store launcher (a servlet context listener; file-based, single tenant).
package com.nimbusds.keystore.rest;


import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.nimbusds.common.config.ConfigurationException;
import com.nimbusds.keystore.TenantConfiguration;
import com.nimbusds.keystore.TenantKeyStore;


/**
 * Publishes the key store as servlet context attribute
 * {@link #KEY_STORE_CTX_ATTRIBUTE_NAME}, after checking the single-tenant
 * JWK set files load.
 *
 * <p>Settings, each a system property or else a servlet context init
 * parameter:
 *
 * <ul>
 *     <li>{@link #JWK_SET_FILE_PARAM} -- web app path of the OP JWK set,
 *         default {@link #DEFAULT_JWK_SET_FILE} (required);
 *     <li>{@link #FEDERATION_JWK_SET_FILE_PARAM} -- web app path of the
 *         federation JWK set, default
 *         {@link #DEFAULT_FEDERATION_JWK_SET_FILE} (optional).
 * </ul>
 *
 * A system property {@code keyStore.jwkSet} or
 * {@code keyStore.federationJWKSet} holding the JWK set JSON itself takes
 * precedence over the file.
 */
public class Launcher implements ServletContextListener {


	public static final String KEY_STORE_CTX_ATTRIBUTE_NAME = "com.nimbusds.keystore.ReadOnlyKeyStore";


	public static final String JWK_SET_FILE_PARAM = "keyStore.jwkSetFile";


	public static final String DEFAULT_JWK_SET_FILE = "/WEB-INF/jwkSet.json";


	public static final String FEDERATION_JWK_SET_FILE_PARAM = "keyStore.federationJWKSetFile";


	public static final String DEFAULT_FEDERATION_JWK_SET_FILE = "/WEB-INF/federationJWKSet.json";


	private static final Logger LOG = LogManager.getLogger("MAIN");


	private static String setting(final ServletContext ctx, final String name, final String def) {
		String v = System.getProperty(name);
		if (v == null || v.trim().isEmpty()) {
			v = ctx.getInitParameter(name);
		}
		return v != null && !v.trim().isEmpty() ? v.trim() : def;
	}


	private static String read(final ServletContext ctx, final String path, final boolean required) {
		try (InputStream is = ctx.getResourceAsStream(path)) {
			if (is == null) {
				if (required) {
					throw new ConfigurationException("Missing key store JWK set file: " + path);
				}
				return null;
			}
			return new String(is.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new ConfigurationException("Couldn't read key store JWK set file " + path + ": " + e.getMessage(), e);
		}
	}


	/**
	 * Returns the single-tenant key store configuration properties: the
	 * OP and federation JWK sets as JSON (see {@link TenantConfiguration}).
	 *
	 * @throws ConfigurationException If the OP JWK set is missing or a
	 *                                file couldn't be read.
	 */
	public static Properties retrieveSingleTenantConfigurationProperties(final ServletContext ctx) {
		Properties props = new Properties();
		String op = System.getProperty(TenantConfiguration.OP_JWK_SET_PROPERTY);
		if (op == null || op.trim().isEmpty()) {
			op = read(ctx, setting(ctx, JWK_SET_FILE_PARAM, DEFAULT_JWK_SET_FILE), true);
		}
		props.setProperty(TenantConfiguration.OP_JWK_SET_PROPERTY, op);
		String fed = System.getProperty(TenantConfiguration.FEDERATION_JWK_SET_PROPERTY);
		if (fed == null || fed.trim().isEmpty()) {
			fed = read(ctx, setting(ctx, FEDERATION_JWK_SET_FILE_PARAM, DEFAULT_FEDERATION_JWK_SET_FILE), false);
		}
		if (fed != null) {
			props.setProperty(TenantConfiguration.FEDERATION_JWK_SET_PROPERTY, fed);
		}
		return props;
	}


	@Override
	public void contextInitialized(final ServletContextEvent sce) {
		ServletContext ctx = sce.getServletContext();
		try {
			new TenantConfiguration(retrieveSingleTenantConfigurationProperties(ctx)).log();
		} catch (ConfigurationException e) {
			LOG.fatal("[KS0002] Key store: {}", e.getMessage(), e);
			throw e;
		}
		ctx.setAttribute(KEY_STORE_CTX_ATTRIBUTE_NAME, TenantKeyStore.getInstance());
	}


	@Override
	public void contextDestroyed(final ServletContextEvent sce) {
		sce.getServletContext().removeAttribute(KEY_STORE_CTX_ATTRIBUTE_NAME);
	}
}
