// Stand-in for the maker's subject session store class of this name (only the members this project calls).
package com.nimbusds.sessionstore.rest;

import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.infinispan.Cache;
import org.infinispan.configuration.cache.ConfigurationBuilder;
import org.infinispan.manager.EmbeddedCacheManager;

import com.nimbusds.sessionstore.InternalConfiguration;
import com.nimbusds.sessionstore.impl.InfinispanSubjectSessionStore;


/**
 * Servlet context listener that creates the subject session store on the
 * Infinispan cache manager (servlet context attribute
 * {@code org.infinispan.manager.EmbeddedCacheManager}) and publishes it
 * under {@link #STORE_CTX_ATTRIBUTE_NAME}. Reads the {@code sessionStore.*}
 * settings from the file named by the {@code op.configurationFile}
 * context parameter, overridden by system properties. Also runs the
 * periodic scan that expires sessions.
 */
public class Launcher implements ServletContextListener {

	/** The servlet context attribute of the store. */
	public static final String STORE_CTX_ATTRIBUTE_NAME = "com.nimbusds.sessionstore.SubjectSessionStore";

	/** The servlet context attribute of the cache manager. */
	public static final String CACHE_MANAGER_CTX_ATTRIBUTE_NAME = "org.infinispan.manager.EmbeddedCacheManager";

	private static final Logger LOG = LogManager.getLogger("MAIN");

	private ScheduledExecutorService scheduler;


	/**
	 * Loads the configuration file named by the {@code op.configurationFile}
	 * context parameter (if any) and overlays the system properties.
	 */
	public static Properties loadProperties(final ServletContext ctx) {
		Properties props = new Properties();
		String file = ctx.getInitParameter("op.configurationFile");
		if (file != null && !file.isBlank()) {
			try (InputStream is = ctx.getResourceAsStream(file.trim())) {
				if (is != null) {
					props.load(is);
				}
			} catch (Exception e) {
				throw new IllegalStateException("Couldn't read " + file + ": " + e.getMessage(), e);
			}
		}
		props.putAll(System.getProperties());
		return props;
	}


	/**
	 * Returns the named cache of the manager in the servlet context,
	 * defining it as a local cache if not configured.
	 */
	public static <K, V> Cache<K, V> getOrCreateCache(final ServletContext ctx, final String name) {
		Object cm = ctx.getAttribute(CACHE_MANAGER_CTX_ATTRIBUTE_NAME);
		if (!(cm instanceof EmbeddedCacheManager)) {
			throw new IllegalStateException("Missing servlet context attribute " + CACHE_MANAGER_CTX_ATTRIBUTE_NAME);
		}
		EmbeddedCacheManager cacheManager = (EmbeddedCacheManager) cm;
		if (cacheManager.getCacheConfiguration(name) == null) {
			cacheManager.defineConfiguration(name, new ConfigurationBuilder().build());
		}
		return cacheManager.getCache(name);
	}


	@Override
	public void contextInitialized(final ServletContextEvent sce) {
		ServletContext ctx = sce.getServletContext();
		try {
			InternalConfiguration config = new InternalConfiguration(loadProperties(ctx));
			config.log();
			InfinispanSubjectSessionStore store = new InfinispanSubjectSessionStore(getOrCreateCache(ctx, config.cacheName));
			scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
				Thread t = new Thread(r, "subject-session-expiry");
				t.setDaemon(true);
				return t;
			});
			scheduler.scheduleWithFixedDelay(() -> {
				try {
					int n = store.expireSessions();
					if (n > 0) {
						LOG.debug("[SS0011] Expired {} subject sessions", n);
					}
				} catch (RuntimeException e) {
					LOG.error("[SS0012] Subject session expiry scan failed: {}", e.getMessage(), e);
				}
			}, config.expiryScanInterval, config.expiryScanInterval, TimeUnit.SECONDS);
			ctx.setAttribute(STORE_CTX_ATTRIBUTE_NAME, store);
			LOG.info("[SS0010] Started subject session store");
		} catch (RuntimeException e) {
			LOG.fatal("[SS0013] Couldn't start subject session store: {}", e.getMessage(), e);
			throw e;
		}
	}


	@Override
	public void contextDestroyed(final ServletContextEvent sce) {
		if (scheduler != null) {
			scheduler.shutdownNow();
		}
		sce.getServletContext().removeAttribute(STORE_CTX_ATTRIBUTE_NAME);
	}
}
