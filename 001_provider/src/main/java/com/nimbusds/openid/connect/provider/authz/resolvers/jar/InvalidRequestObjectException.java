package com.nimbusds.openid.connect.provider.authz.resolvers.jar;

import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.oauth2.sdk.OAuth2Error;

import java.text.ParseException;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Indicates that the request object doesn't conform to the Signed
 * Authorization Request (JAR) and OpenID Connect Core specifications.
 */
public class InvalidRequestObjectException extends JARException {


	/**
	 * Helper that tries to extract the JWT claims set from the specified
	 * JWT.
	 *
	 * @param jwt A JWT.
	 *
	 * @return The JWT claims set, {@code null} if parsing has failed.
	 */
	static @Nullable JWTClaimsSet extractJWTClaimsSet(final JWT jwt) {

		// A claims set that cannot be parsed is swallowed to null, so building the exception never
		// fails on a malformed JWT; later error responses then lack the JWT's redirect_uri and
		// state.
		try {
			return jwt.getJWTClaimsSet();

		} catch (ParseException e) {
			return null;
		}
	}


	/**
	 * Creates a new exception to indicate a Signed Authorization Request
	 * (JAR) parsing or validation error.
	 *
	 * @param message      A description of the cause.
	 * @param jwtClaimsSet The JWT claims set, {@code null} if couldn't
	 *                     be determined.
	 */
	public InvalidRequestObjectException(final String message, final @Nullable JWTClaimsSet jwtClaimsSet) {
		// The cause text is appended to the standard invalid_request_object description, e.g.
		// "Unsupported JWT algorithm: X" becomes "...: Unsupported JWT algorithm: X".
		super(message, OAuth2Error.INVALID_REQUEST_OBJECT.appendDescription(": " + message), jwtClaimsSet);
	}


	/**
	 * Creates a new exception to indicate a Signed Authorization Request
	 * (JAR) parsing or validation error.
	 *
	 * @param message A description of the cause.
	 * @param jwt     The JWT, may include a claims set.
	 */
	public InvalidRequestObjectException(final String message, final JWT jwt) {

		super(message,
		      OAuth2Error.INVALID_REQUEST_OBJECT.appendDescription(": " + message),
		      extractJWTClaimsSet(jwt));
	}
}
