package com.nimbusds.openid.connect.provider.reg.store;

import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.openid.connect.provider.reg.ClientInformationAppender;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;

import org.infinispan.Cache;

/**
 * Appends client information entries to a specified cache.
 */
class CacheAppender implements ClientInformationAppender {
	
	
	/**
	 * The clients cache.
	 */
	private final Cache<ClientID, OIDCClientInformation> cache;
	
	
	/**
	 * Counts the added entries.
	 */
	private int count = 0;
	
	
	/**
	 * Creates a new cache appender.
	 *
	 * @param cache The clients cache. Must not be {@code null}.
	 */
	public CacheAppender(final Cache<ClientID, OIDCClientInformation> cache) {
		
		if (cache == null) {
			throw new IllegalArgumentException("The cache must not be null");
		}
		this.cache = cache;
	}
	
	
	@Override
	public void append(final OIDCClientInformation entry) {
		// The count is incremented before the put is issued and is not atomic, so one appender
		// should be used from a single thread.
		count++;
		// The put is asynchronous and its result is not awaited, so getCount reports entries
		// submitted, not entries confirmed in the cache; an entry with an existing client ID
		// overwrites it but is still counted.
		cache.putAsync(entry.getID(), entry);
	}
	
	
	@Override
	public int getCount() {
	
		return count;
	}
}
