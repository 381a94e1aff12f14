// Stand-in for the maker's common utilities library class of this name (only the members this project calls).
package com.nimbusds.common.oauth2;


import com.nimbusds.oauth2.sdk.token.BearerAccessToken;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.Response;
import net.minidev.json.JSONObject;


/**
 * Validator of master (API) bearer access tokens, with the RFC 6750 error
 * responses for a missing or invalid token.
 */
public interface MasterAccessTokenValidator {


	/**
	 * A bearer token error, rendered as a 401 JAX-RS response.
	 */
	final class ErrorResponse {

		private final String code;

		private final String description;


		ErrorResponse(final String code, final String description) {
			this.code = code;
			this.description = description;
		}


		/**
		 * Returns a 401 response with a {@code WWW-Authenticate: Bearer}
		 * header and a JSON error body.
		 */
		public Response toWebAppResponse() {
			StringBuilder challenge = new StringBuilder("Bearer");
			if (code != null) {
				challenge.append(" error=\"").append(code).append("\", error_description=\"").append(description).append('"');
			}
			JSONObject body = new JSONObject();
			if (code != null) {
				body.put("error", code);
			}
			body.put("error_description", description);
			return Response.status(401)
				.header(HttpHeaders.WWW_AUTHENTICATE, challenge.toString())
				.type("application/json")
				.entity(body.toJSONString())
				.build();
		}
	}


	/**
	 * Missing bearer token (RFC 6750 section 3.1: no error code).
	 */
	ErrorResponse MISSING_BEARER_TOKEN = new ErrorResponse(null, "Unauthorized: Missing Bearer access token");


	/**
	 * Invalid bearer token.
	 */
	ErrorResponse INVALID_BEARER_TOKEN = new ErrorResponse("invalid_token", "Unauthorized: Invalid Bearer access token");


	/**
	 * Checks if the token is a valid master token.
	 */
	boolean isValid(BearerAccessToken token);


	/**
	 * Validates the bearer token in an HTTP Authorization header.
	 *
	 * @param authzHeader The header value, {@code null} if missing.
	 *
	 * @throws WebApplicationException With a 401 response if the token is
	 *                                 missing or invalid.
	 */
	default void validateBearerAccessToken(final String authzHeader) {
		if (authzHeader == null || authzHeader.trim().isEmpty()) {
			throw new WebApplicationException(MISSING_BEARER_TOKEN.toWebAppResponse());
		}
		String[] parts = authzHeader.trim().split("\\s+", 2);
		if (parts.length != 2 || !"bearer".equalsIgnoreCase(parts[0])) {
			throw new WebApplicationException(MISSING_BEARER_TOKEN.toWebAppResponse());
		}
		if (!isValid(new BearerAccessToken(parts[1].trim()))) {
			throw new WebApplicationException(INVALID_BEARER_TOKEN.toWebAppResponse());
		}
	}
}
