package com.nimbusds.openid.connect.provider.authz.session;

import com.nimbusds.common.id.SID;
import com.nimbusds.langtag.LangTagUtils;
import com.nimbusds.oauth2.sdk.AuthorizationRequest;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.provider.authz.resolvers.ConsentRecord;
import com.nimbusds.sessionstore.SubjectAuthentication;
import com.nimbusds.tenants.manager.TID;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Consent (phase 2) session (created immediately after authenticating the
 * end-user subject; used to cache the approved requested claims and request
 * parameters).
 */
@Immutable
public final class ConsentSession extends AuthorizationSession {


	/**
	 * The subject authentication data.
	 */
	private final SubjectAuthentication subjectAuth;


	/**
	 * The requested claims to consent to include in ID tokens, plain
	 * strings that may contain language tags.
	 */
	private final Set<String> claimsInIDToken;


	/**
	 * The requested claims to consent to include in UserInfo responses,
	 * plain strings that may contain language tags.
	 */
	private final Set<String> claimsInUserInfo;


	/**
	 * The consent record. May be {@code null}.
	 */
	private final @Nullable ConsentRecord consentRecord;


	/**
	 * Creates a new consent (phase 2) session.
	 *
	 * @param issuer          The issuer, {@code null} if not pinned to an
	 *                        issuer alias.
	 * @param tenantID        The tenant ID, {@code null} for a
	 *                        single-tenant configuration.
	 * @param authzRequest    The OAuth 2.0 or OpenID Connect authorisation
	 *                        or authentication request associated with this
	 *                        session. Must not be {@code null}.
	 * @param impersonatedSubject The impersonated subject, {@code null}
	 *                        if none.
	 * @param subjectSID      The persistent subject session identifier.
	 *                        Must not be {@code null}.
	 * @param subjectAuth     The subject authentication data. Must not be
	 *                        {@code null}.
	 * @param claimsInIDToken The requested claims to consent to include in
	 *                        ID tokens, plain strings that may contain
	 *                        language tags. Must not be {@code null}.
	 * @param claimsInUserInfo The requested claims to consent to include in
	 *                         UserInfo responses, plain strings that may
	 *                         contain language tags. Must not be
	 *                         {@code null}.
	 * @param consentRecord   The consent record. May be {@code null}.
	 * @param data            Optional data. May be {@code null}.
	 */
	public ConsentSession(@Nullable final Issuer issuer,
			      @Nullable final TID tenantID,
			      final AuthorizationRequest authzRequest,
			      @Nullable final Subject impersonatedSubject,
			      final SID subjectSID,
			      final SubjectAuthentication subjectAuth,
			      final Set<String> claimsInIDToken,
			      final Set<String> claimsInUserInfo,
			      @Nullable final ConsentRecord consentRecord,
			      @Nullable final JSONObject data) {

		super(State.CONSENT, issuer, tenantID, authzRequest, impersonatedSubject, subjectSID, data);

		// This check runs after super has already stored the value, and only when assertions are
		// on.
		assert subjectSID != null;

		assert subjectAuth != null;
		this.subjectAuth = subjectAuth;
		
		assert claimsInIDToken != null;
		this.claimsInIDToken = claimsInIDToken;
		
		assert claimsInUserInfo != null;
		this.claimsInUserInfo = claimsInUserInfo;

		this.consentRecord = consentRecord;
	}
	

	/**
	 * Returns the subject authentication data.
	 *
	 * @return The subject authentication data.
	 */
	public SubjectAuthentication getSubjectAuthentication() {
		return subjectAuth;
	}


	/**
	 * Returns the requested claims to consent to include in ID Tokens, as
	 * plain strings that may contain language tags.
	 *
	 * @param stripLangTags If {@code true} the language tags will be
	 *                      stripped from the strings.
	 *
	 * @return The requested claims for the ID Token.
	 */
	public Set<String> getClaimsInIDToken(final boolean stripLangTags) {
		// The strip flag gives the claim names without language tags; with false the stored set
		// itself is returned.
		return stripLangTags ? LangTagUtils.strip(claimsInIDToken) : claimsInIDToken;
	}

	
	/**
	 * Returns the requested claims to consent to include in UserInfo
	 * responses, as plain strings that may contain language tags.
	 *
	 * @param stripLangTags If {@code true} the language tags will be
	 *                      stripped from the strings.
	 *
	 * @return The requested claims for the UserInfo response.
	 */
	public Set<String> getClaimsInUserInfo(final boolean stripLangTags) {
		return stripLangTags ? LangTagUtils.strip(claimsInUserInfo) : claimsInUserInfo;
	}


