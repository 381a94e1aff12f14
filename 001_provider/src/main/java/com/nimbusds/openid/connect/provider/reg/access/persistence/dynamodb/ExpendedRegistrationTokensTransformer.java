/*
 * Maps Infinispan cache entries, keyed by an access token hash with a Boolean value, to DynamoDB
 * items in the client_reg_tokens table, and maps them back. init must run first because toItem
 * relies on the TTL flag that init sets.
 */
package com.nimbusds.openid.connect.provider.reg.access.persistence.dynamodb;

import com.amazonaws.services.dynamodbv2.document.Item;
import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.infinispan.persistence.dynamodb.DynamoDBItemTransformer;
import com.nimbusds.infinispan.persistence.dynamodb.MetadataUtils;
import com.nimbusds.openid.connect.provider.common.persistence.dynamodb.BaseDynamoDBItemTransformerWithTTL;
import com.nimbusds.openid.connect.sdk.claims.AccessTokenHash;

import net.jcip.annotations.ThreadSafe;

/**
 * Expended client registration tokens transformer for DynamoDB.
 */
@ThreadSafe
public class ExpendedRegistrationTokensTransformer
	extends BaseDynamoDBItemTransformerWithTTL
	implements DynamoDBItemTransformer<AccessTokenHash, Boolean> {
	
	
	@Override
	public void init(final InitContext initContext) {
		
		// The flag is kept for later toItem calls, which pass it when writing metadata.
		ttlEnabled = initContext.isEnableTTL();
	}
	
	
	@Override
	public String getTableName() {
		
		return "client_reg_tokens";
	}
	
	
	@Override
	public String getHashKeyAttributeName() {
		
		return "a_hash"; // AccessTokenHash
	}
	
	
	@Override
	public String getTTLAttributeName() {
		
		return "ttl";
	}
	
	
	@Override
	public String resolveHashKey(final AccessTokenHash key) {
		
		return key.getValue();
	}
	
	
	@Override
	public Item toItem(final InfinispanEntry<AccessTokenHash, Boolean> infinispanEntry) {
		
		// The key is stored as the hash's string value, the same form that resolveHashKey returns,
		// and the Boolean goes under "expended".
		Item item = new Item()
			.withPrimaryKey(
				getHashKeyAttributeName(),
				infinispanEntry.getKey().getValue())
			.withBoolean("expended", infinispanEntry.getValue());
		
		MetadataUtils.addMetadata(item, infinispanEntry.getMetadata(), ttlEnabled);
		
		return item;
	}
	
	
	@Override
	public InfinispanEntry<AccessTokenHash, Boolean> toInfinispanEntry(final Item item) {
		
		// This reads the same attribute names that toItem writes, so renaming one side alone
		// breaks the round trip.
		return new InfinispanEntry<>(
			new AccessTokenHash(item.getString(getHashKeyAttributeName())),
			item.getBOOL("expended"),
			MetadataUtils.parseMetadata(item));
	}
}
