package com.nimbusds.openid.connect.provider.authz;

import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.ResponseType;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.State;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.authz.resolvers.ConsentAllKeywordSupport;
import com.nimbusds.openid.connect.provider.authz.resolvers.reqobj.RequestJWTCompliance;
import com.nimbusds.openid.connect.provider.authz.resolvers.reqobj.RequestJWTMerge;
import com.nimbusds.openid.connect.provider.authz.resolvers.reqobj.RequestJWTValidator;
import com.nimbusds.openid.connect.provider.reg.InspectableClientRegistry;
import com.nimbusds.openid.connect.sdk.AuthenticationRequest;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Processor for an initial OpenID Connect authentication request.
 */
@ThreadSafe
public final class InitialAuthenticationRequestProcessor {


	/**
	 * The OpenID Connect provider metadata.
	 */
	private final OIDCProviderMetadata opMetadata;


	/**
	 * The client registry.
	 */
	private final InspectableClientRegistry clientRegistry;


	/**
	 * Validator of the JWTs in an authentication request
	 * object/request_uri.
	 */
	private final RequestJWTValidator requestJWTValidator;


	/**
	 * The dummy HTTP URI value used to validate the original query
	 * string.
	 */
	private static final URI DUMMY_URI;


	static {
		try {
			// Only the query string is validated, so parsing needs some base URI; a fixed one
			// avoids depending on the real request URL.
			DUMMY_URI = new URI("https:///");

		} catch (URISyntaxException e) {
			// Should never happen
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}


	/**
	 * Creates a new initial authentication request processor.
	 *
	 * @param opMetadata     The OpenID Connect provider metadata. Must
	 *                       not be {@code null}.
	 * @param clientRegistry The client registry. Must not be
	 *                       {@code null}.
	 */
	public InitialAuthenticationRequestProcessor(final OIDCProviderMetadata opMetadata,
						     final InspectableClientRegistry clientRegistry) {
		assert opMetadata != null;
		this.opMetadata = opMetadata;

		assert clientRegistry != null;
		this.clientRegistry = clientRegistry;

		requestJWTValidator = new RequestJWTValidator(
			opMetadata.getIssuer(),
			clientRegistry.getRemoteJWTRetriever(),
			clientRegistry.getRequestJWTClaimsCache(),
			clientRegistry.getRemoteClientJWKSetSource());
	}


	/**
	 * Processes an initial authentication request from an OpenID
	 * Connect client (Relying Party).
	 *
	 * @param queryString The query string received by the
	 *                    authorisation endpoint. Must not be
	 *                    {@code null}.
	 *
	 * @return The authentication request and client information.
	 *
	 * @throws GeneralException If processing failed.
	 */
	public Pair<AuthenticationRequest, OIDCClientInformation> process(final String queryString)
		throws GeneralException {

		ProviderLoggers.AUTHZ_LOG.debug("[OP2110] Received query string: " + queryString);

		ResponseType rt;
		Set<String> registeredRedirectURIs;

		// Use dummy URI since we're validating a query string only. This
		// may throw a ParseException because of an invalid or
		// unsupported OpenID Connect request
		AuthenticationRequest request = null;
		ParseException savedParseException = null;
		ClientID clientID;
		URI redirectURI;
		State state;

		try {
			// On success the client ID, redirect URI and state come from the parsed request; a
			// request JWT may still replace them below.
			request = AuthenticationRequest.parse(DUMMY_URI, queryString);
			clientID = request.getClientID();
			redirectURI = request.getRedirectionURI();
			state = request.getState();

		} catch (ParseException e) {

			// Hold on for now, the error may have been caused by a
			// detail in the query string that can still be refined by
			// processing the request JWT
			clientID = e.getClientID();
			// A failed parse may still yield client ID, redirect URI and state, which are needed
			// to return the error to the client.
			redirectURI = e.getRedirectionURI();
			state = e.getState();

			// The redirection URI must have been specified to do anything,
			// client ID is also needed for client lookup
			if (clientID == null || redirectURI == null) {
				// Without both a client ID and redirect URI the error cannot be sent to the
				// client, so it is thrown immediately.
				throw e;
			}

			savedParseException = e;
		}

		// An unknown client is reported as a general error without redirect, since its redirect
		// URIs cannot be checked.
		OIDCClientInformation clientInfo = clientRegistry.getClient(clientID);

		if (clientInfo == null) {
			throw new GeneralException("No such client ID: " + clientID);
		}

		OIDCClientMetadata clientMetadata = clientInfo.getOIDCMetadata();

		// Request object handling and response mode checks run only for a query string that
		// parsed.
		if (savedParseException == null) {

			RequestJWTCompliance.check(clientMetadata, request);

			// An inline request object takes precedence; request_uri is resolved only when no
			// request object is present.
			if (request.getRequestObject() != null) {

				request = RequestJWTMerge.merge(
					request,
					requestJWTValidator.validate(clientInfo, request.getRequestObject(), false));

			} else if (request.getRequestURI() != null) {

				// Resolve request_uri
				request = RequestJWTMerge.merge(
					request,
					requestJWTValidator.validate(clientInfo, request.getRequestURI()));
			}

			// Redirect URI and state are reread because merging the request JWT may have changed
			// them.
			redirectURI = request.getRedirectionURI();
			state = request.getState();

			if (request.getResponseMode() != null &&
				!opMetadata.getResponseModes().contains(request.getResponseMode())) {
				// Unsupported response mode
				throw new GeneralException("Unsupported response mode: " + request.getResponseMode());
			}
		}

		// For our provider the redirect_uri MUST be REGISTERED
		registeredRedirectURIs = clientMetadata.getRedirectionURIStrings();

		if (registeredRedirectURIs == null) {
			// Should never happen
			throw new GeneralException("No registered redirection URI for client " + clientID);
		}

		ProviderLoggers.AUTHZ_LOG.debug(
			"[OP2400] Registered redirection URIs for client {}: {}", clientID, registeredRedirectURIs);

		// The redirect URI must match a registered one exactly as a string before any error is
		// redirected to it.
		if (! registeredRedirectURIs.contains(redirectURI.toString())) {
			throw new GeneralException("The redirection URI " + redirectURI + " for client " + clientID + " is not registered");
		}

		// The saved parse error is raised only after the redirect URI is confirmed registered, so
		// the error can safely carry redirect details and state.
		if (savedParseException != null) {
			// Errors after resolving redirect URI, also include state
			throw savedParseException;
		}

		rt = request.getResponseType();

		// Unsupported response types are redirected to the client with the implied response mode
		// and state.
		if (! opMetadata.getResponseTypes().contains(rt)) {

			throw new GeneralException("Unsupported response type",
				OAuth2Error.UNSUPPORTED_RESPONSE_TYPE,
				clientID,
				redirectURI,
				request.impliedResponseMode(),
				state);
		}

		Set<ResponseType> permittedResponseTypesForClient = clientMetadata.getResponseTypes();

		// A client with no registered response types is not restricted here; otherwise the type
		// must be among those registered.
		if (permittedResponseTypesForClient != null && ! permittedResponseTypesForClient.contains(rt)) {

			throw new GeneralException("Response type not authorized",
				OAuth2Error.UNAUTHORIZED_CLIENT,
				clientID,
				redirectURI,
				request.impliedResponseMode(),
				state);
		}

		// Sanitising runs last, on the fully merged and validated request.
		request = ConsentAllKeywordSupport.sanitize(request);

		return new ImmutablePair<>(request, clientInfo);
	}
}
