// Stand-in for the maker's OpenID Connect SDK class of this name (only the members this project calls).
package com.nimbusds.openid.connect.sdk.federation.entities;

import java.net.URI;
import java.net.URISyntaxException;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Identifier;

/** Federation entity identifier, an http(s) URL without query or fragment (OpenID Federation 1.0, 1.2). */
public final class EntityID extends Identifier {

	private static final long serialVersionUID = 1L;

	/** Creates a new entity ID; throws IllegalArgumentException if not a valid entity URL. */
	public EntityID(final String value) {
		super(value);
		String error = check(value);
		if (error != null) {
			throw new IllegalArgumentException(error);
		}
	}

	public EntityID(final URI uri) {
		this(uri.toString());
	}

	private static String check(final String value) {
		try {
			URI uri = new URI(value);
			if (!"https".equalsIgnoreCase(uri.getScheme()) && !"http".equalsIgnoreCase(uri.getScheme())) {
				return "The entity ID must be an https URL";
			}
			if (uri.getHost() == null || uri.getRawQuery() != null || uri.getRawFragment() != null) {
				return "The entity ID must be a URL with host and without query or fragment";
			}
			return null;
		} catch (URISyntaxException e) {
			return "Invalid entity ID: " + e.getMessage();
		}
	}

	public URI toURI() {
		return URI.create(getValue());
	}

	public ClientID toClientID() {
		return new ClientID(getValue());
	}

	public static EntityID parse(final String value) throws ParseException {
		if (value == null || value.isBlank()) {
			throw new ParseException("Missing entity ID");
		}
		String error = check(value);
		if (error != null) {
			throw new ParseException(error);
		}
		return new EntityID(value);
	}

	public static EntityID parse(final ClientID clientID) throws ParseException {
		return parse(clientID != null ? clientID.getValue() : null);
	}

	@Override
	public boolean equals(final Object o) {
		return o instanceof EntityID && getValue().equals(((EntityID) o).getValue());
	}

	@Override
	public int hashCode() {
		return getValue().hashCode();
	}
}
