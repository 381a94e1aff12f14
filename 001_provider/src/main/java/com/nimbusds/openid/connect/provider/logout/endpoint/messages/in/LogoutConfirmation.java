package com.nimbusds.openid.connect.provider.logout.endpoint.messages.in;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.provider.common.WebAPIMessage;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONObject;

/**
 * Logout confirmation sent to the OP. Contains the user decision to
 * confirm, or cancel the logout.
 */
@Immutable
public final class LogoutConfirmation extends WebAPIMessage {
	
	
	/**
	 * {@code true} if logout is confirmed by the user.
	 */
	private final boolean confirmLogout;
	
	
	/**
	 * Creates a new OpenID Connect logout confirmation.
	 *
	 * @param confirmLogout {@code true} if logout is confirmed by the
	 *                      user.
	 */
	public LogoutConfirmation(final boolean confirmLogout) {
	
		this.confirmLogout = confirmLogout;
	}
	
	
	/**
	 * Returns {@code true} if the logout is confirmed by the user.
	 *
	 * @return {@code true} if logout is confirmed, else
	 *         {@code false}.
	 */
	public boolean isOPLogoutRequested() {
	
		return confirmLogout;
	}
	
	
	@Override
	public JSONObject toJSONObject() {
	
		JSONObject o = new JSONObject();
		
		// Unlike the outbound messages, no "type" member is written, since this message is sent to
		// the OP.
		o.put("confirm_logout", confirmLogout);
		
		return o;
	}
	
	
	/**
	 * Parses an OpenID Connect logout confirmation from a JSON
	 * object.
	 *
	 * @param jsonObject The JSON object. Must not be {@code null}.
	 *
	 * @return The OpenID Connect logout confirmation.
	 *
	 * @throws ParseException If the JSON object couldn't be parsed to
	 *                        a logout confirmation.
	 */
	public static LogoutConfirmation parse(final JSONObject jsonObject)
		throws ParseException {
		
		
		// The "confirm_logout" member is required. A missing or non-boolean value raises a parse
		// exception instead of defaulting to false, so a logout is never assumed confirmed or
		// cancelled.
		return new LogoutConfirmation(JSONObjectUtils.getBoolean(jsonObject, "confirm_logout"));
	}
	
	
	/**
	 * Parses an OpenID Connect logout confirmation from the specified
	 * JSON object string.
	 *
	 * @param jsonObjectString The JSON object string to parse. Must
	 *                         not be {@code null}.
	 *
	 * @return The OpenID Connect logout confirmation.
	 *
	 * @throws ParseException If the JSON object couldn't be parsed to
	 *                        a logout confirmation.
	 */
	public static LogoutConfirmation parse(final String jsonObjectString)
		throws ParseException {
	
		// Invalid JSON fails here with the same parse exception type as a bad member.
		return parse(JSONObjectUtils.parse(jsonObjectString));
	}
}
