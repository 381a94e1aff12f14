/*
 * Maps a client ID, optionally paired with a tenant ID, to a DynamoDB primary key for subclasses
 * that transform particular value types. The key layout depends on whether multi-tenancy is
 * loaded, which init must determine before the key attribute names are read.
 */
package com.nimbusds.openid.connect.provider.reg.store.persistence.dynamodb;

import com.nimbusds.infinispan.persistence.dynamodb.DynamoDBItemTransformer;
import com.nimbusds.infinispan.persistence.dynamodb.PrimaryKeyValue;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.openid.connect.provider.reg.store.ClientIDWithTID;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.TenantManager;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Base class for transforms based upon client ID and optional tenant ID
 * values.
 */
abstract class ClientIDBasedTransformer<V> implements DynamoDBItemTransformer<ClientIDWithTID, V> {


	/**
	 * {@code true} if multi-tenancy is used.
	 */
	protected boolean isMultiTenant = false;


	@Override
	public void init(final InitContext initContext) {
		// Until init runs, isMultiTenant stays false and the table is treated as having only a
		// hash key.
		isMultiTenant = TenantManager.isLoadedMultiTenant();
	}
	
	
	@Override
	public String getHashKeyAttributeName() {
		return "client_id";
	}
	
	
	@Override
	public String getRangeKeyAttributeName() {
		
		// With multi-tenancy the tenant ID is the range key, so the same client ID can be stored
		// once per tenant.
		if (isMultiTenant)
			return "tid";
		
		return null;
	}
	
	
	@Override
	public String resolveHashKey(final ClientIDWithTID key) {
		return resolvePrimaryKey(key).getHashKeyValue();
	}


	@Override
	public PrimaryKeyValue resolvePrimaryKey(final ClientIDWithTID key) {
		
		Pair<TID,ClientID> pair = Pair.of(key.getTenantID(), key.getClientID());

		// A null tenant ID yields a key with no range value: client "abc" with tenant "t1" gives
		// hash "abc" and range "t1", while without a tenant it gives hash "abc" alone.
		if (pair.getLeft() != null)
			return new PrimaryKeyValue(pair.getRight().getValue(), pair.getLeft().getValue());
		else
			return new PrimaryKeyValue(pair.getRight().getValue(), null);
	}
}
