package com.nimbusds.openid.connect.provider.token;

import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.spi.ExtendedServiceLoaderUtility;
import com.nimbusds.openid.connect.provider.spi.InitContext;
import com.nimbusds.openid.connect.provider.spi.grants.GrantHandler;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Grant handler loader.
 */
public class GrantHandlerLoader {
	
	
	/**
	 * Loads a grant handler.
	 *
	 * @param initCtx The initialisation context.
	 * @param clazz   The grant handler subclass.
	 * @param <T>     The grant handler type.
	 *
	 * @return The service grant handler instance, {@code null} if none is
	 *         found or available.
	 */
	public static <T extends GrantHandler> @Nullable T load(final InitContext initCtx, final Class<T> clazz) {
		
		// Returns null when no enabled implementation of the class is found; "OP7106" is the log
		// code passed to the loader.
		T handler = ExtendedServiceLoaderUtility.loadSingleEnabled(clazz, initCtx, "OP7106");
		
		// Nothing is logged when no handler is found; the caller gets null and must handle the
		// missing grant.
		if (handler == null) {
			return null;
		}
		
		// Logs the grant type and implementing class, so the active handler for each grant can be
		// seen at startup.
		ProviderLoggers.MAIN.info("[OP7103] Active {} grant handler: class={}",
			handler.getGrantType(),
			handler.getClass().getCanonicalName());
		
		return handler;
	}
}
