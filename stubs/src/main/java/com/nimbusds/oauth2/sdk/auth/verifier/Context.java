// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk.auth.verifier;

/** Context passed through client authentication verification. */
public class Context<T> {

	private T context;

	public Context() { }

	public Context(final T context) { this.context = context; }

	public void set(final T context) { this.context = context; }

	public T get() { return context; }
}
