// Stand-in for the maker's OpenID Connect SDK class of this name (only the members this project calls).
package com.nimbusds.openid.connect.sdk.id;

import java.net.URI;

import com.nimbusds.oauth2.sdk.id.Identifier;

/** Sector identifier for pairwise subjects, normally a host name (OIDC Core 8.1). */
public final class SectorID extends Identifier {

	private static final long serialVersionUID = 1L;

	public SectorID(final String value) {
		super(value);
	}

	/** Creates a sector ID from the host of the URI. */
	public SectorID(final URI uri) {
		super(hostOf(uri));
	}

	/** Creates a sector ID with the value of the identifier. */
	public SectorID(final Identifier value) {
		super(value.getValue());
	}

	private static String hostOf(final URI uri) {
		if (uri == null || uri.getHost() == null) {
			throw new IllegalArgumentException("The URI must contain a host component: " + uri);
		}
		return uri.getHost();
	}

	@Override
	public boolean equals(final Object o) {
		return o instanceof SectorID && getValue().equals(((SectorID) o).getValue());
	}

	@Override
	public int hashCode() {
		return getValue().hashCode();
	}
}