	/**
	 * Returns all requested claims, as plain strings that may contain
	 * language tags.
	 *
	 * @param stripLangTags If {@code true} the language tags will be
	 *                      stripped from the strings.
	 *
	 * @return The requested claims.
	 */
	public Set<String> getAllClaims(final boolean stripLangTags) {
		// A claim requested for both the ID token and UserInfo appears once in the union.
		Set<String> allClaims = new HashSet<>();
		allClaims.addAll(getClaimsInIDToken(stripLangTags));
		allClaims.addAll(getClaimsInUserInfo(stripLangTags));
		return allClaims;
	}


	/**
	 * Returns the consent record.
	 *
	 * @return The consent record, {@code null} if none.
	 */
	public @Nullable ConsentRecord getConsentRecord() {
		return consentRecord;
	}


	/**
	 * Returns a copy of this consent session with the specified data.
	 *
	 * @param data The data. May be {@code null}.
	 *
	 * @return The new consent session.
	 */
	public ConsentSession withData(@Nullable final JSONObject data) {
		return new ConsentSession(
			getIssuer(),
			getTenantID(),
			getAuthorizationRequest(),
			getImpersonatedSubject(),
			getSubjectSID(),
			subjectAuth,
			claimsInIDToken,
			claimsInUserInfo,
			consentRecord,
			data
		);
	}


	@Override
	public JSONObject toJSONObject(final boolean includeMetadata) {

		// The subject authentication fields are merged at the top level of the base object, so
		// none of their keys may equal "tid", "state", "auth_req", "sub_sid", "data", "claims" or
		// "consent_record".
		JSONObject o = super.toJSONObject(includeMetadata);

		o.putAll(subjectAuth.toJSONObject());

		JSONObject claims = new JSONObject();

		JSONArray idTokenClaimsArray = new JSONArray();
		idTokenClaimsArray.addAll(claimsInIDToken);
		claims.put("id_token", idTokenClaimsArray);

		JSONArray userInfoClaimsArray = new JSONArray();
		userInfoClaimsArray.addAll(claimsInUserInfo);
		claims.put("userinfo", userInfoClaimsArray);

		// The "claims" key holds two arrays, "id_token" and "userinfo"; it is always written, even
		// when both are empty.
		o.put("claims", claims);

		if (consentRecord != null) {
			o.put("consent_record", consentRecord.toJSONObject());
		}

		return o;
	}


	/**
	 * Parses a consent session from the specified JSON object.
	 *
	 * @param jsonObject The JSON object to parse. Must not be
	 *                   {@code null}.
	 *
	 * @return The consent session.
	 *
	 * @throws ParseException If the JSON object couldn't be parsed to a
	 *                        consent session.
	 */
	public static ConsentSession parse(final JSONObject jsonObject)
		throws ParseException {

		TID tenantID = null;
		if (jsonObject.get("tid") != null) {
			tenantID = new TID(JSONObjectUtils.getString(jsonObject, "tid"));
		}

		AuthorizationRequest authzRequest = AuthorizationSession.parseAuthorizationRequest(
			JSONObjectUtils.getJSONObject(jsonObject, "auth_req")
		);

		SID subjectSID = null;
		if (jsonObject.get("sub_sid") != null) {
			subjectSID = new SID(JSONObjectUtils.getString(jsonObject, "sub_sid"));
		}

		// Subject authentication is read from the top-level object because toJSONObject merged it
		// there.
		SubjectAuthentication subjectAuth = SubjectAuthentication.parse(jsonObject);

		// A missing claims object or a missing array gives an empty set, so older or partial
		// entries still parse.
		JSONObject claimsObject = JSONObjectUtils.getJSONObject(jsonObject, "claims", new JSONObject());
		Set<String> claimsInIDToken = JSONObjectUtils.getStringSet(claimsObject, "id_token", Collections.emptySet());
		Set<String> claimsInUserInfo = JSONObjectUtils.getStringSet(claimsObject, "userinfo", Collections.emptySet());

		// A null argument is passed here when the "consent_record" key is absent.
		ConsentRecord consentRecord = ConsentRecord.parse(JSONObjectUtils.getJSONObject(jsonObject, "consent_record", null));

		JSONObject data = JSONObjectUtils.getJSONObject(jsonObject, "data", null);

		return new ConsentSession(parseIssuer(jsonObject), tenantID, authzRequest, parseImpersonatedSubject(jsonObject), subjectSID, subjectAuth, claimsInIDToken, claimsInUserInfo, consentRecord, data);
	}
}
