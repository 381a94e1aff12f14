package com.nimbusds.openid.connect.provider.authz.messages.in;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.provider.common.WebAPIMessage;
import com.nimbusds.openid.connect.provider.spi.grants.AccessTokenSpec;
import com.nimbusds.openid.connect.provider.spi.grants.BasicClaimsSpec;
import com.nimbusds.openid.connect.provider.spi.grants.IDTokenSpec;
import com.nimbusds.openid.connect.provider.spi.grants.RefreshTokenSpec;
import com.nimbusds.openid.connect.sdk.SubjectType;

import java.util.List;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONObject;

import org.apache.commons.collections4.CollectionUtils;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Consent settings.
 */
@Immutable
public class Consent extends WebAPIMessage {
	
	
	/**
	 * The consented OAuth 2.0 scope. {@code null} if not specified.
	 */
	private final @Nullable Scope scope;


	/**
	 * The consented audiences. {@code null} if not specified.
	 */
	private final @Nullable List<Audience> audList;


	/**
	 * The consented claims specification.
	 */
	private final BasicClaimsSpec claimsSpec;
	
	
	/**
	 * Allow long-lived authorisation, wildcard capable, {@code true} if
	 * not specified.
	 */
	private final boolean longLived;


	/**
	 * The impersonated subject, {@code null} if not applicable.
	 */
	private final @Nullable Subject impersonatedSub;


	/**
	 * The consented ID token.
	 */
	private final IDTokenSpec idTokenSpec;
	
	
	/**
	 * The consented refresh token.
	 */
	private final RefreshTokenSpec refreshTokenSpec;
	
	
	/**
	 * The consented access token.
	 */
	private final AccessTokenSpec accessTokenSpec;
	
	
	/**
	 * Optional data.
	 */
	private final @Nullable JSONObject data;
	
	
	/**
	 * Creates a new consent.
	 *
	 * @param scope          The consented OAuth 2.0 scope. {@code null} if
	 *                       not specified.
	 * @param audList        The consented audiences. {@code null} if not
	 *                       specified.
	 * @param claimsSpec     The consented claims specification.
	 * @param longLived      Allow long-lived authorisation.
	 * @param impersonatedSub  The impersonated subject, {@code null} if not
	 *                       applicable.
	 * @param idTokenSpec    The consented ID token.
	 * @param refreshTokenSpec The consented refresh token.
	 * @param accessTokenSpec  The consented access token.
	 * @param data           Optional data. {@code null} if not specified.
	 */
	public Consent(@Nullable final Scope scope,
		       @Nullable final List<Audience> audList,
		       final BasicClaimsSpec claimsSpec,
		       final boolean longLived,
		       @Nullable final Subject impersonatedSub,
		       final IDTokenSpec idTokenSpec,
		       final RefreshTokenSpec refreshTokenSpec,
		       final AccessTokenSpec accessTokenSpec,
		       @Nullable final JSONObject data) {
		
		this.scope = scope;
		
		this.audList = audList;

		this.claimsSpec = claimsSpec;
		
		this.longLived = longLived;

		this.impersonatedSub = impersonatedSub;
		
		// Scope, audiences, claims spec and data may be null, but the three token specs are
		// checked here because toJSONObject calls each of them without a null guard.
		if (idTokenSpec == null) {
			throw new IllegalArgumentException("The ID token specification must not be null");
		}
		this.idTokenSpec = idTokenSpec;
		
		if (refreshTokenSpec == null) {
			throw new IllegalArgumentException("The refresh token specification must not be null");
		}
		this.refreshTokenSpec = refreshTokenSpec;
		
		if (accessTokenSpec == null) {
			throw new IllegalArgumentException("The access token specification must not be null");
		}
		this.accessTokenSpec = accessTokenSpec;
		
		this.data = data;
	}
	
	
	/**
	 * Returns the consented OAuth 2.0 scope.
	 *
	 * @return The consented OAuth 2.0 scope, {@code null} if not
	 *         specified.
	 */
	public @Nullable Scope getScope() {
		return scope;
	}


