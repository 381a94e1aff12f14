package com.nimbusds.openid.connect.provider.sts.ciba;

import com.nimbusds.common.id.SID;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;

import java.util.Objects;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Login hint token authorisation: what a {@code login_hint_token} issued by
 * the OP stands for in a CIBA request.
 */
@Immutable
public final class LoginHintTokenAuthorization {
	
	
	/**
	 * The subject.
	 */
	private final Subject subject;
	
	
	/**
	 * The NIA subject session ID, {@code null} if none.
	 */
	private final @Nullable SID sid;
	
	
	/**
	 * The client the token is issued to, {@code null} if any.
	 */
	private final @Nullable ClientID clientID;
	
	
	/**
	 * Creates a new login hint token authorisation.
	 *
	 * @param subject  The subject. Must not be {@code null}.
	 * @param sid      The NIA subject session ID, {@code null} if none.
	 * @param clientID The client the token is issued to, {@code null} if
	 *                 any client may use it.
	 */
	public LoginHintTokenAuthorization(final Subject subject,
					   final @Nullable SID sid,
					   final @Nullable ClientID clientID) {
		this.subject = Objects.requireNonNull(subject);
		this.sid = sid;
		this.clientID = clientID;
	}
	
	
	/**
	 * Returns the subject.
	 *
	 * @return The subject.
	 */
	public Subject getSubject() {
		return subject;
	}
	
	
	/**
	 * Returns the NIA subject session ID.
	 *
	 * @return The session ID, {@code null} if none.
	 */
	public @Nullable SID getSubjectSessionID() {
		return sid;
	}
	
	
	/**
	 * Returns the client the token is issued to.
	 *
	 * @return The client ID, {@code null} if any client may use it.
	 */
	public @Nullable ClientID getClientID() {
		return clientID;
	}
	
	
	/**
	 * Returns a JSON object representation of this authorisation.
	 *
	 * @return The JSON object.
	 */
	public JSONObject toJSONObject() {
		JSONObject o = new JSONObject();
		o.put("sub", subject.getValue());
		if (sid != null) {
			o.put("sid", sid.toString());
		}
		if (clientID != null) {
			o.put("client_id", clientID.getValue());
		}
		return o;
	}
	
	
	/**
	 * Parses a login hint token authorisation from the specified JSON
	 * object. Other members are ignored.
	 *
	 * @param o The JSON object. Must not be {@code null}.
	 *
	 * @return The login hint token authorisation.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static LoginHintTokenAuthorization parse(final JSONObject o)
		throws ParseException {
		String sid = JSONObjectUtils.getString(o, "sid", null);
		String clientID = JSONObjectUtils.getString(o, "client_id", null);
		return new LoginHintTokenAuthorization(
			new Subject(JSONObjectUtils.getString(o, "sub")),
			sid != null ? new SID(sid) : null,
			clientID != null ? new ClientID(clientID) : null);
	}
}
