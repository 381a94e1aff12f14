/*
 * Maps federation client registrations to and from items in the DynamoDB table federation_clients,
 * keyed by the string attribute k that holds the key's JSON. toItem stores the trust anchor,
 * registration type and times as separate attributes, and adds cid and misc only when present.
 * toInfinispanEntry reverses this and takes the entity ID from the parsed key.
 */
package com.nimbusds.openid.connect.provider.federation.reg.store.persistence.dynamodb;

import com.amazonaws.services.dynamodbv2.document.Item;
import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.infinispan.persistence.dynamodb.DynamoDBItemTransformer;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.oauth2.sdk.util.MapUtils;
import com.nimbusds.openid.connect.provider.federation.reg.FederationClient;
import com.nimbusds.openid.connect.provider.federation.reg.store.EntityIDKey;
import com.nimbusds.openid.connect.sdk.federation.entities.EntityID;
import com.nimbusds.openid.connect.sdk.federation.registration.ClientRegistrationType;

import java.time.Instant;

import net.jcip.annotations.ThreadSafe;

import org.infinispan.persistence.spi.PersistenceException;

/**
 * Bridges federation registrations entries to DynamoDB items.
 */
@ThreadSafe
public class FederationClientTransformer implements DynamoDBItemTransformer<EntityIDKey, FederationClient> {
	
	
	@Override
	public String getTableName() {
		
		return "federation_clients";
	}
	
	
	@Override
	public String getHashKeyAttributeName() {
		
		return "k";
	}
	
	
	@Override
	public String resolveHashKey(final EntityIDKey key) {
		
		// Must match the k value written by toItem, or lookups by key will not find the stored
		// item.
		return key.toJSONString();
	}
	
	
	@Override
	public Item toItem(final InfinispanEntry<EntityIDKey, FederationClient> ispn) {
		
		// Times are stored as epoch seconds, so fractions are lost: an issue time 12.750 s after
		// the epoch reads back as 12 s.
		Item item = new Item()
			.withString("k", ispn.getKey().toJSONString())
			.withString("aid", ispn.getValue().getTrustAnchorID().getValue())
			.withString("reg", ispn.getValue().getRegistrationType().getValue())
			.withLong("iat", ispn.getValue().getIssueTime().getEpochSecond())
			.withLong("exp", ispn.getValue().getExpirationTime().getEpochSecond());
		
		if (ispn.getValue().getClientID() != null) {
			item =  item.withString("cid", ispn.getValue().getClientID().getValue());
		}
		// An empty misc object is not stored, so it reads back as null rather than as an empty
		// object.
		if (MapUtils.isNotEmpty(ispn.getValue().getMisc())) {
			item =  item.withJSON("misc", ispn.getValue().getMisc().toJSONString());
		}
		
		return item;
	}
	
	
	@Override
	public InfinispanEntry<EntityIDKey, FederationClient> toInfinispanEntry(final Item item) {
		
		try {
			EntityIDKey key = EntityIDKey.parse(item.getString("k"));
			
			FederationClient fedClient = new FederationClient(
				key.getEntityID(),
				new EntityID(item.getString("aid")),
				new ClientRegistrationType(item.getString("reg")),
				item.getString("cid") != null ? new ClientID(item.getString("cid")) : null,
				Instant.ofEpochSecond(item.getLong("iat")),
				Instant.ofEpochSecond(item.getLong("exp")),
				item.getJSON("misc") != null ? JSONObjectUtils.parse(item.getJSON("misc")) : null);
			
			return new InfinispanEntry<>(key, fedClient, null);
			
		} catch (ParseException e) {
			// Key or misc JSON that fails to parse surfaces as a PersistenceException.
			throw new PersistenceException(e);
		}
	}
}
