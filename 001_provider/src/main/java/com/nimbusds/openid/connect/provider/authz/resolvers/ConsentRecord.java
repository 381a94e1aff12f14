package com.nimbusds.openid.connect.provider.authz.resolvers;

import com.nimbusds.authzstore.AuthorizationRecord;
import com.nimbusds.langtag.LangTagUtils;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Immutable representation of a user's consent.
 */
@Immutable
public final class ConsentRecord {
	
	
	/**
	 * An empty scope used to represent no consented scope values.
	 */
	private static final Scope EMPTY_SCOPE = new Scope();
	
	
	/**
	 * An empty set used to represent no consented claims.
	 */
	private static final Set<String> EMPTY_CLAIMS = Collections.emptySet();
	
	
	/**
	 * No consent.
	 */
	public static final ConsentRecord NONE = new ConsentRecord(null, null);
	
	
	/**
	 * Scope value associated with the user's consent.
	 */
	private final Scope scope;
	
	
	/**
	 * Claims associated with the user's consent.
	 */
	private final Set<String> claims;
	
	
	/**
	 * Creates a new consent record.
	 *
	 * @param scope  The consented scope values. May be {@code null}.
	 * @param claims The consented claims. May be {@code null}.
	 */
	public ConsentRecord(final @Nullable Scope scope, final @Nullable Set<String> claims) {
		
		// Null becomes the shared empty constant, so the getters never return null.
		if (scope != null) {
			this.scope = scope;
		} else {
			this.scope = EMPTY_SCOPE;
		}
		
		if (claims != null) {
			// The given set is stored as is, not copied.
			this.claims = claims;
		} else {
			this.claims = EMPTY_CLAIMS;
		}
	}
	
	
	/**
	 * Returns the consented scope values.
	 *
	 * @return The consented scope values, empty set if none consented.
	 */
	public Scope getScope() {
		
		return scope;
	}
	
	
	/**
	 * Returns the consented claims.
	 *
	 * @return The consented claims, empty set if none.
	 */
	public Set<String> getClaims() {
		
		return claims;
	}
	
	
	/**
	 * Returns the consented scope values, same as {@link #getScope()}.
	 *
	 * @return The consented scope values, empty set if none consented.
	 */
	public Scope scope() {
		
		return scope;
	}
	
	
	/**
	 * Returns the consented claims, same as {@link #getClaims()}.
	 *
	 * @return The consented claims, empty set if none.
	 */
	public Set<String> claims() {
		
		return claims;
	}
	
	
	/**
	 * Checks if this consent is none.
	 *
	 * @return {@code true} if no scope values or claims were consented,
	 * else {@code false}.
	 */
	public boolean isNone() {
		
		return scope.isEmpty() && claims.isEmpty();
	}
	
	
	/**
	 * Returns a JSON object representation of this consent.
	 *
	 * @return The JSON object representation.
	 */
	public JSONObject toJSONObject() {
		
		var o = new JSONObject();
		
		// Both keys are always written, as empty arrays when nothing was consented, so parse reads
		// them back as empty rather than null.
		o.put("scope", scope.toStringList());
		
		var claimsList = new JSONArray();
		claimsList.addAll(claims);
		o.put("claims", claimsList);
		
		return o;
	}
	
	
	/**
	 * Parses a consent record from a JSON object.
	 *
	 * @param jsonObject The JSON object. May be {@code null}.
	 *
	 * @return The consent record, {@code null} if a {@code null} JSON
	 * object was specified.
	 *
	 * @throws ParseException If the JSON object couldn't be parsed to a
	 *                        consent record.
	 */
	public static @Nullable ConsentRecord parse(final @Nullable JSONObject jsonObject)
		throws ParseException {
		
		if (jsonObject == null) {
			return null;
		}
		
		Scope scope = null;
		// A missing "scope" or "claims" key yields null, which the constructor turns into an empty
		// value.
		String[] scopeValues = JSONObjectUtils.getStringArray(jsonObject, "scope", null);
		if (scopeValues != null) {
			scope = new Scope(scopeValues);
		}
		
		Set<String> claims = JSONObjectUtils.getStringSet(jsonObject, "claims", null);
		
		return new ConsentRecord(scope, claims);
	}
	
	
	/**
	 * Creates a consent record from the specified authorisation record.
	 *
	 * @param authzRecord The authorisation record. May be {@code null}.
	 *
	 * @return The corresponding consent record, empty one if none since
	 * the specified authorisation record was {@code null}.
	 */
	public static ConsentRecord from(final @Nullable AuthorizationRecord authzRecord) {
		
		if (authzRecord == null) {
			return ConsentRecord.NONE;
		}
		
		Scope scope = authzRecord.getScope();
		
		// addAll works on the scope object returned by the record itself, unlike the claims below,
		// which are copied first.
		if (scope != null && authzRecord.getSavedScope() != null) {
			scope.addAll(authzRecord.getSavedScope());
		} else if (scope == null) {
			scope = authzRecord.getSavedScope();
		} // getSavedScope can still be  null
		
		Set<String> claims = authzRecord.getClaimNames();
		
		if (claims != null && authzRecord.getSavedClaimNames() != null) {
			// Add but do not modify the returned set
			claims = new HashSet<>(claims);
			claims.addAll(authzRecord.getSavedClaimNames());
		} else if (claims == null) {
			claims = authzRecord.getSavedClaimNames();
		} // getSavedClaims can still be null
		
		// Language tags are stripped after merging, so tagged and untagged forms of one claim
		// collapse into the same name.
		if (claims != null) {
			// Remove language tags
			claims = LangTagUtils.strip(claims);
		}
		
		return new ConsentRecord(scope, claims);
	}
}
