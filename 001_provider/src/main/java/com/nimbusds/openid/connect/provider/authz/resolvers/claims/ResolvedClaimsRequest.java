package com.nimbusds.openid.connect.provider.authz.resolvers.claims;

import com.nimbusds.langtag.LangTag;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONObject;

import org.apache.commons.lang3.tuple.Pair;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Resolved claims request.
 */
@Immutable
public final class ResolvedClaimsRequest {


	/**
	 * The newly requested, but not yet consented, ID token and UserInfo
	 * claims.
	 */
	private final Pair<Set<String>,Set<String>> newlyRequestedClaims;
	
	
	/**
	 * The previously consented ID token and UserInfo claims.
	 */
	private final Pair<Set<String>,Set<String>> consentedClaims;


	/**
	 * The previously consented, but not requested, claims.
	 */
	private final Set<String> otherConsentedClaims;
	
	
	/**
	 * The ID token claims that have been explicitly requested (newly and
	 * previously) or implicitly (essential claim priority).
	 */
	private final Set<String> claimsInIDToken;


	/**
	 * The UserInfo claims that have been explicitly requested (newly and
	 * previously) or implicitly (essential claim priority).
	 */
	private final Set<String> claimsInUserInfo;
	
	
	/**
	 * The preferred locales for the OP and client.
	 */
	private final List<LangTag> claimsLocales;
	
	
	/**
	 * The purposes of use for the various ID token and UserInfo claims.
	 */
	private final Map<String,String> purposes;
	

	/**
	 * The ID token claims that need verification / freshens check.
	 */
	private final JSONObject verificationIDTokenClaims;


	/**
	 * The UserInfo claims that need verification / freshens check.
	 */
	private final JSONObject verificationUserInfoClaims;
	
	
	/**
	 * Creates a new resolved claims request.
	 *
	 * @param newlyRequestedClaims The newly requested ID token and
	 *                             UserInfo claims. Must not be
	 *                             {@code null}.
	 * @param consentedClaims      The previously consented and explicitly
	 *                             requested ID token and UserInfo claims.
	 *                             Must not be {@code null}.
	 * @param otherConsentedClaims The previously consented, but not
	 *                             requested, claims. Must not be
	 *                             {@code null}.
	 * @param claimsInIDToken      The ID token claims to return, explicitly
	 *                             requested (newly and previously) or
	 *                             implicitly (essential claim priority).
	 *                             Must not be {@code null}.
	 * @param claimsInUserInfo     The UserInfo claims to return,
	 *                             explicitly requested (newly and
	 *                             previously) or implicitly (essential
	 *                             claim priority). Must not be
	 *                             {@code null}.
	 * @param claimsLocales        The preferred locales for the OP and
	 *                             client, {@code null} if none.
	 * @param purposes             The published purposes of the requested
	 *                             claims, {@code null} if none.
	 * @param verIDTokenCls        The ID token claims that need
	 *                             verification, {@code null} if none.
	 * @param verUserInfoCls       The UserInfo claims that need
	 *                             verification, {@code null} if none.
	 */
	public ResolvedClaimsRequest(final Pair<Set<String>,Set<String>> newlyRequestedClaims,
				     final Pair<Set<String>,Set<String>> consentedClaims,
				     final Set<String> otherConsentedClaims,
				     final Set<String> claimsInIDToken,
				     final Set<String> claimsInUserInfo,
				     final @Nullable List<LangTag> claimsLocales,
				     final @Nullable Map<String,String> purposes,
				     final @Nullable JSONObject verIDTokenCls,
				     final @Nullable JSONObject verUserInfoCls) {

		// Null checks run before each assignment, so a rejected argument leaves no partly built
		// instance; the five sets and pairs are mandatory, while locales, purposes and
		// verification objects may be null.
		if (newlyRequestedClaims == null) {
			throw new IllegalArgumentException("The newly requested claims must not be null");
		}
		// The pair is stored as given, not copied, so the instance is only as immutable as the
		// sets the caller passes in.
		this.newlyRequestedClaims = newlyRequestedClaims;

		if (consentedClaims == null) {
			throw new IllegalArgumentException("The consented claims must not be null");
		}

		this.consentedClaims = consentedClaims;

		if (otherConsentedClaims == null) {
			throw new IllegalArgumentException("The other consented claims must not be null");
		}

		this.otherConsentedClaims = otherConsentedClaims;

		if (claimsInIDToken == null) {
			throw new IllegalArgumentException("The ID token claims must not be null");
		}
		this.claimsInIDToken = claimsInIDToken;

		if (claimsInUserInfo == null) {
			throw new IllegalArgumentException("The UserInfo claims must not be null");
		}

		this.claimsInUserInfo = claimsInUserInfo;

		// Null here means no preferred locales; callers of the getter must handle null rather than
		// an empty list.
		this.claimsLocales = claimsLocales;

		this.purposes = purposes;

		// Null means no ID token claims need verification; an empty JSON object is kept as is and
		// is not turned into null.
		this.verificationIDTokenClaims = verIDTokenCls;

		this.verificationUserInfoClaims = verUserInfoCls;
	}


