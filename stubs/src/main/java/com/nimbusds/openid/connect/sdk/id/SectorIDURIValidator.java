// Stand-in for the maker's OpenID Connect SDK class of this name (only the members this project calls).
package com.nimbusds.openid.connect.sdk.id;

import java.io.IOException;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONValue;

import com.nimbusds.jose.util.ResourceRetriever;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.client.RegistrationError;

/**
 * Validates a sector identifier URI: it must be https and resolve to a
 * JSON array containing all the client's redirection URIs (OIDC Core 8.1,
 * OIDC Registration 5).
 */
public class SectorIDURIValidator {

	private final ResourceRetriever resourceRetriever;

	public SectorIDURIValidator(final ResourceRetriever resourceRetriever) {
		this.resourceRetriever = resourceRetriever;
	}

	public void validate(final URI sectorURI, final Set<URI> redirectURIs) throws GeneralException {
		if (sectorURI == null || !"https".equalsIgnoreCase(sectorURI.getScheme())) {
			throw new GeneralException("The sector identifier URI scheme must be https",
				RegistrationError.INVALID_CLIENT_METADATA.appendDescription(": The sector identifier URI scheme must be https"));
		}
		String content;
		try {
			content = resourceRetriever.retrieveResource(sectorURI.toURL()).getContent();
		} catch (IOException | IllegalArgumentException e) {
			throw new GeneralException("Couldn't retrieve the sector identifier URI: " + e.getMessage(),
				RegistrationError.INVALID_CLIENT_METADATA.appendDescription(": Couldn't retrieve the sector identifier URI: " + e.getMessage()), e);
		}
		Object parsed = content != null ? JSONValue.parse(content) : null;
		if (!(parsed instanceof JSONArray)) {
			throw new GeneralException("The sector identifier URI must resolve to a JSON array of URIs",
				RegistrationError.INVALID_CLIENT_METADATA.appendDescription(": The sector identifier URI must resolve to a JSON array of URIs"));
		}
		Set<String> listed = new HashSet<>();
		for (Object o: (JSONArray) parsed) {
			listed.add(String.valueOf(o));
		}
		if (redirectURIs != null) {
			for (URI uri: redirectURIs) {
				if (!listed.contains(uri.toString())) {
					throw new GeneralException("Redirection URI " + uri + " not in the sector identifier URI JSON array",
						RegistrationError.INVALID_CLIENT_METADATA.appendDescription(": Redirection URI " + uri + " not in the sector identifier URI JSON array"));
				}
			}
		}
	}
}
