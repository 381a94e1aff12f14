// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk.id;

/** Client software version (RFC 7591). */
public final class SoftwareVersion extends Identifier {

	private static final long serialVersionUID = 1L;

	/** Creates a random value. */
	public SoftwareVersion() { super(); }

	/** Creates a random value of the given byte length. */
	public SoftwareVersion(final int byteLength) { super(byteLength); }

	public SoftwareVersion(final String value) { super(value); }

	public SoftwareVersion(final Identifier value) { super(value.getValue()); }
}
