package com.nimbusds.openid.connect.provider.authz.resolvers;

import com.nimbusds.langtag.LangTag;

import java.util.List;
import java.util.Set;

import net.jcip.annotations.Immutable;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Resolved claims request.
 */
@Immutable
public final class ResolvedClaimsRequest {


	/**
	 * The newly requested claims (user info and ID token). If this
	 * request is non-empty the end-user must consent to the respective
	 * claims, otherwise consent can be automatic (if no other scope is
	 * being requested).
	 */
	private final Pair<Set<String>, Set<String>> newlyRequestedClaims;


	/**
	 * The consented claims from this request for the specified
	 * consented id token and user info claims.
	 */
	private final Pair<Set<String>, Set<String>> consentedClaims;


	/**
	 * The consented claims from other requests.
	 */
	private final Set<String> otherConsentedClaims;


	/**
	 * The resolved claims to embed in the ID token.
	 */
	private final Set<String> claimsInIDToken;


	/**
	 * The resolved claims to include in the UserInfo.
	 */
	private final Set<String> claimsInUserInfo;


	/**
	 * The resolved locales (priority attribute) for human-readable
	 * claims, {@code null} if not requested.
	 */
	private final List<LangTag> claimsLocales;


	/**
	 * Creates a new resolved claims request.
	 *
	 * @param newlyRequestedClaims The newly requested claims, user info
	 *                             (left) and ID token (right). May be
	 *                             empty but not {@code null}. It is
	 *                             assumed these are also included in
	 *                             the {@code claimsInUserInfo} and
	 *                             {@code claimsInIDToken}
	 *                             respectively.
	 * @param consentedClaims      The consented claims from this
	 *                             request for the specified consented
	 *                             id token and user info claims. Must
	 *                             not be {@code null}.
	 * @param otherConsentedClaims Consented claims from other
	 *                             requests. Must not be {@code null}.
	 * @param claimsInIDToken      The resolved claims to embed in the
	 *                             ID token. May be empty but not
	 *                             {@code null}.
	 * @param claimsInUserInfo     The resolved claims to include in
	 *                             the UserInfo. May be empty but not
	 *                             {@code null}.
	 * @param claimsLocales        The resolved locales (priority
	 *                             attribute) for human-readable
	 *                             claims, {@code null} if not
	 *                             requested.
	 */
	public ResolvedClaimsRequest(final Pair<Set<String>, Set<String>> newlyRequestedClaims,
				     final Pair<Set<String>, Set<String>> consentedClaims,
				     final Set<String> otherConsentedClaims,
				     final Set<String> claimsInIDToken,
				     final Set<String> claimsInUserInfo,
				     final List<LangTag> claimsLocales) {

		// All sets except the locales are required, so callers can read them without null checks;
		// the sets are stored by reference, not copied.
		if (newlyRequestedClaims == null) {
			throw new IllegalArgumentException("The newly requested claims must not be null");
		}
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

		// Locales are optional; null means none were requested.
		this.claimsLocales = claimsLocales;
	}


	/**
	 * Gets the newly requested claims (user info and ID token). If
	 * this request is non-empty the end-user must consent to the
	 * respective claims, otherwise consent can be automatic (if no
	 * other scope is being requested).
	 *
	 * @return The newly requested claims, user info (left) and ID
	 *         token (right). May be empty but not {@code null}.
	 */
	public Pair<Set<String>, Set<String>> getNewlyRequestedClaims() {
		return newlyRequestedClaims;
	}


	/**
	 * Checks if there are no newly requested claims.
	 *
	 * @return {@code true} if there are no newly requested claims,
	 *         else {@code false}.
	 */
	public boolean noNewlyRequestedClaims() {
		// Left is the UserInfo set and right the ID token set; both must be empty.
		return newlyRequestedClaims.getLeft().isEmpty() && newlyRequestedClaims.getRight().isEmpty();
	}


	/**
	 * Gets the consented claims from this request for the specified
	 * resolved id token and user info claims.
	 *
	 * @return The consented claims from this request for the specified
	 *         consented id token and user info claims. May be empty
	 *         but not {@code null}.
	 */
	public Pair<Set<String>, Set<String>> getConsentedClaims() {
		return consentedClaims;
	}


	/**
	 * Gets the consented claims from other requests.
	 *
	 * @return The consented claims from other requests. May be empty
	 *         but not {@code null}.
	 */
	public Set<String> getOtherConsentedClaims() {
		return otherConsentedClaims;
	}


	/**
	 * Gets the resolved claims to embed in the ID token.
	 *
	 * @return The resolved claims to embed in the ID token. May be
	 *         empty but not {@code null}.
	 */
	public Set<String> getClaimsInIDToken() {
		return claimsInIDToken;
	}


	/**
	 * Gets the resolved claims to include in the UserInfo.
	 *
	 * @return The resolved claims to include in the UserInfo. May be
	 *         empty but not {@code null}.
	 */
	public Set<String> getClaimsInUserInfo() {
		return claimsInUserInfo;
	}


	/**
	 * Gets the resolved locales (priority attribute) for
	 * human-readable claims.
	 *
	 * @return The resolved locales (priority attribute) for
	 *         human-readable claims, {@code null} if not requested.
	 */
	public List<LangTag> getClaimsLocales() {
		return claimsLocales;
	}
}
