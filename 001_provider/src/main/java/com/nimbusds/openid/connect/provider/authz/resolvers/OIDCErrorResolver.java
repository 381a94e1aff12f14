package com.nimbusds.openid.connect.provider.authz.resolvers;

import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.util.StringUtils;
import com.nimbusds.openid.connect.provider.authz.AuthorizationSessionHandler;

import java.net.URI;
import java.net.URISyntaxException;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Helper for resolving OpenID Connect specific error objects.
 */
public class OIDCErrorResolver {
	
	
	/**
	 * The default error object for unspecified errors.
	 */
	public static final ErrorObject DEFAULT_ERROR = OAuth2Error.ACCESS_DENIED;
	
	
	/**
	 * Resolves the specified OpenID Connect error code, description and
	 * URI into a matching error object for returning it back to the
	 * relying party.
	 *
	 * @param errorCode        The OAuth 2.0 specified error code. If
	 *                         {@code null} the code of the
	 *                         {@link #DEFAULT_ERROR default error} will
	 *                         be used.
	 * @param errorDescription The error description to return. May be
	 *                         {@code null}.
	 * @param errorURI         The error URI to return. May be
	 *                         {@code null}.
	 *
	 * @return The resolved error object.
	 *
	 * @throws IllegalOIDCErrorSpecException If the OpenID Connect error
	 *                                       specification is illegal.
	 */
	public static ErrorObject resolve(final @Nullable String errorCode,
					  final @Nullable String errorDescription,
					  final @Nullable String errorURI)
		throws IllegalOIDCErrorSpecException {
		
		// Only a null code falls back to access_denied; an empty code is passed on as it is.
		String resolvedErrorCode = errorCode != null ? errorCode : DEFAULT_ERROR.getCode();
		
		URI parsedErrorURI = null;
		// A blank URI is treated as absent instead of being parsed.
		if (StringUtils.isNotBlank(errorURI)) {
			try {
				parsedErrorURI = new URI(errorURI);
			} catch (URISyntaxException e) {
				throw new IllegalOIDCErrorSpecException("Illegal error URI");
			}
		}
		
		// Ensure error code-description consistency
		
		try {
			if (errorDescription != null) {
				// An HTTP status of zero is passed; ErrorObject may reject illegal code or
				// description characters with IllegalArgumentException, reported below as an
				// illegal spec.
				return new ErrorObject(resolvedErrorCode, errorDescription, 0, parsedErrorURI);
				
			} else {
				// With no description given, a permitted cancel error that matches the code
				// ignoring case supplies its standard description.
				for (ErrorObject eo : AuthorizationSessionHandler.PERMITTED_AUTHZ_CANCEL_ERRORS) {
					
					if (eo.getCode().equalsIgnoreCase(resolvedErrorCode)) {
						return new ErrorObject(resolvedErrorCode, eo.getDescription(), 0, parsedErrorURI);
					}
				}
				
				// No matching permitted error, no description
				return new ErrorObject(resolvedErrorCode, null, 0, parsedErrorURI);
			}
		} catch (IllegalArgumentException e) {
			// Only the message is kept; the original exception is not attached as a cause.
			throw new IllegalOIDCErrorSpecException(e.getMessage());
		}
	}
}
