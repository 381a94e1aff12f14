/*
 * Maps pending CIBA requests keyed by recipient to and from items in the ciba_request_queue
 * DynamoDB table. init must run first, since it sets the tenancy mode and TTL flag that decide the
 * key layout. In multi-tenant mode the hash key "rcp" holds the recipient without its tenant, and
 * the range key "tid" holds the tenant ID. Otherwise "rcp" alone is the key. toItem and
 * toInfinispanEntry are inverses, converting "iat" between seconds and milliseconds and dropping
 * or adding "max".
 */
package com.nimbusds.openid.connect.provider.ciba.queue.persistence.dynamodb;

import com.amazonaws.services.dynamodbv2.document.Item;
import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.infinispan.persistence.dynamodb.DynamoDBItemTransformer;
import com.nimbusds.infinispan.persistence.dynamodb.MetadataUtils;
import com.nimbusds.infinispan.persistence.dynamodb.PrimaryKeyValue;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.provider.ciba.queue.CIBARequestRecipient;
import com.nimbusds.openid.connect.provider.ciba.queue.PendingCIBARequest;
import com.nimbusds.openid.connect.provider.common.persistence.dynamodb.BaseDynamoDBItemTransformerWithTTL;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.TenantManager;

import net.jcip.annotations.ThreadSafe;

import org.infinispan.persistence.spi.PersistenceException;

/**
 * Pending CIBA request DynamoDB item transformer.
 */
@ThreadSafe
public class PendingCIBARequestTransformer
	extends BaseDynamoDBItemTransformerWithTTL

	implements DynamoDBItemTransformer<CIBARequestRecipient,PendingCIBARequest> {


	/**
	 * Stays false until init runs, so before that the key layout is single-tenant.
	 */
	private boolean isMultiTenant = false;


	@Override
	public void init(final InitContext initContext) {
		isMultiTenant = TenantManager.isLoadedMultiTenant();
		ttlEnabled = initContext.isEnableTTL();
	}


	@Override
	public String getTableName() {
		return "ciba_request_queue";
	}


	@Override
	public String getHashKeyAttributeName() {
		return "rcp";
	}


	/**
	 * With no range key in single-tenant mode, the tenant in a recipient, if any, ends up in the
	 * hash key string.
	 */
	@Override
	public String getRangeKeyAttributeName() {
		if (isMultiTenant)
			return "tid";
		else
			return null;
	}


	@Override
	public String getTTLAttributeName() {
		return "ttl";
	}


	@Override
	public String resolveHashKey(final CIBARequestRecipient queueRecipient) {

		// The same hash key as the primary key's, without the tenant in multi-tenant mode
		return resolvePrimaryKey(queueRecipient).hashKeyValue();
	}


	@Override
	public PrimaryKeyValue resolvePrimaryKey(final CIBARequestRecipient queueRecipient) {

		// Example: subject "alice", n 7, tenant "t1" gives a hash key from a tenant-less copy of
		// the recipient and the range key "t1".
		if (isMultiTenant) {
			// The table range key is tenant ID
			return new PrimaryKeyValue(
				new CIBARequestRecipient(queueRecipient.getSubject(), queueRecipient.getN(), null).toJSONString(),
				queueRecipient.getTenantID().getValue());
		} else {
			return new PrimaryKeyValue(queueRecipient.toJSONString(), null);
		}
	}


	@Override
	public Item toItem(final InfinispanEntry<CIBARequestRecipient,PendingCIBARequest> entry) {

		// The request's own JSON attributes form the item; the key attributes are then set on top
		// of them.
		Item item = Item.fromMap(entry.getValue().toJSONObject());

		PrimaryKeyValue pk = resolvePrimaryKey(entry.getKey());

		if (pk.rangeKeyValue() != null)
			item = item.withPrimaryKey(getHashKeyAttributeName(), pk.hashKeyValue(), getRangeKeyAttributeName(), pk.rangeKeyValue());
		else
			item = item.withPrimaryKey(getHashKeyAttributeName(), pk.hashKeyValue());

		// Example: created at 1000 s with expiresIn 60 gives iat 1000000 ms and max 60000 ms, and
		// a ttl of 1060 when TTL is on.
		item = item.withLong("iat", entry.getValue().created().toEpochMilli());
		item = item.withLong("max", entry.getValue().expiresIn() * 1000L);
		// The TTL is the expiration time in seconds since the epoch, written only when enabled.
		if (ttlEnabled)
			item = item.withLong("ttl", entry.getValue().created().getEpochSecond() + entry.getValue().expiresIn());

		return item;
	}


	@Override
	public InfinispanEntry<CIBARequestRecipient, PendingCIBARequest> toInfinispanEntry(final Item item) {

		// The copy divides iat by 1000 to return it to seconds and removes max, so the request
		// parser sees the shape that toJSONObject produced.
		Item reqItem = Item
			.fromMap(item.asMap())
			.withLong("iat", item.getLong("iat") / 1000L)
			.removeAttribute("max");

		try {
			// The hash key alone gives subject and n; in multi-tenant mode it has no tenant.
			CIBARequestRecipient rcp = CIBARequestRecipient.parse(item.getString(getHashKeyAttributeName()));
			// In multi-tenant mode the tenant ID is in the range key, not in the hash key
			if (isMultiTenant)
				rcp = new CIBARequestRecipient(rcp.getSubject(), rcp.getN(), new TID(item.getString(getRangeKeyAttributeName())));
			// Metadata for the entry is read from the original item, not the modified copy.
			return new InfinispanEntry<>(
				rcp,
				PendingCIBARequest.parse(JSONObjectUtils.parse(reqItem.toJSON())),
				MetadataUtils.parseMetadata(item));

		} catch (ParseException e) {
			// Parse failures of the key or request surface as Infinispan persistence errors.
			throw new PersistenceException(e);
		}
	}
}
