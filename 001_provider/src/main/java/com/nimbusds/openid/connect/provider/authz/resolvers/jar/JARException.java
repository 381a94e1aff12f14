package com.nimbusds.openid.connect.provider.authz.resolvers.jar;

import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.oauth2.sdk.AuthorizationRequest;
import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.ResponseMode;
import com.nimbusds.oauth2.sdk.ResponseType;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.State;

import java.net.URI;
import java.text.ParseException;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Signed Authorization Request (JAR) exception.
 */
abstract class JARException extends Exception {


	/**
	 * The error object.
	 */
	private final ErrorObject errorObject;


	/**
	 * The JWT claims set, {@code null} if could not be determined.
	 */
	private final @Nullable JWTClaimsSet jwtClaimsSet;


	/**
	 * Creates a new exception to indicate a Signed Authorization Request
	 * (JAR) exception.
	 *
	 * @param message     A description of the cause.
	 * @param errorObject The error object to translate to an
	 *                    authorisation response.
	 */
	JARException(final String message, final ErrorObject errorObject) {
		this(message, errorObject, null);
	}


	/**
	 * Creates a new exception to indicate a Signed Authorization Request
	 * (JAR) exception.
	 *
	 * @param message      A description of the cause.
	 * @param errorObject  The error object to translate to an
	 *                     authorisation response. Must either be
	 *                     {@link com.nimbusds.oauth2.sdk.OAuth2Error#INVALID_REQUEST_URI}
	 *                     or {@link com.nimbusds.oauth2.sdk.OAuth2Error#INVALID_REQUEST_OBJECT}.
	 * @param jwtClaimsSet The attempted JWT claims set, {@code null} if
	 *                     couldn't be determined.
	 */
	JARException(final String message, final ErrorObject errorObject, final @Nullable JWTClaimsSet jwtClaimsSet) {

		super(message);
		this.errorObject = errorObject;

		// Only invalid_request_uri and invalid_request_object are allowed; the check runs only
		// with assertions enabled, and is an equals check on the error code.
		assert errorObject.equals(OAuth2Error.INVALID_REQUEST_URI) || errorObject.equals(OAuth2Error.INVALID_REQUEST_OBJECT);

		this.jwtClaimsSet = jwtClaimsSet;
	}


	/**
	 * Returns the error object, intended to be converted to an error JWT
	 * response.
	 *
	 * @return The error object.
	 */
	public ErrorObject getErrorObject() {

		return errorObject;
	}


	/**
	 * Returns the attempted JWT claims set.
	 *
	 * @return The attempted JWT claims set, {@code null} if couldn't be
	 *         determined.
	 */
	public @Nullable JWTClaimsSet getJWTClaimsSet() {

		return jwtClaimsSet;
	}


	/**
	 * Attempts to extract the {@code redirect_uri} parameter from the
	 * claims set.
	 *
	 * @param jwtClaimsSet The JWT claims set, {@code null} if not
	 *                     specified or parsing failed.
	 *
	 * @return The redirect URI, {@code null} if not specified or if
	 *         parsing failed.
	 */
	static URI extractRedirectionURI(final @Nullable JWTClaimsSet jwtClaimsSet) {

		if (jwtClaimsSet == null) {
			return null;
		}

		try {
			// A malformed URI claim yields null rather than an error, since this runs while an
			// error is already being reported.
			return jwtClaimsSet.getURIClaim("redirect_uri");

		} catch (ParseException e) {
			return null;
		}
	}


	/**
	 * Attempts to extract the {@code state} parameter from the claims
	 * set.
	 *
	 * @param jwtClaimsSet The JWT claims set. May be {@code null}.
	 *
	 * @return The state, {@code null} if not specified or if parsing
	 *         failed.
	 */
	static State extractState(final @Nullable JWTClaimsSet jwtClaimsSet) {

		if (jwtClaimsSet == null) {
			return null;
		}

		final String stateString;

		try {
			stateString = jwtClaimsSet.getStringClaim("state");

		} catch (ParseException e) {
			return null;
		}

		// A blank state claim is treated as missing, so no empty state is echoed back.
		if (StringUtils.isBlank(stateString)) {
			return null;
		}

		return new State(stateString);
	}


	/**
	 * Attempts to extract the {@code response_mode} parameter from the
	 * claims set.
	 *
	 * @param jwtClaimsSet The JWT claims set. May be {@code null}.
	 *
	 * @return The response mode, {@code null} if not specified or if
	 *         parsing failed.
	 */
	static ResponseMode extractResponseMode(final @Nullable JWTClaimsSet jwtClaimsSet) {

		if (jwtClaimsSet == null) {
			return null;
		}

		final String responseModeString;

		try {
			responseModeString = jwtClaimsSet.getStringClaim("response_mode");

		} catch (ParseException e) {
			return null;
		}

		if (StringUtils.isBlank(responseModeString)) {
			return null;
		}

		return new ResponseMode(responseModeString);
	}


	/**
	 * Attempts to extract the {@code response_type} parameter from the
	 * claims set.
	 *
	 * @param jwtClaimsSet The JWT claims set. May be {@code null}.
	 *
	 * @return The response type, {@code null} if not
	 *         specified or if parsing failed.
	 */
	static ResponseType extractResponseType(final @Nullable JWTClaimsSet jwtClaimsSet) {

		if (jwtClaimsSet == null) {
			return null;
		}

		final String responseTypeString;

		try {
			responseTypeString = jwtClaimsSet.getStringClaim("response_type");

		} catch (ParseException e) {
			return null;
		}

		if (StringUtils.isBlank(responseTypeString)) {
			return null;
		}

		// The value is parsed, e.g. "code id_token" becomes a multi-valued type; a malformed
		// value yields null.
		try {
			return ResponseType.parse(responseTypeString);
		} catch (com.nimbusds.oauth2.sdk.ParseException e) {
			return null;
		}
	}


	/**
	 * Converts this exception to a {@link GeneralException}. The error
	 * object, cause and client ID are entirely copied. The other
	 * parameters may be null depending on the parsing outcome.
	 *
	 * @param authzRequest The authorisation request.
	 *
	 * @return The general exception.
	 */
	GeneralException toGeneralException(final AuthorizationRequest authzRequest) {

		ClientID clientID = authzRequest.getClientID();
		// Outer parameters always win; the JWT is used only for values the outer request lacks, so
		// the error goes where the submitted request would redirect.
		URI redirectURI = authzRequest.getRedirectionURI() != null ? authzRequest.getRedirectionURI() : extractRedirectionURI(jwtClaimsSet);
		State state = authzRequest.getState() != null ? authzRequest.getState() : extractState(jwtClaimsSet);
		ResponseMode responseMode = authzRequest.getResponseMode() != null ? authzRequest.getResponseMode() : extractResponseMode(jwtClaimsSet);
		ResponseType responseType = authzRequest.getResponseType() != null ? authzRequest.getResponseType() : extractResponseType(jwtClaimsSet);

		// The response mode is resolved from the chosen mode and response type, so a missing mode
		// falls back to the default implied by the response type.
		return new GeneralException(
			getMessage(),
			errorObject,
			clientID,
			redirectURI,
			ResponseMode.resolve(responseMode, responseType),
			state,
			this // Use as cause
		);
	}
}
