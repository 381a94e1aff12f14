// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk.id;

import java.net.URI;
import java.net.URISyntaxException;

/** Issuer identifier. */
public final class Issuer extends Identifier {

	private static final long serialVersionUID = 1L;

	public Issuer(final String value) { super(value); }

	public Issuer(final URI value) { super(value.toString()); }

	public Issuer(final Identifier value) { super(value.getValue()); }

	/** Checks the issuer is an https (or http) URL without query or fragment. */
	public boolean isValid() { return isValid(getValue()); }

	public static boolean isValid(final String value) {
		try {
			URI uri = new URI(value);
			return uri.getScheme() != null && ("https".equalsIgnoreCase(uri.getScheme()) || "http".equalsIgnoreCase(uri.getScheme()))
				&& uri.getHost() != null && uri.getRawQuery() == null && uri.getRawFragment() == null;
		} catch (URISyntaxException e) {
			return false;
		}
	}
}
