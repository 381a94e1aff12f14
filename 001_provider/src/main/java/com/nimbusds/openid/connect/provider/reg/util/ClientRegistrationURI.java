package com.nimbusds.openid.connect.provider.reg.util;

import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.openid.connect.provider.common.URIUtils;
import com.nimbusds.openid.connect.provider.endpoints.RegistrationEndpointResolver;

import java.net.URI;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * OpenID Connect dynamic client registration URI utilities.
 */
public class ClientRegistrationURI {


	/**
	 * Sample issuer URI.
	 */
	private static final Issuer SAMPLE_ISSUER = new Issuer("https://openid.example.com");


	/**
	 * Composes a dynamic client registration URI for the specified
	 * client.
	 *
	 * @param issuer            The issuer. Must not be {@code null}.
	 * @param regEndpointResolver The registration endpoint resolver.
	 *                            Must not be {@code null}.
	 * @param clientID          The client identifier. Must not be
	 *                          {@code null}.
	 *
	 * @return The dynamic client registration URI for the specified
	 * client.
	 */
	public static URI compose(final Issuer issuer, final RegistrationEndpointResolver regEndpointResolver, final ClientID clientID) {

		// The client ID is appended as one extra path segment after the resolved registration
		// endpoint, so parseClientID reads it back as the final segment.
		return URIUtils.appendPath(regEndpointResolver.resolveRegistrationEndpointURI(issuer), clientID.getValue());
	}


	/**
	 * Parses the client identifier for dynamic client registration from
	 * the specified client registration URI.
	 *
	 * @param regEndpointResolver The registration endpoint resolver.
	 *                            Must not be {@code null}.
	 * @param uri                 The client registration URI, may be
	 *                            {@code null}.
	 *
	 * @return The client identifier, {@code null} if none could be
	 * inferred from the {@code uri} or if the {@code uri} is
	 * {@code null}.
	 */
	public static @Nullable ClientID parseClientID(final RegistrationEndpointResolver regEndpointResolver, @Nullable final URI uri) {

		if (uri == null) {
			return null;
		}

		// A dynamic client URI path components must be greater than or
		// equal to that of the /openid-client/reg/ static clients
		// endpoint, 1 relative path component more (the client ID)

		final String[] endpointPathElements = URIUtils.getPathElements(regEndpointResolver.resolveRegistrationEndpointURI(SAMPLE_ISSUER));

		// An endpoint resolved to the root path leaves no final segment to compare against, so no
		// client ID can be told apart.
		if (endpointPathElements.length == 0) {
			return null;
		}


		// The resolver is queried with a sample issuer only to learn the endpoint's path shape;
		// the actual host of the uri is not compared.
		final String[] uriPathElements = URIUtils.getPathElements(uri);

		// At least two segments are needed: the endpoint's own segment plus the client ID.
		if (uriPathElements.length < 2) {
			return null;
		}

		// The final element of the URI must differ from the endpoint
		// URI final element (i.e. reg)
		// And pick the final /openid-client/reg/foo URI segment

		final String clientsElement = endpointPathElements[endpointPathElements.length - 1];
		// A uri ending in the endpoint segment itself addresses the registration endpoint, not a
		// client; the comparison ignores case.
		if (clientsElement.equalsIgnoreCase(uriPathElements[uriPathElements.length - 1]))
			return null;


		// Only the last segment is taken, so preceding segments are not checked against the
		// endpoint path.
		return new ClientID(uriPathElements[uriPathElements.length - 1]);
	}


	/**
	 * Private constructor.
	 */
	private ClientRegistrationURI() {

	}
}
