// Stand-in for the maker's authorisation store class of this name (only the members this project calls).
package com.nimbusds.authzstore;

import java.net.URI;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minidev.json.JSONObject;

import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.langtag.LangTag;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.id.Actor;
import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.pkce.CodeChallenge;
import com.nimbusds.oauth2.sdk.pkce.CodeChallengeMethod;
import com.nimbusds.oauth2.sdk.token.TokenEncoding;
import com.nimbusds.openid.connect.sdk.SubjectType;


/**
 * Authorisation (mutable): what a subject granted a client, and how the
 * tokens for it are to be issued. Lifetimes are in seconds; a refresh
 * token lifetime or max idle time of zero means no limit, an access
 * token lifetime of zero means the configured default.
 */
public class Authorization implements ReadOnlyAuthorization, AuthorizationRecord {

	private final Subject subject;
	private final ClientID clientID;
	private Actor actor;
	private Issuer issuer;
	private Instant issueDate = Instant.now();
	private boolean longLived;
	private Scope scope = new Scope();
	private Scope savedScope;
	private List<Audience> audienceList;
	private URI redirectionURI;
	private CodeChallenge codeChallenge;
	private CodeChallengeMethod codeChallengeMethod;
	private boolean issuesRefreshToken;
	private long refreshTokenLifetime;
	private long refreshTokenMaxIdle;
	private Boolean rotatesRefreshToken;
	private long accessTokenLifetime;
	private TokenEncoding accessTokenEncoding;
	private boolean issuesEncryptedAccessToken;
	private SubjectType accessTokenSubjectType;
	private boolean allowsIDTokenRefresh;
	private Set<String> claimNames;
	private Set<String> savedClaimNames;
	private List<LangTag> claimsLocales;
	private JSONObject claimsData;
	private JSONObject presetUserInfoClaims;
	private JSONObject data;
	private String idTokenString;
	private IDTokenClaimsSpec idTokenClaimsSpec;
	private Base64URL subjectSIDKey;


	public Authorization(final Subject subject, final ClientID clientID) {
		this.subject = Objects.requireNonNull(subject);
		this.clientID = Objects.requireNonNull(clientID);
	}


	/** Creates a copy of an authorisation record. */
	public Authorization(final AuthorizationRecord record) {
		this(record.getSubject(), record.getClientID());
		issuer = record.getIssuer();
		longLived = record.isLongLived();
		scope = copy(record.getScope());
		savedScope = copy(record.getSavedScope());
		claimNames = copy(record.getClaimNames());
		savedClaimNames = copy(record.getSavedClaimNames());
		allowsIDTokenRefresh = record.allowsIDTokenRefresh();
		if (record instanceof Authorization a) {
			actor = a.actor;
			issueDate = a.issueDate;
			audienceList = a.audienceList != null ? new ArrayList<>(a.audienceList) : null;
			redirectionURI = a.redirectionURI;
			codeChallenge = a.codeChallenge;
			codeChallengeMethod = a.codeChallengeMethod;
			issuesRefreshToken = a.issuesRefreshToken;
			refreshTokenLifetime = a.refreshTokenLifetime;
			refreshTokenMaxIdle = a.refreshTokenMaxIdle;
			rotatesRefreshToken = a.rotatesRefreshToken;
			accessTokenLifetime = a.accessTokenLifetime;
			accessTokenEncoding = a.accessTokenEncoding;
			issuesEncryptedAccessToken = a.issuesEncryptedAccessToken;
			accessTokenSubjectType = a.accessTokenSubjectType;
			claimsLocales = a.claimsLocales != null ? new ArrayList<>(a.claimsLocales) : null;
			claimsData = a.claimsData;
			presetUserInfoClaims = a.presetUserInfoClaims;
			data = a.data;
			idTokenString = a.idTokenString;
			idTokenClaimsSpec = a.idTokenClaimsSpec;
			subjectSIDKey = a.subjectSIDKey;
		}
	}


	private static Scope copy(final Scope scope) {
		return scope != null ? new Scope(scope) : null;
	}


	private static Set<String> copy(final Set<String> set) {
		return set != null ? new LinkedHashSet<>(set) : null;
	}


	@Override public Subject getSubject() { return subject; }

	@Override public ClientID getClientID() { return clientID; }

	@Override public Actor getActor() { return actor; }

	public void setActor(final Actor actor) { this.actor = actor; }

	@Override public Issuer getIssuer() { return issuer; }

	public void setIssuer(final Issuer issuer) { this.issuer = issuer; }

	public void setIssueDate(final Instant issueDate) { this.issueDate = issueDate != null ? issueDate : Instant.now(); }

	@Override public boolean isLongLived() { return longLived; }

	public void setLongLived(final boolean longLived) { this.longLived = longLived; }

	@Override public Scope getScope() { return scope; }

	public void setScope(final Scope scope) { this.scope = scope != null ? scope : new Scope(); }

	@Override public Scope getSavedScope() { return savedScope; }

	public void setSavedScope(final Scope savedScope) { this.savedScope = savedScope; }

	public List<Audience> getAudienceList() { return audienceList; }

	public void setAudienceList(final List<Audience> audienceList) { this.audienceList = audienceList; }

	public URI getRedirectionURI() { return redirectionURI; }

	public void setRedirectionURI(final URI redirectionURI) { this.redirectionURI = redirectionURI; }

	public CodeChallenge getCodeChallenge() { return codeChallenge; }

	public void setCodeChallenge(final CodeChallenge codeChallenge) { this.codeChallenge = codeChallenge; }

	public CodeChallengeMethod getCodeChallengeMethod() { return codeChallengeMethod; }

	public void setCodeChallengeMethod(final CodeChallengeMethod method) { codeChallengeMethod = method; }

