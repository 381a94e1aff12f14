/*
 * Turns an issuer identifier into a URI and derives endpoint URIs located under it.
 */
package com.nimbusds.openid.connect.provider.endpoints;

import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.openid.connect.provider.common.URIUtils;

import java.net.URI;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Issuer utilities.
 */
public class IssuerUtils {


	public static URI appendPath(final Issuer iss, final String path) {

		return URIUtils.appendPath(URI.create(iss.getValue()), path);
	}


	public static @Nullable URI makeAbsolute(final Issuer iss, final @Nullable URI uri) {

		if (uri == null) {
			return null;
		}

		if (! uri.isAbsolute()) {
			// Only the raw path of a relative URI is kept, so its query and fragment are dropped
			// before appending.
			return appendPath(iss, uri.getRawPath());
		} else {
			return uri;
		}
	}
}
