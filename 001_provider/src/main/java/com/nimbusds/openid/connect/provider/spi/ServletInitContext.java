package com.nimbusds.openid.connect.provider.spi;

import java.io.InputStream;
import java.util.Objects;

import jakarta.servlet.ServletContext;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.infinispan.manager.EmbeddedCacheManager;

/**
 * Service Provider Interface (SPI) initialisation context backed by the
 * servlet context of the web application.
 */
@ThreadSafe
public class ServletInitContext implements InitContext {


	/**
	 * The servlet context attribute of the Infinispan cache manager.
	 */
	public static final String INFINISPAN_CACHE_MANAGER_ATTRIBUTE = "org.infinispan.manager.EmbeddedCacheManager";


	/**
	 * The servlet context.
	 */
	private final ServletContext servletContext;


	/**
	 * Creates a new servlet based SPI initialisation context.
	 *
	 * @param servletContext The servlet context. Must not be
	 *                       {@code null}.
	 */
	public ServletInitContext(final ServletContext servletContext) {
		this.servletContext = Objects.requireNonNull(servletContext);
	}


	/**
	 * Returns the servlet context.
	 *
	 * @return The servlet context.
	 */
	public ServletContext getServletContext() {
		return servletContext;
	}


	@Override
	public @Nullable InputStream getResourceAsStream(final String path) {
		return servletContext.getResourceAsStream(path);
	}


	@Override
	public @Nullable EmbeddedCacheManager getInfinispanCacheManager() {
		return (EmbeddedCacheManager)servletContext.getAttribute(INFINISPAN_CACHE_MANAGER_ATTRIBUTE);
	}
}
