// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk.id;

/** Opaque state value. */
public final class State extends Identifier {

	private static final long serialVersionUID = 1L;

	/** Creates a random value. */
	public State() { super(); }

	/** Creates a random value of the given byte length. */
	public State(final int byteLength) { super(byteLength); }

	public State(final String value) { super(value); }

	public State(final Identifier value) { super(value.getValue()); }
}
