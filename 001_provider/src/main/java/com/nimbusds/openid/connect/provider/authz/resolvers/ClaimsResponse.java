package com.nimbusds.openid.connect.provider.authz.resolvers;

import com.nimbusds.langtag.LangTagUtils;
import com.nimbusds.oauth2.sdk.ResponseType;
import com.nimbusds.openid.connect.provider.authz.messages.in.Consent;
import com.nimbusds.openid.connect.provider.authz.session.ConsentSession;
import com.nimbusds.openid.connect.sdk.AuthenticationRequest;
import com.nimbusds.openid.connect.sdk.ClaimsRequest;
import com.nimbusds.openid.connect.sdk.OIDCResponseTypeValue;

import java.util.HashSet;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Immutable pair of the claims requested by the client for inclusion in an
 * ID token and/or UserInfo response. In OpenID Connect terms these will be
 * the "essential", "voluntary" and "consented" claims resolved from the
 * authentication request and user consent, as stored in the corresponding
 * session.
 *
 * <p>Claims with language tags are specified by their <em>base</em> name
 * e.g. "address#de-DE" maps to "address".
 */
@Immutable
public final class ClaimsResponse {


	/**
	 * The claims to be included in the ID token.
	 */
	private Set<String> claimsInIDToken;


	/**
	 * The claims to be included in the UserInfo response.
	 */
	private Set<String> claimsInUserInfo;


	/**
	 * Creates a new claims response.
	 *
	 * @param claimsInIDToken   The claims for inclusion in the ID token.
	 *                          Must not be {@code null}.
	 * @param claimsInUserInfo  The claims for inclusion in the UserInfo
	 *                          response. Must not be {@code null}.
	 */
	private ClaimsResponse(final Set<String> claimsInIDToken,
			       final Set<String> claimsInUserInfo) {

		if (claimsInIDToken == null)
			throw new IllegalArgumentException("The ID token claims must not be null");
		this.claimsInIDToken = claimsInIDToken;

		if (claimsInUserInfo == null)
			throw new IllegalArgumentException("The UserInfo claims must not be null");
		this.claimsInUserInfo = claimsInUserInfo;
	}


	/**
	 * Returns the ID token claims.
	 *
	 * @param stripLangTags If {@code false} the language tags of the
	 *                      names will be preserved, otherwise
	 *                      {@code true}.
	 *
	 * @return The ID token claims, empty set if none.
	 */
	public Set<String> getClaimsInIDToken(final boolean stripLangTags) {
		return stripLangTags ? LangTagUtils.strip(claimsInIDToken) : claimsInIDToken;
	}


	/**
	 * Returns the UserInfo claims.
	 *
	 * @param stripLangTags If {@code false} the language tags of the
	 *                      names will be preserved, otherwise
	 *                      {@code true}.
	 *
	 * @return The UserInfo claims, empty set if none.
	 */
	public Set<String> getClaimsInUserInfo(final boolean stripLangTags) {
		return stripLangTags ? LangTagUtils.strip(claimsInUserInfo) : claimsInUserInfo;
	}


	/**
	 * Returns all claims in the response.
	 *
	 * @param stripLangTags If {@code false} the language tags of the
	 *                      names will be preserved, otherwise
	 *                      {@code true}.
	 *
	 * @return The claims names, empty set if none.
	 */
	public Set<String> getAllClaims(final boolean stripLangTags) {

		Set<String> superSet = new HashSet<>();
		superSet.addAll(getClaimsInIDToken(stripLangTags));
		superSet.addAll(getClaimsInUserInfo(stripLangTags));
		return superSet;
	}


	/**
	 * Resolves the claims that are to be included in the ID token and/or
	 * UserInfo.
	 *
	 * @param consentSession The consent session. Must not be
	 *                       {@code null}.
	 * @param consent        The subject consent. Must not be
	 *                       {@code null}.
	 *
	 * @return The resolved claims response.
	 */
	public static ClaimsResponse resolve(final ConsentSession consentSession,
					     final Consent consent) {

		Set<String> claimsInIDToken = new HashSet<>();
		Set<String> claimsInUserInfo = new HashSet<>();

		// The claims consented to be reported
		Set<String> finalConsentedClaims = ConsentAllKeywordSupport.resolveFinalConsentedClaimNames(
			consentSession.getAllClaims(true),
			consent.getClaimsSpec().getNames());

		// Add subset of claims to be returned in ID token
		for (String requestedClaim: consentSession.getClaimsInIDToken(false)) {
			// Consent is matched on the base name, while the requested name keeps its tag, for
			// example "address#de-DE".
			if (finalConsentedClaims.contains(LangTagUtils.strip(requestedClaim))) {
				claimsInIDToken.add(requestedClaim);
			}
		}

		// Add subset of claims to be returned in UserInfo
		for (String requestedClaim: consentSession.getClaimsInUserInfo(false)) {
			if (finalConsentedClaims.contains(LangTagUtils.strip(requestedClaim))) {
				claimsInUserInfo.add(requestedClaim);
			}
		}

		// Add non-requested claims to ID token if implicit flow and no UserInfo
		Set<String> nonRequestedConsentedClaims = new HashSet<>();
		nonRequestedConsentedClaims.addAll(finalConsentedClaims);
		// What remains is consented claims that the request asked for in neither location.
		nonRequestedConsentedClaims.removeAll(consentSession.getAllClaims(true));

		ResponseType rt = consentSession.getAuthenticationRequest().getResponseType();

		// An ID-token-only implicit response has no access token for UserInfo, so extra claims
		// must go into the ID token.
		if (rt.contains(OIDCResponseTypeValue.ID_TOKEN) &&
		    ! rt.contains(ResponseType.Value.CODE) &&
		    ! rt.contains(ResponseType.Value.TOKEN)) {

			// Implicit flow which returns only an ID token,
			// add all consented non-requested claims to ID token
			claimsInIDToken.addAll(nonRequestedConsentedClaims);
		} else {
			// Return all consented non-requested claims in UserInfo
			claimsInUserInfo.addAll(nonRequestedConsentedClaims);
		}

		return new ClaimsResponse(claimsInIDToken, claimsInUserInfo);
	}


	/**
	 * Resolves the claims that are to be included in the ID token and/or
	 * UserInfo.
	 *
	 * @param authRequest The authentication request. Must not be
	 *                    {@code null}.
	 *
	 * @return The resolved claims response.
	 */
	public static ClaimsResponse resolve(final AuthenticationRequest authRequest) {

		ClaimsRequest mergedClaimsRequest = ClaimsRequest.resolve(
			authRequest.getResponseType(),
			authRequest.getScope(),
			authRequest.getClaims());

		// Language tags are kept so locale-specific claim names are preserved.
		boolean withLangTag = true;
		return new ClaimsResponse(
			mergedClaimsRequest.getIDTokenClaimNames(withLangTag),
			mergedClaimsRequest.getUserInfoClaimNames(withLangTag));
	}
}
