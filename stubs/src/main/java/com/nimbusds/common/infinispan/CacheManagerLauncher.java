// Stand-in for the maker's Infinispan cache manager launcher (a servlet context listener).
package com.nimbusds.common.infinispan;


import java.net.URL;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.infinispan.configuration.parsing.ConfigurationBuilderHolder;
import org.infinispan.configuration.parsing.ParserRegistry;
import org.infinispan.manager.DefaultCacheManager;
import org.infinispan.manager.EmbeddedCacheManager;


/**
 * Creates the Infinispan cache manager from an XML configuration file in
 * the web application and publishes it as servlet context attribute
 * {@link #CACHE_MANAGER_CTX_ATTRIBUTE_NAME}; stops it on shutdown.
 *
 * <p>The file is named by the setting {@link #CONFIG_FILE_PARAM}, a system
 * property or else a servlet context init parameter, default
 * {@link #DEFAULT_CONFIG_FILE}.
 */
public class CacheManagerLauncher implements ServletContextListener {


	/**
	 * The servlet context attribute for the cache manager.
	 */
	public static final String CACHE_MANAGER_CTX_ATTRIBUTE_NAME = "org.infinispan.manager.EmbeddedCacheManager";


	/**
	 * The setting naming the Infinispan XML file (a web app path).
	 */
	public static final String CONFIG_FILE_PARAM = "infinispan.configurationFile";


	/**
	 * The default Infinispan XML file.
	 */
	public static final String DEFAULT_CONFIG_FILE = "/WEB-INF/infinispan.xml";


	private static final Logger LOG = LogManager.getLogger("MAIN");


	private EmbeddedCacheManager cacheManager;


	@Override
	public void contextInitialized(final ServletContextEvent sce) {

		ServletContext ctx = sce.getServletContext();

		String path = System.getProperty(CONFIG_FILE_PARAM);
		if (path == null || path.trim().isEmpty()) {
			path = ctx.getInitParameter(CONFIG_FILE_PARAM);
		}
		if (path == null || path.trim().isEmpty()) {
			path = DEFAULT_CONFIG_FILE;
		}
		path = path.trim();

		try {
			URL url = ctx.getResource(path);
			if (url == null) {
				throw new IllegalStateException("Missing Infinispan configuration file " + path);
			}
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			ConfigurationBuilderHolder holder = new ParserRegistry(cl).parse(url);
			holder.getGlobalConfigurationBuilder().classLoader(cl);
			cacheManager = new DefaultCacheManager(holder, true);
		} catch (Exception e) {
			String msg = "Couldn't start Infinispan cache manager: " + e.getMessage();
			LOG.fatal("[IS0001] {}", msg, e);
			throw new RuntimeException(msg, e);
		}

		// Start the defined caches now, so configuration errors show at start-up
		for (String name: cacheManager.getCacheNames()) {
			if (cacheManager.getCacheConfiguration(name) != null && !cacheManager.getCacheConfiguration(name).isTemplate()) {
				cacheManager.getCache(name);
			}
		}

		ctx.setAttribute(CACHE_MANAGER_CTX_ATTRIBUTE_NAME, cacheManager);
		LOG.info("[IS0002] Started Infinispan cache manager from {} with caches {}", path, cacheManager.getCacheNames());
	}


	@Override
	public void contextDestroyed(final ServletContextEvent sce) {

		sce.getServletContext().removeAttribute(CACHE_MANAGER_CTX_ATTRIBUTE_NAME);

		if (cacheManager != null) {
			cacheManager.stop();
			LOG.info("[IS0003] Stopped Infinispan cache manager");
			cacheManager = null;
		}
	}
}
