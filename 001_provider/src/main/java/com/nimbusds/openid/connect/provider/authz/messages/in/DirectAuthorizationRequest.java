package com.nimbusds.openid.connect.provider.authz.messages.in;

import com.nimbusds.common.id.SID;
import com.nimbusds.langtag.LangTag;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.provider.spi.grants.ClaimsSpec;
import com.nimbusds.openid.connect.sdk.OIDCScopeValue;
import com.nimbusds.openid.connect.sdk.claims.ClaimsTransport;
import com.nimbusds.sessionstore.SubjectSession;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minidev.json.JSONObject;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Direct authorisation request.
 */
public final class DirectAuthorizationRequest extends Consent {


	/**
	 * The subject.
	 */
	private final Subject subject;
	
	
	/**
	 * The subject session, {@code null} if not specified.
	 */
	private final SubjectSession subjectSession;
	
	
	/**
	 * The subject session ID, {@code null} if not specified.
	 */
	private final SID subjectSID;
	
	
	/**
	 * The client ID.
	 */
	private final ClientID clientID;


	/**
	 * The claims specification.
	 */
	private final ClaimsSpec claimsSpec;


	/**
	 * Creates a new direct authorisation request.
	 *
	 * @param subject       The subject. Must not be {@code null}.
	 * @param clientID      The client identifier. Must not be
	 *                      {@code null}.
	 * @param consent       The consent. Must not be {@code null}.
	 * @param claimsLocales The UI locales for claims, {@code null} if not
	 *                      specified.
	 */
	public DirectAuthorizationRequest(final Subject subject,
					  final ClientID clientID,
					  final Consent consent,
					  final List<LangTag> claimsLocales) {
		super(consent.getScope(),
		      consent.getAudienceList(),
		      consent.getClaimsSpec(),
		      consent.isLongLived(),
		      consent.getImpersonatedSubject(),
		      consent.getIDTokenSpec(),
		      consent.getRefreshTokenSpec(),
		      consent.getAccessTokenSpec(),
		      consent.getData());
		// The consent is dereferenced by the super call above, so a null consent fails with a
		// NullPointerException before any of these argument checks run.
		if (subject == null) {
			throw new IllegalArgumentException("The subject must not be null");
		}
		this.subject = subject;
		this.subjectSID = null;
		this.subjectSession = null;
		if (clientID == null) {
			throw new IllegalArgumentException("The client ID must not be null");
		}
		this.clientID = clientID;
		// Claim names and preset claims come from the consent, but the locales come from the
		// argument, and the transport is always USERINFO because a bare subject has no session to
		// carry an ID token.
		this.claimsSpec = new ClaimsSpec(consent.getClaimsSpec().getNames(),
						 claimsLocales,
						 consent.getClaimsSpec().getPresetIDTokenClaims(),
						 consent.getClaimsSpec().getPresetUserInfoClaims(),
						 ClaimsTransport.USERINFO);
	}


