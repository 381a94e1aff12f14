// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk.id;

/** JWT identifier (jti). */
public final class JWTID extends Identifier {

	private static final long serialVersionUID = 1L;

	/** Creates a random value. */
	public JWTID() { super(); }

	/** Creates a random value of the given byte length. */
	public JWTID(final int byteLength) { super(byteLength); }

	public JWTID(final String value) { super(value); }

	public JWTID(final Identifier value) { super(value.getValue()); }
}
