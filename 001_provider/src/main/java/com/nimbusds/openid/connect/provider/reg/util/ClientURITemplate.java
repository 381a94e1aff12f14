package com.nimbusds.openid.connect.provider.reg.util;

import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;

/**
 * OpenID Connect client URI template using a {@code client_id} placeholder
 * (REQUIRED).
 *
 * <p>Examples:
 *
 * <pre>
 * http://example.com/client/{client_id}
 * http://example.com/registration?client.id={client_id}
 * </pre>
 */
@ThreadSafe
public final class ClientURITemplate {


	/**
	 * The client ID placeholder.
	 */
	public static final String PLACEHOLDER = "{client_id}";


	/**
	 * The template string.
	 */
	private final String template;


	/**
	 * Set of URI path segments not corresponding to a client ID,
	 * unambiguous check.
	 */
	private final Set<String> pathSegments = new HashSet<>();


	/**
	 * Creates a new OpenID Connect client URI template using a
	 * {@code client_id} placeholder (REQUIRED).
	 *
	 * <p>Examples:
	 *
	 * <pre>
	 * http://example.com/registration/{client_id}
	 * http://example.com/registration?client.id={client_id}
	 * </pre>
	 *
	 * @param template The template string. Must not be {@code null}.
	 */
	public ClientURITemplate(final String template) {

		// The placeholder must be last, because parse reads the client ID from the end of the
		// path or of the query string.
		if (! template.endsWith(PLACEHOLDER)) {
			throw new IllegalArgumentException("The URI template path must end with a " + PLACEHOLDER + " parameter");
		}

		// Test if the template produces a valid URI
		String testID = "123";

		URI testURI;

		try {
			// Substituting "123" proves the template yields a parsable URI before it is stored.
			testURI = new URI(template.replace(PLACEHOLDER, testID));
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException("The template doesn't produce a valid URI: " + e.getMessage(), e);
		}

		String path = testURI.getPath();

		if (path == null || path.isEmpty()) {
			throw new IllegalArgumentException("The URI template must specify a path");
		}

		// Fixed path segments are recorded so parse can refuse to read one of them as a client ID;
		// for example, in "/client/{client_id}" the word "client" is recorded.
		for (final String s: path.split("/")) {
			if (s.isEmpty() || s.equals(testID)) {
				continue;
			}
			pathSegments.add(s);
		}

		this.template = template;
	}


	/**
	 * Returns this OpenID Connect client URI template.
	 *
	 * @return The template.
	 */
	public String getTemplate() {

		return template;
	}


	/**
	 * Applies this OpenID Connect client URI template.
	 *
	 * @param clientID The client identifier. Must not be {@code null}.
	 *
	 * @return The generated URI.
	 *
	 * @throws URISyntaxException If the template doesn't produce a
	 *                            valid URI.
	 */
	public URI apply(final ClientID clientID)
		throws URISyntaxException {

		String genUrlString = template.replace(PLACEHOLDER, clientID.getValue());

		return new URI(genUrlString);
	}


	/**
	 * Parses the generated URI to retrieve the client ID.
	 *
	 * @param uri The URI to parse, may be {@code null}.
	 *
	 * @return The client ID, {@code null} if not determined.
	 */
	public ClientID parse(final URI uri) {

		if (uri == null) {
			return null;
		}

		// A placeholder in the query string is read from the text after the fixed query prefix
		int queryPos = template.indexOf('?');
		int placeholderPos = template.indexOf(PLACEHOLDER);
		if (queryPos >= 0 && queryPos < placeholderPos) {
			String queryPrefix = template.substring(queryPos + 1, placeholderPos);
			String query = uri.getRawQuery();
			if (query == null || ! query.startsWith(queryPrefix) || query.length() == queryPrefix.length()) {
				return null;
			}
			return new ClientID(query.substring(queryPrefix.length()));
		}

		// Extract the client ID from the last path segment
		final String path = uri.getPath();

		if (path == null || path.isEmpty()){
			return null;
		}

		int pos = path.lastIndexOf("/");
		String clientIDSegment;

		if (pos >= 0) {
			// Only the text after the last slash is used, so a trailing slash leaves it empty and
			// parse returns null.
			clientIDSegment = path.substring(pos + 1);
		} else {
			clientIDSegment = path;
		}

		if (clientIDSegment.isEmpty()) {
			return null;
		}

		// A URI ending in a fixed template segment, such as the bare registration path, yields no
		// client ID.
		if (pathSegments.contains(clientIDSegment)) {
			return null;
		}

		return new ClientID(clientIDSegment);
	}


	@Override
	public String toString() {

		return template;
	}


	/**
	 * Creates an OpenID Connect client URI template from the specified
	 * dynamic client registration endpoint.
	 *
	 * @param opMetadata The OpenID Connect provider metadata. Must
	 *                   include a client registration endpoint URI.
	 *
	 * @return The generated OpenID Connect client URI template, or
	 *         {@code null} if it couldn't be generated.
	 */
	public static ClientURITemplate createFor(final OIDCProviderMetadata opMetadata) {

		URI registrationEndpoint = opMetadata.getRegistrationEndpointURI();
		if (registrationEndpoint == null) {
			throw new IllegalArgumentException("The OpenID Connect provider metadata must specify a client registration endpoint URI");
		}

		return createByAppendingPlaceholderToURI(registrationEndpoint);
	}


	/**
	 * Creates an OpenID Connect client URI template by appending the
	 * {@link #PLACEHOLDER placeholder} to the specified URI. If the
	 * URI terminates with a {@code /}, it will be used as is,
	 * otherwise a further {@code /} will be added.
	 *
	 * @param uri The URI to use as the template base. Must not be
	 *            {@code null}.
	 *
	 * @return The generated OpenID Connect client URI template, or
	 *         {@code null} if it couldn't be generated.
	 */
	public static ClientURITemplate createByAppendingPlaceholderToURI(final URI uri) {

		String path = uri.getPath();

		if (path == null || path.isEmpty()) {
			// A URI without a path gets the placeholder directly under the root.
			path = "/" + PLACEHOLDER;

		} else {

			if (path.endsWith("/")) {
				path = path + PLACEHOLDER;
			} else {
				path = path + "/" + PLACEHOLDER;
			}
		}

		StringBuilder sb = new StringBuilder();
		// Only scheme, host and port are copied; any query, fragment or user info in the base URI
		// is dropped.
		sb.append(uri.getScheme());
		sb.append("://");
		if (uri.getHost() != null)
			sb.append(uri.getHost());
		if (uri.getPort() > 0) {
			sb.append(':');
			sb.append(uri.getPort());
		}
		sb.append(path);

		try {
			return new ClientURITemplate(sb.toString());

		} catch (IllegalArgumentException e) {
			// An invalid resulting template is reported as null, not as an exception.
			return null;
		}
	}
}
