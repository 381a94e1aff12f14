// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk.id;

/** Client software identifier (RFC 7591). */
public final class SoftwareID extends Identifier {

	private static final long serialVersionUID = 1L;

	/** Creates a random value. */
	public SoftwareID() { super(); }

	/** Creates a random value of the given byte length. */
	public SoftwareID(final int byteLength) { super(byteLength); }

	public SoftwareID(final String value) { super(value); }

	public SoftwareID(final Identifier value) { super(value.getValue()); }
}