	/**
	 * Creates a new direct authorisation request.
	 *
	 * @param subjectSession The subject session. Must not be
	 *                          {@code null}.
	 * @param clientID          The client identifier. Must not be
	 *                          {@code null}.
	 * @param consent           The consent. Must not be {@code null}.
	 * @param claimsLocales     The UI locales for claims, {@code null}
	 *                          if not specified.
	 * @param claimsTransport   The claims transport. Must not be
	 *                          {@code null}.
	 */
	public DirectAuthorizationRequest(final SubjectSession subjectSession,
					  final ClientID clientID,
					  final Consent consent,
					  final List<LangTag> claimsLocales,
					  final ClaimsTransport claimsTransport) {
		super(consent.getScope(),
		      consent.getAudienceList(),
		      consent.getClaimsSpec(),
		      consent.isLongLived(),
		      consent.getImpersonatedSubject(),
		      consent.getIDTokenSpec(),
		      consent.getRefreshTokenSpec(),
		      consent.getAccessTokenSpec(),
		      consent.getData());
		// Exactly one of subject, session and session ID is non-null in every instance, and
		// toJSONObject and isForIDToken rely on that.
		if (subjectSession == null) {
			throw new IllegalArgumentException("The subject session must not be null");
		}
		this.subjectSession = subjectSession;
		this.subject = null;
		this.subjectSID = null;
		if (clientID == null) {
			throw new IllegalArgumentException("The client ID must not be null");
		}
		this.clientID = clientID;
		// The transport is checked before any ClaimsSpec is built, so a null value fails here
		// rather than inside the claims specification.
		if (claimsTransport == null) {
			throw new IllegalArgumentException("The claims transport must not be null");
		}
		this.claimsSpec = new ClaimsSpec(consent.getClaimsSpec().getNames(),
						 claimsLocales,
						 consent.getClaimsSpec().getPresetIDTokenClaims(),
						 consent.getClaimsSpec().getPresetUserInfoClaims(),
						 claimsTransport);
	}
	
	
	/**
	 * Creates a new direct authorisation request.
	 *
	 * @param subjectSID        The subject session ID. Must not be
	 *                          {@code null}.
	 * @param clientID          The client identifier. Must not be
	 *                          {@code null}.
	 * @param consent           The consent. Must not be {@code null}.
	 * @param claimsLocales     The UI locales for claims, {@code null}
	 *                          if not specified.
	 * @param claimsTransport   The claims transport. Must not be
	 *                          {@code null}.
	 */
	public DirectAuthorizationRequest(final SID subjectSID,
					  final ClientID clientID,
					  final Consent consent,
					  final List<LangTag> claimsLocales,
					  final ClaimsTransport claimsTransport) {
		super(consent.getScope(),
		      consent.getAudienceList(),
		      consent.getClaimsSpec(),
		      consent.isLongLived(),
		      consent.getImpersonatedSubject(),
		      consent.getIDTokenSpec(),
		      consent.getRefreshTokenSpec(),
		      consent.getAccessTokenSpec(),
		      consent.getData());
		if (subjectSID == null) {
			throw new IllegalArgumentException("The subject session ID must not be null");
		}
		this.subjectSID = subjectSID;
		this.subject = null;
		this.subjectSession = null;
		if (clientID == null) {
			throw new IllegalArgumentException("The client ID must not be null");
		}
		this.clientID = clientID;
		if (claimsTransport == null) {
			throw new IllegalArgumentException("The claims transport must not be null");
		}
		this.claimsSpec = new ClaimsSpec(consent.getClaimsSpec().getNames(),
						 claimsLocales,
						 consent.getClaimsSpec().getPresetIDTokenClaims(),
						 consent.getClaimsSpec().getPresetUserInfoClaims(),
						 claimsTransport);
	}
	
	
	/**
	 * Returns the subject.
	 *
	 * @return The subject, {@code null} if not specified.
	 */
	public Subject getSubject() {
		
		return subject;
	}
	
	
	/**
	 * Returns the subject session.
	 *
	 * @return The subject session, {@code null} if not specified.
	 */
	public SubjectSession getSubjectSession() {
		
		return subjectSession;
	}
	
	
	/**
	 * Returns the subject session ID.
	 *
	 * @return The subject session ID, {@code null} if not specified.
	 */
	public SID getSubjectSID() {
		
		return subjectSID;
	}
	
	
	/**
	 * Indicates if the direct authorisation request is for an ID token.
	 * 
	 * @return {@code true} if for an ID token, {@code false} if for a
	 *         UserInfo response.
	 */
	public boolean isForIDToken() {
		
		// A session or session ID means the request came through the second or third constructor,
		// which take a caller-given transport; a bare subject always means a UserInfo response.
		return subjectSession != null || subjectSID != null;
	}
	
	
	/**
	 * Returns the client identifier.
	 *
	 * @return The client identifier.
	 */
	public ClientID getClientID() {
		
		return clientID;
	}


	/**
	 * Returns the resolved claims names based on the request scope and 
	 * claims parameter.
	 *
	 * @return The claims.
	 */
	public Set<String> getResolvedClaims() {

		// Names from the email, profile, phone and address scopes are merged with the explicitly
		// named claims, and the set removes duplicates; for example, scope email plus claim
		// "email" yields one entry.
		Set<String> claims = new HashSet<>();

		// A request without scope counts as one with an empty scope
		Scope scope = new Scope(getScope());

		if (scope.contains(OIDCScopeValue.EMAIL)) {
			claims.addAll(OIDCScopeValue.EMAIL.getClaimNames());
		}

		if (scope.contains(OIDCScopeValue.PROFILE)) {
			claims.addAll(OIDCScopeValue.PROFILE.getClaimNames());
		}

		if (scope.contains(OIDCScopeValue.PHONE)) {
			claims.addAll(OIDCScopeValue.PHONE.getClaimNames());
		}

		if (scope.contains(OIDCScopeValue.ADDRESS)) {
			claims.addAll(OIDCScopeValue.ADDRESS.getClaimNames());
		}

		// The claim names may be null or empty, so they are added only when present.
		if (CollectionUtils.isNotEmpty(getClaimsSpec().getNames())) {
			claims.addAll(getClaimsSpec().getNames());
		}

		return claims;
	}


