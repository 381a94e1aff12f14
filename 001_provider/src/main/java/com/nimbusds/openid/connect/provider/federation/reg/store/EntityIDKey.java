package com.nimbusds.openid.connect.provider.federation.reg.store;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.util.JSONArrayUtils;
import com.nimbusds.openid.connect.sdk.federation.entities.EntityID;
import com.nimbusds.tenants.manager.TID;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONArray;
import net.minidev.json.JSONAware;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The primary cache key for the federated clients, a compound of entity 
 * ID, index and tenant ID.
 */
@Immutable
public final class EntityIDKey implements JSONAware {
	
	
	/**
	 * The entity ID.
	 */
	private final EntityID entityID;
	
	
	/**
	 * The index to differentiate redundant entity ID entries in the
	 * cache.
	 */
	private final int index;
	
	
	/**
	 * The tenant ID, {@code null} if not applicable.
	 */
	private final @Nullable TID tenantID;
	
	
	/**
	 * Creates a new key for the specified federated client.
	 *
	 * @param entityID The entity ID.
	 * @param index    The index to differentiate redundant entity ID
	 *                 entries in the cache.
	 * @param tenantID The tenant ID, {@code null} if not applicable.
	 */
	public EntityIDKey(final EntityID entityID, final int index, final @Nullable TID tenantID) {
		
		assert entityID != null;
		this.entityID = entityID;
		
		// Indexes start at 1; the Infinispan index uses only 1 and 2.
		assert index >= 1;
		this.index = index;
		
		this.tenantID = tenantID;
	}
	
	
	/**
	 * Returns the index to differentiate redundant entity ID entries in
	 * the cache.
	 *
	 * @return The index.
	 */
	public int getIndex() {
		return index;
	}
	
	
	/**
	 * Gets the entity ID for the federated client.
	 *
	 * @return The entity ID.
	 */
	public EntityID getEntityID() {
		return entityID;
	}
	
	
	/**
	 * Gets the tenant ID for the federated client.
	 *
	 * @return The tenant ID, {@code null} if not applicable.
	 */
	public @Nullable TID getTenantID() {
		return tenantID;
	}
	
	
	@Override
	public String toJSONString() {
		if (tenantID != null) {
			return "[" + entityID.toJSONString() + "," + index + "," + tenantID.toJSONString() + "]";
		} else {
			return "[" + entityID.toJSONString() + "," + index + "]";
		}
	}
	
	
	@Override
	public String toString() {
		return toJSONString();
	}
	
	
	@Override
	public int hashCode() {
		return toJSONString().hashCode();
	}
	
	
	@Override
	public boolean equals(final Object object) {
		return  object instanceof EntityIDKey &&
			toString().equals(object.toString());
	}
	
	
	/**
	 * Parses an entity ID key from the specified JSON array.
	 *
	 * @param jsonStr The JSON array string to parse. Must not be
	 *                {@code null}.
	 *
	 * @return The entity ID key.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static EntityIDKey parse(final String jsonStr)
		throws ParseException {

		try {
			final JSONArray jsonArray = JSONArrayUtils.parse(jsonStr);
			final EntityID entityID = new EntityID((String)jsonArray.get(0));
			// JSON integers parse as Long, so the cast relies on the index having been written as
			// a number. Any failure here, including a bad cast or a missing element, becomes a
			// ParseException.
			final int num = ((Long)jsonArray.get(1)).intValue();
			
			TID tenantID = null;

			// A third element is read as the tenant ID, matching the two- or three-element form
			// written by toJSONString.
			if (jsonArray.size() >= 3) {
				tenantID = new TID((String)jsonArray.get(2));
			}

			return new EntityIDKey(entityID, num, tenantID);

		} catch (final Exception e) {
			throw new ParseException("Invalid entity ID key: " + e.getMessage(), e);
		}
	}
}
