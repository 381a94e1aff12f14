// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk.util;

import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.*;

/** URI utilities. */
public final class URIUtils {

	private URIUtils() { }

	/** Returns the scheme, authority and path of a URI (no query, no fragment), null if it can't be made. */
	public static URI getBaseURI(final URI uri) {
		if (uri == null) return null;
		try {
			return new URI(uri.getScheme(), uri.getRawAuthority() != null ? uri.getAuthority() : null, uri.getPath(), null, null);
		} catch (URISyntaxException e) {
			return null;
		}
	}

	/** True if the URI host is localhost or a loopback IP address. */
	public static boolean isLocalHost(final URI uri) {
		if (uri == null || uri.getHost() == null) return false;
		String host = uri.getHost();
		if ("localhost".equalsIgnoreCase(host) || host.toLowerCase(Locale.ROOT).endsWith(".localhost")) return true;
		String h = host.startsWith("[") && host.endsWith("]") ? host.substring(1, host.length() - 1) : host;
		if (!h.matches("[0-9.]+") && !h.contains(":")) return false; // no DNS look-ups
		try {
			return InetAddress.getByName(h).isLoopbackAddress();
		} catch (Exception e) {
			return false;
		}
	}

	public static List<String> toStringList(final Collection<URI> uris) { return toStringList(uris, false); }

	public static List<String> toStringList(final Collection<URI> uris, final boolean ignoreNulls) {
		if (uris == null) return null;
		List<String> out = new ArrayList<>(uris.size());
		for (URI u : uris) {
			if (u == null) { if (!ignoreNulls) out.add(null); } else out.add(u.toString());
		}
		return out;
	}
}
