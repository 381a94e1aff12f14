// Stand-in for the maker's OpenID Connect SDK class of this name (only the members this project calls).
package com.nimbusds.openid.connect.sdk.assurance.evidences.attachment;

import com.nimbusds.oauth2.sdk.id.Identifier;

/** Digest algorithm of external attachments, IANA Named Information Hash Algorithm names. */
public final class HashAlgorithm extends Identifier {

	private static final long serialVersionUID = 1L;

	public static final HashAlgorithm SHA_256 = new HashAlgorithm("sha-256");

	public HashAlgorithm(final String value) {
		super(value);
	}

	@Override
	public boolean equals(final Object o) {
		return o instanceof HashAlgorithm && getValue().equals(((HashAlgorithm) o).getValue());
	}

	@Override
	public int hashCode() {
		return getValue().hashCode();
	}
}
