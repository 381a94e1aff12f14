package com.nimbusds.openid.connect.provider.logout.endpoint.messages.out;

import com.nimbusds.langtag.LangTag;
import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;

import java.util.List;

import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Error message.
 */
public class ErrorMessage extends LocalizedTypedMessage {
	
	
	/**
	 * The message type.
	 */
	public static final String TYPE = "error";
	
	
	/**
	 * RP-initiated logout disabled.
	 */
	public static final ErrorMessage RP_INITIATED_LOGOUT_REFUSED = new ErrorMessage(
		new ErrorObject(
			"rp_initiated_logout_refused",
			"Relying party initiated logout refused, the OpenID Connect logout (end-session) endpoint is disabled"));
	
	
	/**
	 * Invalid logout request.
	 */
	public static final ErrorMessage INVALID_REQUEST = new ErrorMessage(
		new ErrorObject("invalid_request", "Invalid request"));
	
	
	/**
	 * Invalid ID Token hint or client ID.
	 */
	public static final ErrorMessage INVALID_ID_TOKEN_HINT_OR_CLIENT_ID = new ErrorMessage(
		new ErrorObject("invalid_id_token_hint", "Invalid id_token_hint or client ID"));
	
	
	/**
	 * Post-logout redirection cannot be verified due to missing ID Token
	 * hint.
	 */
	public static final ErrorMessage POST_LOGOUT_REQUIRES_ID_TOKEN_HINT = new ErrorMessage(
		new ErrorObject("post_logout_requires_id_token_hint",  "Post-logout redirection requires id_token_hint"));
	
	
	/**
	 * Post-logout redirection cannot be verified, the redirection URI is
	 * not registered for the client.
	 */
	public static final ErrorMessage POST_LOGOUT_REDIRECT_URI_NOT_REGISTERED =  new ErrorMessage(
		new ErrorObject("post_logout_redirect_uri_not_registered", "Post-logout redirection URI not registered"));
	
	
	/**
	 * The error object.
	 */
	private final ErrorObject errorObject;
	
	
	/**
	 * Creates a new error message with the specified error object.
	 *
	 * @param errorObject The error object. Must not be {@code null}.
	 */
	private ErrorMessage(final ErrorObject errorObject) {
		
		// The shared constants are built without UI locales; per-request locales are added with
		// withUILocales.
		this(errorObject, null);
	}
	
	
	/**
	 * Creates a new error message with the specified error object.
	 *
	 * @param errorObject The error object. Must not be {@code null}.
	 * @param uiLocales   The locales for the localised message content.
	 *                    {@code null} if not applicable.
	 */
	private ErrorMessage(final ErrorObject errorObject, @Nullable final List<LangTag> uiLocales) {
		
		// The superclass records the type "error" and the optional UI locales; the null check
		// follows because the superclass call must come first.
		super(TYPE, uiLocales);
		
		if (errorObject == null) {
			throw new IllegalArgumentException("The error object must not be null");
		}
		
		this.errorObject = errorObject;
	}
	
	
	/**
	 * Returns a copy of this error message with the specified UI locales.
	 *
	 * @param uiLocales The locales for the localised message content.
	 *                  {@code null} if not applicable.
	 *
	 * @return The error message.
	 */
	public ErrorMessage withUILocales(@Nullable final List<LangTag> uiLocales) {
		
		// Returns a new instance that shares the same error object, leaving shared constants such
		// as INVALID_REQUEST unchanged.
		return new ErrorMessage(getErrorObject(), uiLocales);
	}
	
	
	/**
	 * Returns the error object.
	 *
	 * @return The error object.
	 */
	public ErrorObject getErrorObject() {
		
		return errorObject;
	}
	
	
	@Override
	public JSONObject toJSONObject() {
		
		JSONObject o = super.toJSONObject();
		// Error fields such as "error" and "error_description" are merged into the base message
		// JSON, so an error field with the same key as a base field replaces it.
		o.putAll(errorObject.toJSONObject());
		return o;
	}
	
	
	/**
	 * Parses an error message from the specified JSON object.
	 *
	 * @param jsonObject The JSON object to parse. Must not be
	 *                   {@code null}.
	 *
	 * @return The error message.
	 *
	 * @throws ParseException If the JSON object couldn't be parsed to
	 *                        an error message.
	 */
	public static ErrorMessage parse(final JSONObject jsonObject)
		throws ParseException {
		
		// The type must be exactly "error"; a missing type or any other message type is rejected
		// before the error fields are read.
		if (! TYPE.equals(jsonObject.get("type"))) {
			throw new ParseException("Invalid / missing message type");
		}
		
		ErrorObject errorObject = ErrorObject.parse(jsonObject);
		// The UI locales are optional, so a message without them parses with no locales set.
		List<LangTag> uiLocales = parseUILocales(jsonObject);
		
		return new ErrorMessage(errorObject, uiLocales);
	}
	
	
	/**
	 * Parses an error message from the specified JSON object string.
	 *
	 * @param jsonObjectString The JSON object string to parse. Must not
	 *                         be {@code null}.
	 *
	 * @return The error message.
	 *
	 * @throws ParseException If the JSON object string couldn't be
	 *                        parsed to an error message.
	 */
	public static ErrorMessage parse(final String jsonObjectString)
		throws ParseException {
		
		return parse(JSONObjectUtils.parse(jsonObjectString));
	}
}
