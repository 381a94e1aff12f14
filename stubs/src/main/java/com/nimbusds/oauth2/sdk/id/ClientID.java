// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk.id;

/** OAuth 2.0 client identifier. */
public final class ClientID extends Identifier {

	private static final long serialVersionUID = 1L;

	/** Creates a random value. */
	public ClientID() { super(); }

	/** Creates a random value of the given byte length. */
	public ClientID(final int byteLength) { super(byteLength); }

	public ClientID(final String value) { super(value); }

	public ClientID(final Identifier value) { super(value.getValue()); }
}
