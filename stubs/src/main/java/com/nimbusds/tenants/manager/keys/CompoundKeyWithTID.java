// Stand-in for the maker's tenant manager class of this name (single-tenant operation; only the members this project calls).
package com.nimbusds.tenants.manager.keys;


import java.util.Objects;

import net.minidev.json.JSONArray;

import com.nimbusds.tenants.manager.TID;


/**
 * Base of compound cache keys that include a tenant ID, serialised as a
 * JSON array.
 */
public abstract class CompoundKeyWithTID {


	private final TID tenantID;


	protected CompoundKeyWithTID(final TID tenantID) {
		this.tenantID = tenantID;
	}


	/**
	 * Returns the tenant ID, {@code null} if none.
	 */
	public TID getTenantID() {
		return tenantID;
	}


	/**
	 * Returns the key parts as a JSON array.
	 */
	public abstract JSONArray toJSONArray();


	/**
	 * Returns the JSON array string of the key.
	 */
	public String toJSONString() {
		return toJSONArray().toJSONString();
	}


	@Override
	public boolean equals(final Object o) {
		return o != null && o.getClass() == getClass() && Objects.equals(tenantID, ((CompoundKeyWithTID)o).tenantID);
	}


	@Override
	public int hashCode() {
		return Objects.hashCode(tenantID);
	}


	@Override
	public String toString() {
		return toJSONString();
	}
}
