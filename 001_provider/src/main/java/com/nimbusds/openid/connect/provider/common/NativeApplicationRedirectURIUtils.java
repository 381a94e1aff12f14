package com.nimbusds.openid.connect.provider.common;

import java.net.URI;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Native application redirection URI helpers. A native application may
 * listen on a loopback interface with any port, the port of the
 * registered redirection URI is then ignored at request time (RFC 8252,
 * section 7.3).
 */
public final class NativeApplicationRedirectURIUtils {
	
	
	/**
	 * Returns {@code true} if the specified redirection URI is a loopback
	 * (127.0.0.1, [::1] or localhost) http URI, which may indicate a
	 * redirection to a variable port.
	 *
	 * @param uri The redirection URI. Must not be {@code null}.
	 *
	 * @return {@code true} if the URI may use a variable port.
	 */
	public static boolean mayIndicateRedirectToVariablePort(final URI uri) {
		
		if (! "http".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null) {
			return false;
		}
		String host = uri.getHost();
		return "127.0.0.1".equals(host) ||
			"[::1]".equals(host) ||
			"::1".equals(host) ||
			"localhost".equalsIgnoreCase(host);
	}
	
	
	/**
	 * Returns the registered redirection URIs for which a variable port
	 * is allowed.
	 *
	 * @param registered The registered redirection URIs, {@code null}
	 *                   if none.
	 *
	 * @return The redirection URIs allowing a variable port, empty set
	 *         if none.
	 */
	public static Set<URI> withVariablePort(final Set<URI> registered) {
		
		if (registered == null) {
			return Collections.emptySet();
		}
		Set<URI> out = new LinkedHashSet<>();
		for (URI uri: registered) {
			if (uri != null && mayIndicateRedirectToVariablePort(uri)) {
				out.add(uri);
			}
		}
		return out;
	}
	
	
	private NativeApplicationRedirectURIUtils() {}
}
