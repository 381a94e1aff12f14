package com.nimbusds.openid.connect.provider.reg;

import com.nimbusds.oauth2.sdk.client.ClientDeleteRequest;
import com.nimbusds.oauth2.sdk.client.ClientReadRequest;
import com.nimbusds.oauth2.sdk.client.ClientRegistrationErrorResponse;
import com.nimbusds.oauth2.sdk.client.ClientRegistrationResponse;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientRegistrationRequest;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientUpdateRequest;

/**
 * Client registration request handler. Handles all CRUD requests towards an
 * OpenID Provider or authorisation server.
 */
public interface RegistrationRequestHandler {


	/**
	 * Handles a client registration request.
	 *
	 * @param request An OpenID Connect client registration request. Must
	 *                not be {@code null}.
	 *
	 * @return The registration response.
	 */
	ClientRegistrationResponse registerClient(final OIDCClientRegistrationRequest request);


	/**
	 * Handles a client read request.
	 *
	 * @param request The client read request. Must not be {@code null}.
	 *
	 * @return The registration response.
	 */
	ClientRegistrationResponse readClient(final ClientReadRequest request);


	/**
	 * Handles a client update request.
	 *
	 * @param request The client update request. Must not be {@code null}.
	 *
	 * @return The registration response.
	 */
	ClientRegistrationResponse updateClient(final OIDCClientUpdateRequest request);


	/**
	 * Handles a client delete request.
	 *
	 * @param request The client request. Must not be {@code null}.
	 *
	 * @return {@code null} on success, error response on error.
	 */
	ClientRegistrationErrorResponse deleteClient(final ClientDeleteRequest request);
}