	public boolean issuesRefreshToken() { return issuesRefreshToken; }

	public void setIssuesRefreshToken(final boolean issue) { issuesRefreshToken = issue; }

	public long getRefreshTokenLifetime() { return refreshTokenLifetime; }

	public void setRefreshTokenLifetime(final long seconds) { refreshTokenLifetime = seconds; }

	public long getRefreshTokenMaxIdle() { return refreshTokenMaxIdle; }

	public void setRefreshTokenMaxIdle(final long seconds) { refreshTokenMaxIdle = seconds; }

	/** Refresh token rotation, {@code null} for the configured default. */
	public Boolean rotatesRefreshToken() { return rotatesRefreshToken; }

	public void setRotatesRefreshToken(final Optional<Boolean> rotate) { rotatesRefreshToken = rotate != null ? rotate.orElse(null) : null; }

	public long getAccessTokenLifetime() { return accessTokenLifetime; }

	public void setAccessTokenLifetime(final long seconds) { accessTokenLifetime = seconds; }

	public TokenEncoding getAccessTokenEncoding() { return accessTokenEncoding; }

	public void setAccessTokenEncoding(final TokenEncoding encoding) { accessTokenEncoding = encoding; }

	public boolean issuesEncryptedAccessToken() { return issuesEncryptedAccessToken; }

	public void setIssuesEncryptedAccessToken(final boolean encrypt) { issuesEncryptedAccessToken = encrypt; }

	public SubjectType getAccessTokenSubjectType() { return accessTokenSubjectType; }

	public void setAccessTokenSubjectType(final SubjectType subjectType) { accessTokenSubjectType = subjectType; }

	@Override public boolean allowsIDTokenRefresh() { return allowsIDTokenRefresh; }

	public void setAllowsIDTokenRefresh(final boolean allow) { allowsIDTokenRefresh = allow; }

	@Override public Set<String> getClaimNames() { return claimNames; }

	public void setClaimNames(final Set<String> claimNames) { this.claimNames = claimNames; }

	@Override public Set<String> getSavedClaimNames() { return savedClaimNames; }

	public void setSavedClaimNames(final Set<String> savedClaimNames) { this.savedClaimNames = savedClaimNames; }

	@Override public List<LangTag> getClaimsLocales() { return claimsLocales; }

	public void setClaimsLocales(final List<LangTag> claimsLocales) { this.claimsLocales = claimsLocales; }

	@Override public JSONObject getClaimsData() { return claimsData; }

	public void setClaimsData(final JSONObject claimsData) { this.claimsData = claimsData; }

	public JSONObject getPresetUserInfoClaims() { return presetUserInfoClaims; }

	public void setPresetUserInfoClaims(final JSONObject claims) { presetUserInfoClaims = claims; }

	@Override public JSONObject getData() { return data; }

	public void setData(final JSONObject data) { this.data = data; }

	@Override public String getIDTokenString() { return idTokenString; }

	public void setIDTokenString(final String idToken) { idTokenString = idToken; }

	@Override public IDTokenClaimsSpec getIDTokenClaimsSpec() { return idTokenClaimsSpec; }

	public void setIDTokenClaimsSpec(final IDTokenClaimsSpec spec) { idTokenClaimsSpec = spec; }

	@Override public Base64URL getSubjectSIDKey() { return subjectSIDKey; }

	public void setSubjectSIDKey(final Base64URL sidKey) { subjectSIDKey = sidKey; }


	/** Returns a JSON object representation (for logging and export). */
	public JSONObject toJSONObject() {
		JSONObject o = new JSONObject();
		o.put("sub", subject.getValue());
		o.put("client_id", clientID.getValue());
		if (actor != null) o.put("act", actor.toJSONObject());
		if (issuer != null) o.put("iss", issuer.getValue());
		o.put("iat", issueDate.getEpochSecond());
		o.put("long_lived", longLived);
		o.put("scope", scope.toStringList());
		if (savedScope != null) o.put("saved_scope", savedScope.toStringList());
		if (audienceList != null) o.put("aud", Audience.toStringList(audienceList));
		if (redirectionURI != null) o.put("redirect_uri", redirectionURI.toString());
		if (codeChallenge != null) o.put("code_challenge", codeChallenge.getValue());
		if (codeChallengeMethod != null) o.put("code_challenge_method", codeChallengeMethod.getValue());
		JSONObject rt = new JSONObject();
		rt.put("issue", issuesRefreshToken);
		rt.put("lifetime", refreshTokenLifetime);
		rt.put("max_idle", refreshTokenMaxIdle);
		if (rotatesRefreshToken != null) rt.put("rotate", rotatesRefreshToken);
		o.put("refresh_token", rt);
		JSONObject at = new JSONObject();
		at.put("lifetime", accessTokenLifetime);
		if (accessTokenEncoding != null) at.put("encoding", accessTokenEncoding.toString());
		at.put("encrypt", issuesEncryptedAccessToken);
		if (accessTokenSubjectType != null) at.put("sub_type", accessTokenSubjectType.toString());
		o.put("access_token", at);
		o.put("id_token_refresh", allowsIDTokenRefresh);
		if (claimNames != null) o.put("claims", new ArrayList<>(claimNames));
		if (savedClaimNames != null) o.put("saved_claims", new ArrayList<>(savedClaimNames));
		if (claimsLocales != null) o.put("claims_locales", claimsLocales.stream().map(LangTag::toString).toList());
		if (claimsData != null) o.put("claims_data", claimsData);
		if (presetUserInfoClaims != null) o.put("preset_userinfo_claims", presetUserInfoClaims);
		if (data != null) o.put("data", data);
		if (idTokenString != null) o.put("id_token", idTokenString);
		if (subjectSIDKey != null) o.put("sid_key", subjectSIDKey.toString());
		return o;
	}
}
