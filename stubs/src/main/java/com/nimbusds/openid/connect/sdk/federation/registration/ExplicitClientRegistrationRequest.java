// Stand-in for the maker's OpenID Connect SDK class of this name (only the members this project calls).
package com.nimbusds.openid.connect.sdk.federation.registration;

import java.net.URI;

import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.openid.connect.sdk.federation.entities.EntityStatement;

/** Explicit federation client registration request: the RP's entity configuration POSTed as JWT (OpenID Federation 1.0, 12.2.1). */
public class ExplicitClientRegistrationRequest {

	private final URI endpoint;

	private final EntityStatement entityStatement;

	public ExplicitClientRegistrationRequest(final URI endpoint, final EntityStatement entityStatement) {
		this.endpoint = endpoint;
		this.entityStatement = entityStatement;
	}

	public URI getEndpointURI() {
		return endpoint;
	}

	public EntityStatement getEntityStatement() {
		return entityStatement;
	}

	public static ExplicitClientRegistrationRequest parse(final HTTPRequest httpRequest) throws ParseException {
		if (!HTTPRequest.Method.POST.equals(httpRequest.getMethod())) {
			throw new ParseException("The HTTP request method must be POST", OAuth2Error.INVALID_REQUEST.setDescription("The HTTP request method must be POST"));
		}
		// Unlike the SDK's parser, which also requires the application/entity-statement+jwt
		// Content-Type, this stub reads the body whatever type the request declares.
		String body = httpRequest.getBody();
		if (body == null || body.isBlank()) {
			throw new ParseException("Missing entity statement", OAuth2Error.INVALID_REQUEST.setDescription("Missing entity statement"));
		}
		EntityStatement stmt;
		try {
			stmt = EntityStatement.parse(body.trim());
		} catch (ParseException e) {
			throw new ParseException(e.getMessage(), OAuth2Error.INVALID_REQUEST.setDescription(e.getMessage()), e);
		}
		if (!stmt.isSelfStatement()) {
			throw new ParseException("The entity statement must be self-issued", OAuth2Error.INVALID_REQUEST.setDescription("The entity statement must be self-issued"));
		}
		return new ExplicitClientRegistrationRequest(httpRequest.getURI(), stmt);
	}
}
