// Stand-in for the maker's tenant manager class of this name (single-tenant operation; only the members this project calls).
package com.nimbusds.tenants.manager;


import com.nimbusds.oauth2.sdk.id.Identifier;


/**
 * Tenant identifier.
 */
public final class TID extends Identifier {

	private static final long serialVersionUID = 1L;


	/**
	 * Creates a new random tenant identifier.
	 */
	public TID() {
		super();
	}


	public TID(final String value) {
		super(value);
	}


	@Override
	public boolean equals(final Object o) {
		return o instanceof TID && getValue().equals(((TID)o).getValue());
	}


	@Override
	public int hashCode() {
		return getValue().hashCode();
	}
}
