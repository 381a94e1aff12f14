/*
 * Converts OpenID Connect client registrations between Infinispan entries and DynamoDB items in
 * the "clients" table. toItem serialises the client information to JSON and adds the tenant ID as
 * an extra attribute. toInfinispanEntry reverses this: it patches a few omitted or empty
 * attributes, then hands the JSON to the client information parser. The multi-tenant flag
 * inherited from ClientIDBasedTransformer decides whether a "tid" attribute is read back into the
 * key.
 */
package com.nimbusds.openid.connect.provider.reg.store.persistence.dynamodb;

import com.amazonaws.services.dynamodbv2.document.Item;
import com.nimbusds.common.json.JSON;
import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.provider.reg.store.ClientIDWithTID;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.tenants.manager.TID;

import java.util.Collections;

import net.jcip.annotations.ThreadSafe;
import net.minidev.json.JSONObject;

import org.infinispan.persistence.spi.PersistenceException;

/**
 * Infinispan persistence DynamoDB transformer for OpenID Connect client
 * information.
 */
@ThreadSafe
public class OIDCClientInformationTransformer extends ClientIDBasedTransformer<OIDCClientInformation> {


	@Override
	public String getTableName() {
		return "clients";
	}


	@Override
	public Item toItem(final InfinispanEntry<ClientIDWithTID, OIDCClientInformation> infinispanEntry) {
		
		// The cache key and the stored value must name the same client ID, because on reading the
		// key is rebuilt from the value's ID alone.
		assert infinispanEntry.getKey().getClientID().equals(infinispanEntry.getValue().getID());
		
		Object data = infinispanEntry.getValue().getMetadata().getCustomField("data");
		
		// An absent "data" field is accepted, but any non-object value, such as a string or an
		// array, fails the write.
		if (data != null && ! (data instanceof JSONObject)) {
			throw new PersistenceException("The optional \"data\" parameter must be a JSON object");
		}
		
		Item item = Item.fromJSON(JSON.toJSON(infinispanEntry.getValue().toJSONObject()));
		
		TID tenantID = infinispanEntry.getKey().getTenantID();
		
		if (tenantID != null) {
			item = item.withString("tid", tenantID.getValue());
		}
		
		return item;
	}


	@Override
	public InfinispanEntry<ClientIDWithTID, OIDCClientInformation> toInfinispanEntry(final Item item) {
		
		try {
			JSONObject jsonObject = JSONObjectUtils.parse(item.toJSON());
			
			// Supply explicit empty values where the stored item omits them
			if (! jsonObject.containsKey("grant_types")) {
				jsonObject.put("grant_types", Collections.emptyList());
			}
			if (! jsonObject.containsKey("response_types")) {
				jsonObject.put("response_types", Collections.emptyList());
			}
			// An empty "jwks" object is replaced by the JSON of a JWK set with no keys, so the
			// parser is given a "keys" member.
			if (jsonObject.containsKey("jwks") &&
				JSONObjectUtils.getJSONObject(jsonObject, "jwks").isEmpty()) {
				
				jsonObject.put("jwks", new JWKSet().toJSONObject(true));
			}
			
			// The "tid" attribute is removed so it is taken out of the JSON parsed as client
			// information. In single-tenant mode it is not read, and the key carries no tenant.
			TID tenantID = isMultiTenant ? new TID((String) jsonObject.remove("tid")) : null;
			
			OIDCClientInformation clientInfo = OIDCClientInformation.parse(jsonObject);			
			// Entries read back carry no expiry or other Infinispan metadata.
			return new InfinispanEntry<>(new ClientIDWithTID(clientInfo.getID(), tenantID), clientInfo, null);
			
		} catch (ParseException e) {
			throw new PersistenceException(e);
		}
	}
}
