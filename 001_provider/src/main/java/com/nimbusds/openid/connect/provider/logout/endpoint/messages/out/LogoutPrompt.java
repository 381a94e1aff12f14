package com.nimbusds.openid.connect.provider.logout.endpoint.messages.out;

import com.nimbusds.common.id.SID;
import com.nimbusds.langtag.LangTag;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.provider.authz.messages.out.OIDCClientInformationDigest;
import com.nimbusds.openid.connect.provider.common.TypedMessage;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.sessionstore.SubjectSession;

import java.net.URI;
import java.util.List;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * OpenID Connect logout prompt, sent back to the UI.
 *
 * <p>Example:
 *
 * <pre>
 * HTTP/1.1 200 OK
 * Content-Type: application/json
 * Cache-Control: no-cache, no-store, max-age=0, must-revalidate, private
 * Pragma: no-cache
 *
 * {
 *   "type" : "confirm",
 *   "sid" : "ssdftghukls",
 *   "sub_session" : {
 *     "sub" : "alice",
 *     "auth_time" : 1441313499
 *   },
 *   "post_logout_redirect_uri" : "https://example.com/rp/finish1"
 * }
 * </pre>
 */
@Immutable
public final class LogoutPrompt extends LocalizedTypedMessage {


	/**
	 * The message type identifier.
	 */
	public static final String TYPE = "confirm";


	/**
	 * The logout SID.
	 */
	private final SID sid;


	/**
	 * The subject session to terminate.
	 */
	private final SubjectSession subjectSession;


	/**
	 * Whether an ID token hint was presented with the logout request.
	 */
	private final boolean idTokenHintPresented;


	/**
	 * The logout hint (optional).
	 */
	private final @Nullable String logoutHint;


	/**
	 * The originating client info (optional).
	 */
	private final @Nullable OIDCClientInformation clientInfo;


	/**
	 * The post logout redirection URI (optional).
	 */
	private final @Nullable URI postLogoutRedirectURI;


	/**
	 * Creates a new OpenID Connect logout prompt.
	 *
	 * @param sid                   The logout SID. Must not be
	 *                              {@code null}.
	 * @param subjectSession        The subject session to terminate.
	 *                              Must not be {@code null}.
	 * @param idTokenHintPresented  Whether an ID token hint was
	 *                              presented with the logout request.
	 * @param logoutHint            The logout hint, {@code null} if not
	 *                              specified.
	 * @param clientInfo            Optional client information,
	 *                              {@code null} if not specified.
	 * @param uiLocales             The end-user's preferred UI locales,
	 *                              {@code null} if not specified.
	 * @param postLogoutRedirectURI The optional post logout
	 *                              redirection URI, {@code null} if
	 *                              not specified.
	 */
	public LogoutPrompt(final SID sid,
			    final SubjectSession subjectSession,
			    final boolean idTokenHintPresented,
			    final @Nullable String logoutHint,
			    final @Nullable OIDCClientInformation clientInfo,
			    final @Nullable List<LangTag> uiLocales,
			    final @Nullable URI postLogoutRedirectURI) {

		// The type is always "confirm", and parse requires exactly this value.
		super(TYPE, uiLocales);

		if (sid == null) {
			throw new IllegalArgumentException("The SID must not be null");
		}
		this.sid = sid;

		if (subjectSession == null) {
			throw new IllegalArgumentException("The subject session must not be null");
		}
		this.subjectSession = subjectSession;

		this.idTokenHintPresented = idTokenHintPresented;

		this.logoutHint = logoutHint;

		this.clientInfo = clientInfo;

		this.postLogoutRedirectURI = postLogoutRedirectURI;
	}


	/**
	 * The logout SID.
	 *
	 * @return The logout SID.
	 */
	public SID getSID() {

		return sid;
	}


	/**
	 * Returns the subject session to terminate.
	 *
	 * @return The subject session to terminate.
	 */
	public SubjectSession getSubjectSession() {

		return subjectSession;
	}


	/**
	 * Returns the originating client information (optional).
	 *
	 * @return The client information, {@code null} if not specified.
	 */
	public @Nullable OIDCClientInformation getOIDCClientInformation() {

		return clientInfo;
	}


	/**
	 * Returns the optional post logout redirection URI.
	 *
	 * @return The post logout redirection URI, {@code null} if not
	 *         specified.
	 */
	public @Nullable URI getPostLogoutRedirectURI() {

		return postLogoutRedirectURI;
	}


	@Override
	public JSONObject toJSONObject() {

		JSONObject o = super.toJSONObject();

		o.put("sid", sid.toString());

		o.put("sub_session", subjectSession.toJSONObject());

		o.put("id_token_hint_present", idTokenHintPresented);

		if (logoutHint != null) {
			o.put("logout_hint", logoutHint);
		}

		// Client info is written only as a digest. It is never read back, so parse always yields
		// null client info.
		if (getOIDCClientInformation() != null) {
			o.put("client", OIDCClientInformationDigest.format(getOIDCClientInformation()));
		}

		if (postLogoutRedirectURI != null) {
			o.put("post_logout_redirect_uri", postLogoutRedirectURI.toString());
		}

		return o;
	}


	/**
	 * Parses a logout prompt from the specified JSON object.
	 *
	 * @param jsonObject The JSON object. Must not be {@code null}.
	 *
	 * @return The logout prompt.
	 *
	 * @throws ParseException If the JSON object couldn't be parsed to
	 *                        a logout prompt.
	 */
	public static LogoutPrompt parse(final JSONObject jsonObject)
		throws ParseException {

		if (! TYPE.equals(jsonObject.get("type"))) {
			throw new ParseException("Invalid / missing message type");
		}

		// Both "sid" and "sub_session" are required, and parse fails if either is missing.
		SID sid = new SID(JSONObjectUtils.getString(jsonObject, "sid"));

		JSONObject sessionObject = JSONObjectUtils.getJSONObject(jsonObject, "sub_session");
		SubjectSession subjectSession = SubjectSession.parse(sessionObject);

		URI postLogoutRedirectURI = null;
		// Presence is tested by key, so a JSON null value here goes to the URI getter and fails
		// instead of yielding null.
		if (jsonObject.containsKey("post_logout_redirect_uri")) {
			postLogoutRedirectURI = JSONObjectUtils.getURI(jsonObject, "post_logout_redirect_uri");
		}

		// Client info is always null after parsing, because the serialized form holds only a
		// digest of it.
		return new LogoutPrompt(
			sid,
			subjectSession,
			jsonObject.containsKey("id_token_hint_present") && JSONObjectUtils.getBoolean(jsonObject, "id_token_hint_present"),
			JSONObjectUtils.getString(jsonObject, "logout_hint", null),
			null,
			parseUILocales(jsonObject),
			postLogoutRedirectURI);
	}


	/**
	 * Parses a logout prompt from the specified JSON object string.
	 *
	 * @param jsonObjectString The JSON object string to parse. Must
	 *                         not be {@code null}.
	 *
	 * @return The logout prompt.
	 *
	 * @throws ParseException If the JSON object couldn't be parsed to
	 *                        a logout prompt.
	 */
	public static LogoutPrompt parse(final String jsonObjectString)
		throws ParseException {

		return parse(JSONObjectUtils.parse(jsonObjectString));
	}
}
