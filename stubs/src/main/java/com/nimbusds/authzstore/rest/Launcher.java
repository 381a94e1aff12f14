// Stand-in for the maker's authorisation store start-up listener (only what this project needs).
package com.nimbusds.authzstore.rest;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;

import org.infinispan.manager.EmbeddedCacheManager;

import com.nimbusds.authzstore.Configuration;
import com.nimbusds.authzstore.Loggers;
import com.nimbusds.authzstore.impl.InfinispanAuthorizationStore;


/**
 * Servlet context listener that creates the authorisation store on the
 * Infinispan cache manager (servlet context attribute
 * {@code org.infinispan.manager.EmbeddedCacheManager}) and publishes it
 * under {@link #STORE_CTX_ATTRIBUTE_NAME}. The {@code authzStore.*}
 * settings (file named by the {@code op.configurationFile} context
 * parameter, overridden by system properties) are validated here and
 * read per tenant at run time.
 */
public class Launcher implements ServletContextListener {

	/** The servlet context attribute of the store. */
	public static final String STORE_CTX_ATTRIBUTE_NAME = "com.nimbusds.authzstore.InspectableAuthorizationStore";


	@Override
	public void contextInitialized(final ServletContextEvent sce) {
		ServletContext ctx = sce.getServletContext();
		try {
			new Configuration(com.nimbusds.sessionstore.rest.Launcher.loadProperties(ctx)).log();
			Object cm = ctx.getAttribute(com.nimbusds.sessionstore.rest.Launcher.CACHE_MANAGER_CTX_ATTRIBUTE_NAME);
			if (!(cm instanceof EmbeddedCacheManager)) {
				throw new IllegalStateException("Missing servlet context attribute " + com.nimbusds.sessionstore.rest.Launcher.CACHE_MANAGER_CTX_ATTRIBUTE_NAME);
			}
			ctx.setAttribute(STORE_CTX_ATTRIBUTE_NAME, new InfinispanAuthorizationStore((EmbeddedCacheManager) cm));
			Loggers.MAIN_LOG.info("[AS0010] Started authorization store");
		} catch (RuntimeException e) {
			Loggers.MAIN_LOG.fatal("[AS0011] Couldn't start authorization store: {}", e.getMessage(), e);
			throw e;
		}
	}


	@Override
	public void contextDestroyed(final ServletContextEvent sce) {
		sce.getServletContext().removeAttribute(STORE_CTX_ATTRIBUTE_NAME);
	}
}