	/**
	 * Gets the ID token and UserInfo claims that have been newly
	 * requested by the client and need to be consented.
	 *
	 * @return The newly requested claims.
	 */
	public Pair<Set<String>,Set<String>> getNewlyRequestedClaims() {

		return newlyRequestedClaims;
	}


	/**
	 * Returns {@code true} if the client has specified no newly
	 * requested ID token and UserInfo claims that need to be consented.
	 *
	 * @return {@code true} if there are no newly requested claims,
	 *         {@code false} if there are.
	 */
	public boolean noNewlyRequestedClaims() {

		// Both sides of the pair are checked, so one newly requested UserInfo claim with no ID
		// token claims still yields false; the pair's sides must not be null, or this throws.
		return newlyRequestedClaims.getLeft().isEmpty() && newlyRequestedClaims.getRight().isEmpty();
	}


	/**
	 * Gets the previously consented (but not newly requested) ID token
	 * and UserInfo claims.
	 *
	 * @return The consented claims.
	 */
	public Pair<Set<String>,Set<String>> getConsentedClaims() {

		return consentedClaims;
	}


	/**
	 * Gets the previously consented (but not requested) claims.
	 *
	 * @return The previously consented (but not requested) claims, as a
	 *         flat set.
	 */
	public Set<String> getOtherConsentedClaims() {

		// Unlike the other claim getters, this is a flat set with no split between ID token and
		// UserInfo.
		return otherConsentedClaims;
	}


	/**
	 * Gets the ID token claims that have been explicitly requested (newly
	 * and previously) or implicitly (essential claim priority).
	 *
	 * @return The ID token claims to return.
	 */
	public Set<String> getClaimsInIDToken() {

		return claimsInIDToken;
	}


	/**
	 * Gets the UserInfo claims that have been explicitly requested (newly
	 * and previously) or implicitly (essential claim priority).
	 *
	 * @return The UserInfo claims to return.
	 */
	public Set<String> getClaimsInUserInfo() {

		return claimsInUserInfo;
	}


	/**
	 * Gets the preferred locales for the OP and client.
	 *
	 * @return The preferred locales for the OP and client, {@code null}
	 *         if none.
	 */
	public @Nullable List<LangTag> getClaimsLocales() {

		return claimsLocales;
	}


	/**
	 * Gets the published purposes of the requested claims.
	 *
	 * @return The published purposes of the requested claims,
	 *         {@code null} if none.
	 */
	public @Nullable Map<String,String> getPurposes() {

		return purposes;
	}


	/**
	 * Gets the ID token claims that need verification or freshens check.
	 *
	 * @return The ID token claims that need verification or freshens
	 *         check, {@code null} if none.
	 */
	public @Nullable JSONObject getVerificationForIDTokenClaims() {

		return verificationIDTokenClaims;
	}


	/**
	 * Gets the UserInfo claims that need verification or freshens check.
	 *
	 * @return The UserInfo claims that need verification or freshens
	 *         check, {@code null} if none.
	 */
	public @Nullable JSONObject getVerificationForUserInfoClaims() {

		return verificationUserInfoClaims;
	}
}