	/**
	 * Gets the consented audiences.
	 *
	 * @return The consented audiences, {@code null} if not specified.
	 */
	public @Nullable List<Audience> getAudienceList() {
		return audList;
	}


	/**
	 * Returns the consented claims specification.
	 * 
	 * @return The consented claims specification.
	 */
	public BasicClaimsSpec getClaimsSpec() {
		return claimsSpec;
	}
	
	
	/**
	 * Tells whether long-lived authorisation is allowed.
	 *
	 * @return {@code true} to allow a long-lived authorisation (matching
	 *         patterns), {@code false} to deny it.
	 */
	public boolean isLongLived() {
		return longLived;
	}


	/**
	 * Gets the impersonated subject.
	 *
	 * @return The impersonated subject as the token claims source,
	 *         {@code null} if not applicable (by default).
	 */
	public @Nullable Subject getImpersonatedSubject() {
		return impersonatedSub;
	}


	/**
	 * Returns the consented ID token.
	 *
	 * @return The consented ID token.
	 */
	public IDTokenSpec getIDTokenSpec() {
		return idTokenSpec;
	}

	
	/**
	 * Returns the consented refresh token.
	 *
	 * @return The consented refresh token.
	 */
	public RefreshTokenSpec getRefreshTokenSpec() {
		return refreshTokenSpec;
	}

	
	/**
	 * Returns the consented access token.
	 *
	 * @return The consented access token.
	 */
	public AccessTokenSpec getAccessTokenSpec() {
		return accessTokenSpec;
	}
	
	
	/**
	 * Returns the optional data.
	 *
	 * @return The optional data, {@code null} if not specified.
	 */
	public @Nullable JSONObject getData() {
		return data;
	}


	/**
	 * Writes the consent in the same shape parse reads, leaving out members whose parse default
	 * gives the same value, so a round trip keeps the settings.
	 */
	@Override
	public JSONObject toJSONObject() {
	
		JSONObject o = new JSONObject();
		
		if (scope != null) {
			o.put("scope", scope.toStringList());
		}

		// A null or empty audience list is left out; parse would turn an empty "audience" array
		// into an empty list rather than null, so an empty list does not survive a round trip
		// exactly.
		if (CollectionUtils.isNotEmpty(audList)) {
			o.put("audience", audList);
		}

		// The claims spec members are merged into the top level, not nested, because parse reads
		// them back from the same top-level object.
		o.putAll(claimsSpec.toJSONObject());
		
		// Always written, even when true, so the output states the setting explicitly rather than
		// relying on the parse default of true.
		o.put("long_lived", longLived);

		if (impersonatedSub != null) {
			o.put("impersonated_sub", impersonatedSub.getValue());
		}

		// "issue" and "impersonated_sub" are stripped from the ID token part: parse adds "issue"
		// as true when absent, and the impersonated subject is already written at the top level.
		JSONObject idTokenJSON = idTokenSpec.toJSONObject();
		idTokenJSON.remove("issue");
		idTokenJSON.remove("impersonated_sub");
		// An ID token part left empty after stripping is omitted; parse then builds the default
		// spec with issue set to true.
		if (! idTokenJSON.isEmpty()) {
			o.put("id_token", idTokenJSON);
		}
		
		JSONObject refreshTokenJSON = refreshTokenSpec.toJSONObject();
		o.put("refresh_token", refreshTokenJSON);
		
		JSONObject accessTokenJSON = accessTokenSpec.toJSONObject();
		// The same two members are stripped from the access token part as from the ID token part.
		accessTokenJSON.remove("issue");
		accessTokenJSON.remove("impersonated_sub");
		if (SubjectType.PUBLIC.equals(accessTokenSpec.getSubjectType())) {
			accessTokenJSON.remove("sub_type"); // no need to supply public in input
		}
		o.put("access_token", accessTokenJSON);

		if (data != null) {
			o.put("data", data);
		}
		
		return o;
	}


