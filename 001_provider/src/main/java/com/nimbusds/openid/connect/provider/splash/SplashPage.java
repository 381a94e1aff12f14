package com.nimbusds.openid.connect.provider.splash;

import java.net.URI;
import java.text.ParseException;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * The splash page shown at the root of the web application, given by the
 * absolute HTTP(S) URI or the local path of the page to redirect to.
 */
@Immutable
public final class SplashPage {
	
	
	/**
	 * The default splash page: the web application root.
	 */
	public static final SplashPage DEFAULT = new SplashPage(URI.create("/"));
	
	
	/**
	 * The splash page URI.
	 */
	private final URI uri;
	
	
	private SplashPage(final URI uri) {
		this.uri = Objects.requireNonNull(uri);
	}
	
	
	/**
	 * Returns the splash page URI.
	 *
	 * @return The URI.
	 */
	public URI getURI() {
		return uri;
	}
	
	
	/**
	 * Parses a splash page from the specified URI.
	 *
	 * @param uri The URI: an absolute HTTP(S) URI or a path beginning
	 *            with a slash. Must not be {@code null}.
	 *
	 * @return The splash page.
	 *
	 * @throws ParseException If the URI is not acceptable.
	 */
	public static SplashPage parse(final URI uri)
		throws ParseException {
		
		if (uri == null) {
			throw new ParseException("Missing splash page URI", 0);
		}
		
		if (uri.getScheme() == null) {
			if (uri.getPath() == null || ! uri.getPath().startsWith("/")) {
				throw new ParseException("The splash page path must begin with a slash: " + uri, 0);
			}
			return new SplashPage(uri);
		}
		
		if (! "https".equalsIgnoreCase(uri.getScheme()) && ! "http".equalsIgnoreCase(uri.getScheme())) {
			throw new ParseException("The splash page URI scheme must be https or http: " + uri, 0);
		}
		
		if (uri.getHost() == null) {
			throw new ParseException("The splash page URI must have a host: " + uri, 0);
		}
		
		return new SplashPage(uri);
	}
	
	
	@Override
	public boolean equals(final Object o) {
		return o instanceof SplashPage && uri.equals(((SplashPage) o).uri);
	}
	
	
	@Override
	public int hashCode() {
		return uri.hashCode();
	}
	
	
	@Override
	public String toString() {
		return uri.toString();
	}
}
