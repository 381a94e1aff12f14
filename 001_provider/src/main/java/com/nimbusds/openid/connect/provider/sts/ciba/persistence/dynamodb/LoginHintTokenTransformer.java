/*
 * Maps login hint token cache entries to and from DynamoDB items in the "login_hint_tokens" table.
 * The token key is the hash key "id", and the tenant ID is the range key "tid" when a multi-tenant
 * manager is loaded. init must run before the other methods, since it sets the multi-tenant flag
 * and the TTL setting they read. toItem writes the authorisation's JSON fields, then the primary
 * key, then the metadata. toInfinispanEntry rebuilds the key from "id" and "tid" and parses the
 * item back into the authorisation.
 */
package com.nimbusds.openid.connect.provider.sts.ciba.persistence.dynamodb;

import com.amazonaws.services.dynamodbv2.document.Item;
import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.infinispan.persistence.dynamodb.DynamoDBItemTransformer;
import com.nimbusds.infinispan.persistence.dynamodb.MetadataUtils;
import com.nimbusds.infinispan.persistence.dynamodb.PrimaryKeyValue;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.provider.common.persistence.dynamodb.BaseDynamoDBItemTransformerWithTTL;
import com.nimbusds.openid.connect.provider.sts.ciba.LoginHintTokenAuthorization;
import com.nimbusds.openid.connect.provider.sts.ciba.LoginHintTokenKey;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.TenantManager;

import net.jcip.annotations.ThreadSafe;

import org.infinispan.persistence.spi.PersistenceException;

/**
 * DynamoDB transformer for login hint token to token authorisation pairs.
 */
@ThreadSafe
public class LoginHintTokenTransformer
	extends BaseDynamoDBItemTransformerWithTTL
	implements DynamoDBItemTransformer<LoginHintTokenKey, LoginHintTokenAuthorization> {
	
	/**
	 * Set once in init; it decides whether "tid" takes part in the table key, the primary key and
	 * the entry key.
	 */
	private boolean isMultiTenant = false;
	
	
	@Override
	public void init(final InitContext initContext) {
		
		isMultiTenant = TenantManager.isLoadedMultiTenant();
		ttlEnabled = initContext.isEnableTTL();
	}
	
	
	@Override
	public String getTableName() {
		return "login_hint_tokens";
	}
	
	
	@Override
	public String getHashKeyAttributeName() {
		return "id";
	}
	
	
	@Override
	public String getRangeKeyAttributeName() {
		// A null range key name means the table is keyed by "id" alone.
		return isMultiTenant ? "tid" : null;
	}
	
	
	@Override
	public String getTTLAttributeName() {
		return "ttl";
	}
	
	
	@Override
	public String resolveHashKey(final LoginHintTokenKey key) {
		return key.getTokenKey().toString();
	}
	
	
	@Override
	public PrimaryKeyValue resolvePrimaryKey(final LoginHintTokenKey key) {
		if (isMultiTenant) {
			// For example, in multi-tenant mode the hash value is the token key's Base64URL string
			// and the range value is the tenant ID's string value.
			return new PrimaryKeyValue(key.getTokenKey().toString(), key.getTenantID().getValue());
		} else {
			return new PrimaryKeyValue(key.getTokenKey().toString(), null);
		}
	}
	
	
	@Override
	public Item toItem(final InfinispanEntry<LoginHintTokenKey, LoginHintTokenAuthorization> infinispanEntry) {
		
		// The authorisation's JSON members become the item attributes, and the key attributes are
		// added after them.
		Item item = Item.fromMap(infinispanEntry.getValue().toJSONObject());
		
		PrimaryKeyValue pk = resolvePrimaryKey(infinispanEntry.getKey());
		
		// The range value is non-null only in multi-tenant mode, as resolvePrimaryKey shows.
		if (pk.rangeKeyValue() != null) {
			item = item.withPrimaryKey(
				getHashKeyAttributeName(), pk.hashKeyValue(),
				getRangeKeyAttributeName(), pk.rangeKeyValue());
		} else {
			item = item.withPrimaryKey(
				getHashKeyAttributeName(), pk.hashKeyValue());
		}
		
		// metadata
		MetadataUtils.addMetadata(item, infinispanEntry.getMetadata(), ttlEnabled);
		
		return item;
	}
	
	
	@Override
	public InfinispanEntry<LoginHintTokenKey, LoginHintTokenAuthorization> toInfinispanEntry(final Item item) {
		
		// The "id" string is turned back into a Base64URL token key; "tid" is read only in
		// multi-tenant mode and is null otherwise.
		LoginHintTokenKey loginHintTokenKey = new LoginHintTokenKey(
			new Base64URL(item.getString(getHashKeyAttributeName())),
			isMultiTenant ? new TID(item.getString("tid")) : null);
		
		try {
			// The whole item, including key and metadata attributes, is converted to JSON and
			// handed to the authorisation parser.
			return new InfinispanEntry<>(
				loginHintTokenKey,
				LoginHintTokenAuthorization.parse(JSONObjectUtils.parse(item.toJSON())),
				MetadataUtils.parseMetadata(item));
				
		} catch (ParseException e) {
			// Parse failures are rethrown as Infinispan persistence exceptions, with the cause
			// kept.
			throw new PersistenceException(e);
		}
	}
}