	/**
	 * Returns the claims specification.
	 *
	 * @return The claims specification.
	 */
	@Override
	public ClaimsSpec getClaimsSpec() {

		return claimsSpec;
	}


	@Override
	public JSONObject toJSONObject() {
		
		// Only one subject form is written, chosen in the same order parse reads them back: "sub",
		// then "sub_sid", otherwise "sub_session".
		JSONObject o = super.toJSONObject();
		
		o.put("client_id", clientID.getValue());
		
		if (subject != null) {
			o.put("sub", subject.getValue());
		} else if (subjectSession != null) {
			o.put("sub_session", subjectSession.toJSONObject());
		} else if (subjectSID != null) {
			o.put("sub_sid", subjectSID.toString());
		}

		// The claims specification keys are merged flat into the top-level object, where parse
		// reads them back from the same level.
		o.putAll(claimsSpec.toJSONObject());

		return o;
	}
	
	
	/**
	 * Parses a direct authorisation request from the specified JSON 
	 * object.
	 *
	 * @param jsonObject The JSON object to parse. Must not be 
	 *                   {@code null}.
	 *
	 * @return The direct authorisation requests.
	 *
	 * @throws ParseException If the JSON object could not be parsed to a
	 *                        direct authorisation request.
	 */
	public static DirectAuthorizationRequest parse(final JSONObject jsonObject)
		throws ParseException {

		// The input is copied so that the defaults added below do not change the caller's object.
		JSONObject o = new JSONObject(jsonObject);

		if (! o.containsKey("long_lived")) {
			o.put("long_lived", false);
		}

		JSONObject refreshTokenSpec;

		if (o.containsKey("refresh_token")) {
			refreshTokenSpec = JSONObjectUtils.getJSONObject(o, "refresh_token");
		} else {
			refreshTokenSpec = new JSONObject();
			// A missing refresh token spec is added as an empty object so the default "issue" flag
			// below can be written into it.
			o.put("refresh_token", refreshTokenSpec);
		}

		// Writing into refreshTokenSpec also changes the map stored under "refresh_token" in the
		// copy, so Consent.parse sees the default.
		if (! refreshTokenSpec.containsKey("issue")) {
			refreshTokenSpec.put("issue", false);
		}

		Consent consent = Consent.parse(o);

		ClientID clientID = new ClientID(JSONObjectUtils.getString(o, "client_id"));

		// A refresh token can only be issued for a long-lived authorisation, so a short-lived one
		// asking for a refresh token is rejected as invalid_request.
		if (! consent.isLongLived() && consent.getRefreshTokenSpec().issue()) {
			String msg =  "Refresh token issue requires the authorization to be persisted with long_lived=true";
			throw new ParseException(msg, OAuth2Error.INVALID_REQUEST.appendDescription(": " + msg));
		}

		// The claims specification is parsed from the original input, because the defaults added
		// to the copy do not concern it.
		ClaimsSpec claimsSpec = ClaimsSpec.parse(jsonObject);
		
		if (JSONObjectUtils.containsKey(o, "sub")) {
			
			Subject sub = new Subject(JSONObjectUtils.getString(o, "sub"));
			return new DirectAuthorizationRequest(sub, clientID, consent, claimsSpec.getLocales());
			
		} else if (JSONObjectUtils.containsKey(o, "sub_sid")) {
			
			SID sid = new SID(JSONObjectUtils.getString(o, "sub_sid"));
			return new DirectAuthorizationRequest(sid, clientID, consent, claimsSpec.getLocales(), claimsSpec.getTransport());
			
		} else {

			// If neither "sub" nor "sub_sid" is present, "sub_session" is required, and its
			// absence surfaces as a ParseException from getJSONObject.
			SubjectSession subjectSession = SubjectSession.parse(JSONObjectUtils.getJSONObject(o, "sub_session"));
			return new DirectAuthorizationRequest(subjectSession, clientID, consent, claimsSpec.getLocales(), claimsSpec.getTransport());
		}
	}
	
	
	/**
	 * Parses a direct authorisation request from the specified JSON 
	 * object string.
	 *
	 * @param jsonObjectString The JSON object string to parse. Must not
	 *                         be {@code null}.
	 *
	 * @return The Direct authorisation request.
	 *
	 * @throws ParseException If the JSON object string could not be 
	 *                        parsed to a Direct authorisation request.
	 */
	public static DirectAuthorizationRequest parse(final String jsonObjectString)
		throws ParseException {

		return DirectAuthorizationRequest.parse(JSONObjectUtils.parse(jsonObjectString));
	}
}
