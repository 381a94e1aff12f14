/*
 * Maps request JWT cache entries to and from items in the DynamoDB table "request_jwts", keyed by
 * the URI string in the "uri" attribute. On write, the claims JSON object becomes the item
 * attributes, then the key and entry metadata are added. On read, the URI is rebuilt from the key
 * attribute and the claims are parsed from the item's JSON.
 */
package com.nimbusds.openid.connect.provider.reg.store.persistence.dynamodb;

import com.amazonaws.services.dynamodbv2.document.Item;
import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.infinispan.persistence.dynamodb.DynamoDBItemTransformer;
import com.nimbusds.infinispan.persistence.dynamodb.MetadataUtils;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.provider.reg.store.RequestJWTClaims;
import com.nimbusds.openid.connect.provider.reg.store.RequestJWTURI;

import java.net.URI;
import java.net.URISyntaxException;

import net.jcip.annotations.ThreadSafe;

import org.infinispan.persistence.spi.PersistenceException;

/**
 * DynamoDB remote OIDC request JWT transformer.
 */
@ThreadSafe
public class RemoteRequestJWTTransformer implements DynamoDBItemTransformer<RequestJWTURI, RequestJWTClaims> {


	@Override
	public String getTableName() {
		return "request_jwts";
	}


	@Override
	public String getHashKeyAttributeName() {
		return "uri";
	}


	@Override
	public String resolveHashKey(final RequestJWTURI key) {
		return key.toString();
	}


	@Override
	public Item toItem(final InfinispanEntry<RequestJWTURI, RequestJWTClaims> infinispanEntry) {

		Item item = Item.fromMap(infinispanEntry.getValue().toJSONObject());

		// Set after the claims map is copied, so the key attribute holds the URI string.
		item.withPrimaryKey(getHashKeyAttributeName(), infinispanEntry.getKey().toString());

		MetadataUtils.addMetadata(item, infinispanEntry.getMetadata());

		return item;
	}


	@Override
	public InfinispanEntry<RequestJWTURI, RequestJWTClaims> toInfinispanEntry(final Item item) {
		try {
			// The parser gets the whole item JSON, including the key and metadata attributes.
			return new InfinispanEntry<>(
				new RequestJWTURI(new URI(item.getString(getHashKeyAttributeName()))),
				RequestJWTClaims.parse(JSONObjectUtils.parse(item.toJSON())),
				MetadataUtils.parseMetadata(item));

		} catch (URISyntaxException | ParseException e) {
			// A malformed URI or unparsable claims both surface as one persistence error.
			throw new PersistenceException(e);
		}
	}
}
