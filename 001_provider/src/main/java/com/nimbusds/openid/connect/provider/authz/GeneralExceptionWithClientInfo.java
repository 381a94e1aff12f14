package com.nimbusds.openid.connect.provider.authz;

import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.ResponseMode;
import com.nimbusds.oauth2.sdk.id.State;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;

import java.net.URI;

/**
 * General exception thrown with information about the OAuth 2.0 / OpenID
 * client.
 */
public class GeneralExceptionWithClientInfo extends GeneralException {


	/**
	 * The OAuth 2.0 / OpenID client information.
	 */
	private final OIDCClientInformation clientInfo;


	/**
	 * Creates a new general exception with client info.
	 *
	 * @param message         The log message, not {@code null}.
	 * @param error           The OAuth 2.0 error to return to the client.
	 *                        Must not be {@code null}.
	 * @param clientInfo      The OAuth 2.0 client information, not
	 *                        {@code null}.
	 * @param redirectURI     The OAuth 2.0 client redirection URI from the
	 *                        request, or the client's single registered
	 *                        redirection URI if the request one is missing.
	 *                        Must not be {@code null}.
	 * @param responseMode    The requested response mode. By default
	 *                        {@link ResponseMode#QUERY} for an OpenID
	 *                        authentication request or implicitly
	 *                        {@link ResponseMode#FRAGMENT} for an OAuth 2.0
	 *                        authorisation request. Must not by
	 *                        {@code null}.
	 * @param state           The OAuth 2.0 state parameter, {@code null} if
	 *                        not specified.
	 */
	public GeneralExceptionWithClientInfo(final String message,
					      final ErrorObject error,
					      final OIDCClientInformation clientInfo,
					      final URI redirectURI,
					      final ResponseMode responseMode,
					      final State state) {

		// The client ID is read before any check, so a null client info fails here with a
		// NullPointerException rather than at an assertion.
		super(message, error, clientInfo.getID(), redirectURI, responseMode, state);

		// These assertions run only with assertions enabled; the superclass has already been given
		// the values by then.
		assert error != null;
		assert redirectURI != null;
		assert responseMode != null;

		// Kept so a caller catching this exception can build the redirect error response with the
		// client's registered metadata.
		this.clientInfo = clientInfo;
	}


	/**
	 * Returns the OAuth 2.0 / OpenID client information.
	 *
	 * @return The OAuth 2.0 / OpenID client information, not
	 *         {@code null}.
	 */
	public OIDCClientInformation getOIDCClientInformation() {

		return clientInfo;
	}
}
