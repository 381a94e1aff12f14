/*
 * Maps JWK sets cached per client to DynamoDB items in the "client_jwks" table and back. On
 * writing, the set's JSON forms the item body, and the primary key resolved from the client ID and
 * tenant is added to it along with the Infinispan metadata. Reading takes the client ID from the
 * hash key and, in multi-tenant mode, the tenant from the range key, then restores the metadata
 * from the item.
 */
package com.nimbusds.openid.connect.provider.reg.store.persistence.dynamodb;

import com.amazonaws.services.dynamodbv2.document.Item;
import com.nimbusds.common.json.JSON;
import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.infinispan.persistence.dynamodb.MetadataUtils;
import com.nimbusds.infinispan.persistence.dynamodb.PrimaryKeyValue;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.openid.connect.provider.reg.store.ClientIDWithTID;
import com.nimbusds.tenants.manager.TID;

import net.jcip.annotations.ThreadSafe;

import org.infinispan.persistence.spi.PersistenceException;

/**
 * Infinispan persistence DynamoDB transformer for OpenID Connect client
 * remotely-hosted JWK sets.
 */
@ThreadSafe
public class RemoteJWKSetTransformer extends ClientIDBasedTransformer<JWKSet> {


	@Override
	public String getTableName() {
		return "client_jwks";
	}


	@Override
	public Item toItem(final InfinispanEntry<ClientIDWithTID,JWKSet> infinispanEntry) {
		
		Item item = Item.fromJSON(JSON.toJSON(infinispanEntry.getValue().toJSONObject()));

		PrimaryKeyValue pk = resolvePrimaryKey(infinispanEntry.getKey());

		// Items whose resolved key has a range value get a composite hash and range key, while all
		// others are keyed by the hash key alone.
		if (pk.rangeKeyValue() != null) {
			item = item.withPrimaryKey(getHashKeyAttributeName(), pk.hashKeyValue(),
				getRangeKeyAttributeName(), pk.rangeKeyValue());
		} else {
			item = item.withPrimaryKey(getHashKeyAttributeName(), pk.hashKeyValue());
		}

		// Metadata attributes are written into the same item, and toInfinispanEntry parses them
		// back with MetadataUtils.parseMetadata.
		MetadataUtils.addMetadata(item, infinispanEntry.getMetadata());

		return item;
	}


	@Override
	public InfinispanEntry<ClientIDWithTID, JWKSet> toInfinispanEntry(final Item item) {
		
		// Any failure below is rethrown wrapped in a PersistenceException, not only a JWK parse
		// error.
		try {
			ClientID clientID = new ClientID(item.getString(getHashKeyAttributeName()));
			TID tenantID = isMultiTenant ? new TID(item.getString(getRangeKeyAttributeName())) : null;

			JWKSet jwkSet;

			// An item without a "keys" attribute reads back as an empty set rather than failing to
			// parse.
			if (item.hasAttribute("keys")) {
				jwkSet = JWKSet.parse(item.toJSON());
			} else {
				// empty JWK set
				jwkSet = new JWKSet();
			}

			// rebuild the JWK set from its keys only
			jwkSet = new JWKSet(jwkSet.getKeys());

			return new InfinispanEntry<>(new ClientIDWithTID(clientID, tenantID), jwkSet, MetadataUtils.parseMetadata(item));
			
		} catch (Exception e) {
			throw new PersistenceException(e);
		}
	}
}
