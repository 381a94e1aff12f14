package com.nimbusds.openid.connect.provider.reg.validation;

import com.nimbusds.oauth2.sdk.util.URIUtils;

import java.net.URI;

/**
 * Redirection URI type.
 */
public enum RedirectionURIType {


	/**
	 * HTTP host web redirection URI.
	 */
	HTTP_HOST,


	/**
	 * HTTPS host web redirection URI.
	 */
	HTTPS_HOST,


	/**
	 * HTTP localhost, 127.0.0.1 or [::1] redirection URI.
	 */
	HTTP_LOCALHOST,


	/**
	 * HTTPS localhost, 127.0.0.1 or [::1] redirection URI.
	 */
	HTTPS_LOCALHOST,


	/**
	 * Custom scheme redirect URI.
	 */
	CUSTOM_SCHEME,


	/**
	 * Illegal redirection URI.
	 */
	ILLEGAL;
	

	/**
	 * Detects the redirection URI type.
	 *
	 * @param redirectURI The redirection URI. Must not be {@code null}.
	 *
	 * @return The redirect URI type.
	 */
	static RedirectionURIType detect(final URI redirectURI) {

		// If URI has http scheme allow host and localhost / loopback
		if ("http".equalsIgnoreCase(redirectURI.getScheme())) {

			// An http or https URI without a host, e.g. "http:/path", is illegal rather than a
			// custom scheme.
			if (redirectURI.getHost() == null) {
				return ILLEGAL;
			}

			return URIUtils.isLocalHost(redirectURI) ? HTTP_LOCALHOST : HTTP_HOST;

		} else if ("https".equalsIgnoreCase(redirectURI.getScheme())) {

			if (redirectURI.getHost() == null) {
				return ILLEGAL;
			}

			return URIUtils.isLocalHost(redirectURI) ? HTTPS_LOCALHOST : HTTPS_HOST;

		} else {
			// Any scheme other than http or https, including a null scheme, counts as a custom
			// scheme here.
			return CUSTOM_SCHEME;
		}
	}
}
