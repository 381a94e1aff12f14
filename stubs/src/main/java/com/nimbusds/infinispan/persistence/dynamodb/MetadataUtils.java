// Stand-in for the maker's Infinispan cache store plug-in SPI class of this name (only the members this project calls).
package com.nimbusds.infinispan.persistence.dynamodb;


import java.util.concurrent.TimeUnit;

import com.amazonaws.services.dynamodbv2.document.Item;
import org.infinispan.metadata.InternalMetadata;

import com.nimbusds.infinispan.persistence.common.InternalMetadataBuilder;


/**
 * Stores Infinispan entry metadata in DynamoDB item attributes: {@code iat}
 * creation time (ms since the epoch), {@code max} lifespan (ms),
 * {@code mit} max idle (ms), and with TTL enabled {@code ttl}, the
 * expiration time in seconds since the epoch.
 */
public final class MetadataUtils {


	public static void addMetadata(final Item item, final InternalMetadata metadata) {
		addMetadata(item, metadata, false);
	}


	public static void addMetadata(final Item item, final InternalMetadata metadata, final boolean ttlEnabled) {
		if (metadata == null) {
			return;
		}
		if (metadata.created() >= 0) {
			item.withLong("iat", metadata.created());
		}
		if (metadata.lifespan() >= 0) {
			item.withLong("max", metadata.lifespan());
		}
		if (metadata.maxIdle() >= 0) {
			item.withLong("mit", metadata.maxIdle());
		}
		if (ttlEnabled && metadata.created() >= 0 && metadata.lifespan() >= 0) {
			item.withLong("ttl", (metadata.created() + metadata.lifespan()) / 1000L);
		}
	}


	/**
	 * Parses the metadata of an item, {@code null} if none.
	 */
	public static InternalMetadata parseMetadata(final Item item) {
		if (!item.hasAttribute("iat") && !item.hasAttribute("max") && !item.hasAttribute("mit")) {
			return null;
		}
		InternalMetadataBuilder b = new InternalMetadataBuilder();
		if (item.hasAttribute("iat")) {
			b.created(item.getLong("iat"));
		}
		if (item.hasAttribute("max")) {
			b.lifespan(item.getLong("max"), TimeUnit.MILLISECONDS);
		}
		if (item.hasAttribute("mit")) {
			b.maxIdle(item.getLong("mit"), TimeUnit.MILLISECONDS);
		}
		return b.build();
	}


	private MetadataUtils() {}
}
