// Stand-in for the maker's Infinispan cache store plug-in SPI class of this name (only the members this project calls).
package com.nimbusds.infinispan.persistence.dynamodb;


import com.amazonaws.services.dynamodbv2.document.Item;

import com.nimbusds.infinispan.persistence.common.InfinispanEntry;


/**
 * Transforms Infinispan entries to DynamoDB items and back.
 */
public interface DynamoDBItemTransformer<K,V> {


	/**
	 * Initialisation context.
	 */
	interface InitContext {


		/**
		 * Returns {@code true} if DynamoDB time-to-live is enabled for
		 * the table.
		 */
		boolean isEnableTTL();
	}


	default void init(final InitContext initContext) {
	}


	String getTableName();


	String getHashKeyAttributeName();


	/**
	 * Returns the range key attribute name, {@code null} if none.
	 */
	default String getRangeKeyAttributeName() {
		return null;
	}


	/**
	 * Returns the TTL attribute name, {@code null} if none.
	 */
	default String getTTLAttributeName() {
		return null;
	}


	String resolveHashKey(K key);


	/**
	 * Returns the primary key of a key; by default the hash key only.
	 */
	default PrimaryKeyValue resolvePrimaryKey(final K key) {
		return new PrimaryKeyValue(resolveHashKey(key), null);
	}


	Item toItem(InfinispanEntry<K,V> infinispanEntry);


	InfinispanEntry<K,V> toInfinispanEntry(Item item);
}
