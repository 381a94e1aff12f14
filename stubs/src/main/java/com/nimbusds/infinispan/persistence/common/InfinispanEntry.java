// Stand-in for the maker's Infinispan cache store plug-in SPI class of this name (only the members this project calls).
package com.nimbusds.infinispan.persistence.common;


import java.util.Objects;

import org.infinispan.metadata.InternalMetadata;


/**
 * An Infinispan cache entry: key, value and optional metadata (creation
 * time, lifespan, max idle).
 */
public class InfinispanEntry<K,V> {

	private final K key;

	private final V value;

	private final InternalMetadata metadata;


	public InfinispanEntry(final K key, final V value, final InternalMetadata metadata) {
		this.key = Objects.requireNonNull(key);
		this.value = value;
		this.metadata = metadata;
	}


	public K getKey() {
		return key;
	}


	public V getValue() {
		return value;
	}


	public InternalMetadata getMetadata() {
		return metadata;
	}
}
