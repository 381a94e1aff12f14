package com.nimbusds.openid.connect.provider.authz.session;

import com.nimbusds.common.id.SID;
import com.nimbusds.oauth2.sdk.AuthorizationRequest;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.sdk.OIDCScopeValue;
import com.nimbusds.tenants.manager.TID;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Authentication session (created after a valid OpenID Connect authentication
 * request; used to cache the request parameters prior to authenticating the
 * end-user subject).
 */
@Immutable
public final class AuthenticationSession extends AuthorizationSession {


	/**
	 * The required subject (if a login name hint was provided via the
	 * {@code login_hint} or {@code id_token_hint} parameters).
	 */
	private final @Nullable Subject requiredSubject;


	/**
	 * Creates a new authentication session (before end-user authentication).
	 *
	 * @param issuer         The issuer, {@code null} if not pinned to an
	 *                       issuer alias.
	 * @param tenantID       The tenant ID. May be {@code null} for a
	 *                       single-tenant configuration.
	 * @param authzRequest   The OpenID Connect authentication request
	 *                       associated with this session. Must not be
	 *                       {@code null}.
	 * @param requiredSubject The required subject (if a login name hint was
	 *                       provided via the {@code login_hint} or
	 *                       {@code id_token_hint} parameters), for example
	 *                       {@code alice@wonderland}. May be {@code null}.
	 * @param impersonatedSubject The impersonated subject, {@code null}
	 *                       if none.
	 * @param subjectSID     The persistent subject session identifier. May be
	 *                       {@code null} if unknown or not assigned.
	 * @param data           Optional data. May be {@code null}.
	 */
	public AuthenticationSession(@Nullable final Issuer issuer,
				     @Nullable final TID tenantID,
				     final AuthorizationRequest authzRequest,
				     @Nullable final Subject requiredSubject,
				     @Nullable final Subject impersonatedSubject,
				     @Nullable final SID subjectSID,
				     @Nullable final JSONObject data) {
		super(State.AUTH, issuer, tenantID, authzRequest, impersonatedSubject, subjectSID, data);
		this.requiredSubject = requiredSubject;
	}


	/**
	 * Returns the optional required subject.
	 *
	 * @return The required subject (if a login name hint was provided via
	 *         the {@code login_hint} or {@code id_token_hint} parameters),
	 *         {@code null} if not specified.
	 */
	public @Nullable Subject getRequiredSubject() {

		return requiredSubject;
	}


	/**
	 * Returns the relying party (if applicable).
	 *
	 * @return The relying party client ID, {@code null} if not applicable.
	 */
	public ClientID getRelyingParty() {

		// Only a request whose scope holds openid counts as OpenID Connect, so a plain OAuth 2.0
		// request yields no relying party even though it has a client ID.
		if (getAuthorizationRequest().getScope() != null &&
			getAuthorizationRequest().getScope().contains(OIDCScopeValue.OPENID)) {
			return getAuthorizationRequest().getClientID();
		}

		return null; // no OpenID scope, no relying party
	}


	/**
	 * Returns a copy of this authentication session with the specified
	 * data.
	 *
	 * @param data The data. May be {@code null}.
	 *
	 * @return The new authentication session.
	 */
	public AuthenticationSession withData(@Nullable final JSONObject data) {
		// The state stays AUTH and every other field is carried over, so only the data differs
		// from this session.
		return new AuthenticationSession(
			getIssuer(),
			getTenantID(),
			getAuthorizationRequest(),
			requiredSubject,
			getImpersonatedSubject(),
			getSubjectSID(),
			data
		);
	}


	@Override
	public JSONObject toJSONObject(final boolean includeMetadata) {

		// The subclass adds only its own key on top of the base object, so "required_sub" must not
		// clash with any key the base class writes.
		JSONObject o = super.toJSONObject(includeMetadata);
		if (requiredSubject != null) {
			// The key is written only when a subject is set, and parse treats an absent key as no
			// required subject, so the round trip keeps null as null.
			o.put("required_sub", requiredSubject.getValue());
		}
		return o;
	}


	/**
	 * Parses an authentication session from the specified JSON object.
	 *
	 * @param jsonObject The JSON object to parse. Must not be
	 *                   {@code null}.
	 *
	 * @return The authentication session.
	 *
	 * @throws ParseException If the JSON object couldn't be parsed to an
	 *                        authentication session.
	 */
	public static AuthenticationSession parse(final JSONObject jsonObject)
		throws ParseException {

		TID tenantID = null;
		// The tenant ID is written only when metadata is included, so JSON made with
		// includeMetadata false parses to a null tenant.
		if (jsonObject.get("tid") != null) {
			tenantID = new TID(JSONObjectUtils.getString(jsonObject, "tid"));
		}

		// "auth_req" is required here; a missing or non-object value throws ParseException rather
		// than giving a null request.
		AuthorizationRequest authzRequest = AuthorizationSession.parseAuthorizationRequest(
			JSONObjectUtils.getJSONObject(jsonObject, "auth_req")
		);

		SID subjectSID = null;
		if (jsonObject.get("sub_sid") != null) {
			subjectSID = new SID(JSONObjectUtils.getString(jsonObject, "sub_sid"));
		}

		Subject requiredSubject = null;
		if (jsonObject.get("required_sub") != null) {
			// A present "required_sub" that is not a string fails in getString with
			// ParseException, while a null value is skipped.
			requiredSubject = new Subject(JSONObjectUtils.getString(jsonObject, "required_sub"));
		}

		// A missing "data" key gives null, which matches toJSONObject leaving the key out when the
		// data is null.
		JSONObject data = JSONObjectUtils.getJSONObject(jsonObject, "data", null);

		// The "state" key is not checked here; the caller is relied on to route only AUTH sessions
		// to this method.
		return new AuthenticationSession(parseIssuer(jsonObject), tenantID, authzRequest, requiredSubject, parseImpersonatedSubject(jsonObject), subjectSID, data);
	}
}
