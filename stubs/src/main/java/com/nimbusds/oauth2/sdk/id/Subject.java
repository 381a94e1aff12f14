// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk.id;

/** Subject identifier (sub). */
public final class Subject extends Identifier {

	private static final long serialVersionUID = 1L;

	/** Creates a random value. */
	public Subject() { super(); }

	/** Creates a random value of the given byte length. */
	public Subject(final int byteLength) { super(byteLength); }

	public Subject(final String value) { super(value); }

	public Subject(final Identifier value) { super(value.getValue()); }
}