	/**
	 * Parses a consent object; every member is optional and an empty object yields scope null,
	 * audiences null, long-lived true, ID token issued, and default refresh and access token
	 * specs.
	 */
	public static Consent parse(final JSONObject jsonObject)
		throws ParseException {
	
		// Scope 
		Scope scope = null;
		if (jsonObject.get("scope") != null) {
			scope = new Scope(JSONObjectUtils.getStringArray(jsonObject, "scope"));
		}

		// Audience
		List<Audience> audList = null;
		if (JSONObjectUtils.containsKey(jsonObject, "audience")) {
			audList = Audience.create(JSONObjectUtils.getStringList(jsonObject, "audience"));
		}

		BasicClaimsSpec claimsSpec = BasicClaimsSpec.parse(jsonObject);
		
		// Long-lived authorisation
		boolean longLived = true;
		// An absent "long_lived" means true, so a caller must send false explicitly to deny a
		// long-lived authorisation.
		if (JSONObjectUtils.containsKey(jsonObject, "long_lived")) {
			longLived = JSONObjectUtils.getBoolean(jsonObject, "long_lived");
		}

		Subject impersonatedSub = null;
		if (JSONObjectUtils.containsKey(jsonObject, "impersonated_sub")) {
			impersonatedSub = new Subject(JSONObjectUtils.getString(jsonObject, "impersonated_sub"));
		}
		
		// ID token spec
		// An absent "id_token" member is treated as "id_token": {"issue": true}
		IDTokenSpec idTokenSpec;
		// The passed object is modified in place when "issue" is added; the caller's JSON will
		// afterwards contain it.
		if (JSONObjectUtils.containsKey(jsonObject, "id_token")) {
			JSONObject idTokenJSON = JSONObjectUtils.getJSONObject(jsonObject, "id_token");
			if (! idTokenJSON.containsKey("issue")) {
				idTokenJSON.put("issue", true);
			}
			idTokenSpec = IDTokenSpec.parse(idTokenJSON);
		} else {
			idTokenSpec = new IDTokenSpec(true, 0L, null, null, null, null);
		}
		
		// An impersonated subject inside "id_token" overrides the top-level "impersonated_sub", so
		// the ID token value wins when both are given.
		if (idTokenSpec.getImpersonatedSubject() != null) {
			impersonatedSub = idTokenSpec.getImpersonatedSubject();
		}
		
		// Refresh token spec
		// Allow absent
		RefreshTokenSpec refreshTokenSpec;
		if (JSONObjectUtils.containsKey(jsonObject, "refresh_token")) {
			refreshTokenSpec = RefreshTokenSpec.parse(JSONObjectUtils.getJSONObject(jsonObject, "refresh_token"));
		} else {
			// When absent, the refresh token is issued with a lifetime of -1.
			refreshTokenSpec = new RefreshTokenSpec(true, -1L);
		}
		
		// Access token spec
		// Allow absent
		AccessTokenSpec accessTokenSpec;
		if (JSONObjectUtils.containsKey(jsonObject, "access_token")) {
			JSONObject atJSONObject = JSONObjectUtils.getJSONObject(jsonObject, "access_token");
			// The top-level audience list replaces any "audience" inside "access_token"; this also
			// modifies the caller's nested object. An audience given only at the top level is not
			// applied when "access_token" is absent.
			if (audList != null) {
				// embed audList from parent
				atJSONObject.put("audience", Audience.toStringList(audList));
			}
			accessTokenSpec = AccessTokenSpec.parse(atJSONObject);
		} else {
			accessTokenSpec = new AccessTokenSpec();
		}
		
		// Data
		JSONObject data = null;
		if (JSONObjectUtils.containsKey(jsonObject, "data")) {
			data = JSONObjectUtils.getJSONObject(jsonObject, "data");
		}
		

		return new Consent(scope,
				audList,
				claimsSpec,
				longLived,
				impersonatedSub,
				idTokenSpec,
				refreshTokenSpec,
				accessTokenSpec,
				data);
	}


	/**
	 * Parse errors in the string surface as ParseException, the same as for invalid members.
	 */
	public static Consent parse(final String jsonObjectString)
		throws ParseException {

		return parse(JSONObjectUtils.parse(jsonObjectString));
	}
}
