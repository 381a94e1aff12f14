package com.nimbusds.openid.connect.provider.spi;

import java.io.InputStream;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.infinispan.manager.EmbeddedCacheManager;

/**
 * Context for the initialisation of Service Provider Interface (SPI)
 * implementations, passed to {@link Lifecycle#init}.
 */
public interface InitContext {


	/**
	 * Returns the web application resource at the specified path, for
	 * example a configuration file under {@code /WEB-INF/}.
	 *
	 * @param path The resource path, starting with {@code /}. Must not
	 *             be {@code null}.
	 *
	 * @return The resource input stream, {@code null} if no resource
	 *         exists at the path.
	 */
	@Nullable InputStream getResourceAsStream(final String path);


	/**
	 * Returns the Infinispan cache manager of the provider, for SPI
	 * implementations that need to cache or store data.
	 *
	 * @return The Infinispan cache manager, {@code null} if not
	 *         available.
	 */
	@Nullable EmbeddedCacheManager getInfinispanCacheManager();
}
