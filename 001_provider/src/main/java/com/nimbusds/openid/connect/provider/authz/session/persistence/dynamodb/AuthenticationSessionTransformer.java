/*
 * Maps authentication sessions in an Infinispan cache to and from items of the DynamoDB table
 * auth_sessions, keyed by session ID in the sid attribute. An item holds the session's JSON object
 * fields plus the key and the entry metadata, and reading an item parses it whole as JSON into a
 * session. Whether TTL metadata is written depends on the flag set in init, so init must run
 * before toItem.
 */
package com.nimbusds.openid.connect.provider.authz.session.persistence.dynamodb;

import com.amazonaws.services.dynamodbv2.document.Item;
import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.infinispan.persistence.dynamodb.DynamoDBItemTransformer;
import com.nimbusds.infinispan.persistence.dynamodb.MetadataUtils;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.provider.authz.session.AuthenticationSession;
import com.nimbusds.openid.connect.provider.common.persistence.dynamodb.BaseDynamoDBItemTransformerWithTTL;

import net.jcip.annotations.ThreadSafe;

import org.infinispan.persistence.spi.PersistenceException;

/**
 * Authentication session transformer for persistent storage.
 */
@ThreadSafe
public class AuthenticationSessionTransformer extends BaseDynamoDBItemTransformerWithTTL
	implements DynamoDBItemTransformer<String, AuthenticationSession> {

	
	@Override
	public void init(final InitContext initContext) {

		// Copies the TTL setting from the init context; toItem passes it on when adding metadata.
		this.ttlEnabled = initContext.isEnableTTL();
	}

	
	@Override
	public String getTableName() {
		return "auth_sessions";
	}

	
	@Override
	public String getHashKeyAttributeName() {
		return "sid";
	}


	@Override
	public String getTTLAttributeName() {
		return "ttl";
	}


	@Override
	public String resolveHashKey(final String sid) {
		// The cache key is used unchanged as the DynamoDB hash key.
		return sid;
	}
	
	
	@Override
	public Item toItem(final InfinispanEntry<String, AuthenticationSession> cacheEntry) {

		// Serialise value to DynamoDB Item using JSON Object fields
		Item item = Item.fromMap(cacheEntry.getValue().toJSONObject(true));

		item.withPrimaryKey(getHashKeyAttributeName(), cacheEntry.getKey());

		MetadataUtils.addMetadata(item, cacheEntry.getMetadata(), ttlEnabled);

		return item;
	}


	@Override
	public InfinispanEntry<String, AuthenticationSession> toInfinispanEntry(final Item item) {

		try {
			return new InfinispanEntry<>(
				item.getString(getHashKeyAttributeName()),
				AuthenticationSession.parse(JSONObjectUtils.parse(item.toJSON())),
				MetadataUtils.parseMetadata(item));
		} catch (ParseException e) {
			// A parse failure surfaces as a PersistenceException.
			throw new PersistenceException(e);
		}
	}
}
