package com.nimbusds.openid.connect.provider.common;

import com.nimbusds.openid.connect.provider.ProviderException;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.lang3.StringUtils;

/**
 * Static URI helpers; not instantiable.
 */
public class URIUtils {
	
	
	/**
	 * Appends a relative path to a base URI.
	 *
	 * @param baseURI The base URI. Must not be {@code null}.
	 * @param path    The relative path to append, sub-paths are allowed.
	 *                Must not be {@code null}.
	 *
	 * @return The resulting URI with the path component set to the base
	 *         path suffixed by the relative path.
	 */
	public static URI appendPath(final URI baseURI, final String path) {
		
		String basePath = baseURI.getRawPath();
		
		// Ensures exactly one slash sits between the base path and the appended path. For example,
		// base "/c2id" with path "/token" gives "/c2id/token", and an empty base path gives
		// "/token".
		if (basePath == null || basePath.isEmpty()) {
			basePath = "/";
		} else if (! basePath.endsWith("/")) {
			basePath = basePath + "/";
		}
		
		String combinedPath;
				
		if (path.startsWith("/")) {
			combinedPath = basePath + path.substring(1);
		} else {
			combinedPath = basePath + path;
		}
		
		try {
			// Raw components are passed through, yet this multi-argument constructor re-quotes
			// illegal characters in the path, so the result may differ from plain concatenation.
			return new URI(baseURI.getScheme(),
				baseURI.getRawAuthority(),
				combinedPath,
				baseURI.getRawQuery(),
				baseURI.getRawFragment());
		} catch (URISyntaxException e) {
			throw new ProviderException(e.getMessage(), e);
		}
	}
	
	
	/**
	 * Gets the path elements of the specified URI.
	 *
	 * @param uri The URI.
	 *
	 * @return The path elements, empty array if none.
	 */
	public static String[] getPathElements(final URI uri) {
		
		if (uri == null) {
			return new String[0];
		}
		
		// Uses the decoded path, so percent-encoded slashes also act as separators.
		String path = uri.getPath();

		if (StringUtils.isBlank(path)) {
			return new String[0];
		}

		// Consecutive and leading or trailing slashes produce no empty elements; "/a//b/" gives
		// ["a", "b"].
		return StringUtils.split(path, '/');
	}
	
	
	/**
	 * Prevents direct instantiation.
	 */
	private URIUtils() {
	
	}
	
	
	/**
	 * Matches two URIs, allowing their ports to differ (for native
	 * application loopback redirection, RFC 8252, section 7.3). The
	 * scheme, host, path, query and fragment must be equal.
	 *
	 * @param registeredURI The registered URI. Must not be {@code null}.
	 * @param presentedURI  The presented URI. Must not be {@code null}.
	 *
	 * @return {@code true} if the URIs match save for the port.
	 */
	public static boolean matchWithPortException(final URI registeredURI, final URI presentedURI) {
		
		return StringUtils.equalsIgnoreCase(registeredURI.getScheme(), presentedURI.getScheme()) &&
			StringUtils.equalsIgnoreCase(registeredURI.getHost(), presentedURI.getHost()) &&
			StringUtils.equals(registeredURI.getRawUserInfo(), presentedURI.getRawUserInfo()) &&
			StringUtils.equals(StringUtils.defaultIfEmpty(registeredURI.getRawPath(), "/"), StringUtils.defaultIfEmpty(presentedURI.getRawPath(), "/")) &&
			StringUtils.equals(registeredURI.getRawQuery(), presentedURI.getRawQuery()) &&
			StringUtils.equals(registeredURI.getRawFragment(), presentedURI.getRawFragment());
	}
}
