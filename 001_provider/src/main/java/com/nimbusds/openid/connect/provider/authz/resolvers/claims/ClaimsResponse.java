package com.nimbusds.openid.connect.provider.authz.resolvers.claims;

import com.nimbusds.langtag.LangTagUtils;
import com.nimbusds.oauth2.sdk.AuthorizationRequest;
import com.nimbusds.oauth2.sdk.ResponseType;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.openid.connect.provider.authz.messages.in.Consent;
import com.nimbusds.openid.connect.provider.authz.resolvers.ConsentAllKeywordSupport;
import com.nimbusds.openid.connect.provider.authz.resolvers.ImplicitConsentForIDTokenClaim;
import com.nimbusds.openid.connect.provider.authz.session.ConsentSession;
import com.nimbusds.openid.connect.provider.idtoken.IDTokenTaggedClaim;
import com.nimbusds.openid.connect.sdk.AuthenticationRequest;
import com.nimbusds.openid.connect.sdk.OIDCClaimsRequest;
import com.nimbusds.openid.connect.sdk.OIDCResponseTypeValue;
import com.nimbusds.openid.connect.sdk.assurance.claims.VerifiedClaimsSetRequest;

import java.util.HashSet;
import java.util.Set;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Final response to an OpenID Connect claims request.
 *
 * <p>Related specifications:
 *
 * <ul>
 *     <li>OpenID Connect Core 1.0, section 5.5 and section 5.7.
 * </ul>
 */
@Immutable
public final class ClaimsResponse {


	/**
	 * The requested OpenID Connect claims names to be returned in the
	 * ID Token. May be empty.
	 */
	private final Set<String> claimsInIDToken;


	/**
	 * The requested OpenID Connect claims names to be returned in the
	 * UserInfo claims set. May be empty.
	 */
	private final Set<String> claimsInUserInfo;


	/**
	 * Optional OpenID Connect claims data for the eventual claims processor.
	 * Allows the intermediary consent UI to pass processing parameter
	 * directly to the claims resolver. For example, generate random or
	 * specific values for certain claims, using claims data supplied from
	 * the consent UI.
	 */
	private final JSONObject claimsData;


	/**
	 * Creates a new claims response.
	 *
	 * @param claimsInIDToken The OpenID Connect claims names to be
	 *                        returned in the ID Token. May be empty but
	 *                        must not be {@code null}.
	 * @param claimsInUserInfo The OpenID Connect claims names to be
	 *                         returned in the UserInfo claims set. May be
	 *                         empty but must not be {@code null}.
	 * @param claimsData       Optional OpenID Connect claims data. To be
	 *                         parsed by the eventual claims resolver.
	 *                         {@code null} if not specified.
	 */
	private ClaimsResponse(final Set<String> claimsInIDToken,
			       final Set<String> claimsInUserInfo,
			       @Nullable final JSONObject claimsData) {

		// Both claim sets are required because the getters and getAllClaims read them without null
		// checks.
		if (claimsInIDToken == null) {
			throw new IllegalArgumentException("The ID token claims must not be null");
		}

		this.claimsInIDToken = claimsInIDToken;

		if (claimsInUserInfo == null) {
			throw new IllegalArgumentException("The UserInfo claims must not be null");
		}

		this.claimsInUserInfo = claimsInUserInfo;

		this.claimsData = claimsData;
	}


	/**
	 * Returns the requested OpenID Connect claims to be returned in the
	 * ID Token.
	 *
	 * @param stripLangTags Specifies if the language tags (if present)
	 *                      should be stripped from the returned claim
	 *                      names.
	 *
	 * @return The OpenID Connect claim names.
	 */
	public Set<String> getClaimsInIDToken(final boolean stripLangTags) {

		// The unstripped set is returned as is, not copied, so callers share the stored set.
		return stripLangTags ? LangTagUtils.strip(claimsInIDToken) : claimsInIDToken;
	}


	/**
	 * Returns the requested OpenID Connect claims to be returned in the
	 * UserInfo claims set.
	 *
	 * @param stripLangTags Specifies if the language tags (if present)
	 *                      should be stripped from the returned claim
	 *                      names.
	 *
	 * @return The OpenID Connect claim names.
	 */
	public Set<String> getClaimsInUserInfo(final boolean stripLangTags) {

		return stripLangTags ? LangTagUtils.strip(claimsInUserInfo) : claimsInUserInfo;
	}


	/**
	 * Returns the requested OpenID Connect claims to be returned in the
	 * ID Token, tagged with the {@code id_token:} prefix.
	 *
	 * @param stripLangTags Specifies if the language tags (if present)
	 *                      should be stripped from the returned claim
	 *                      names.
	 *
	 * @return The prefixed OpenID Connect claim names.
	 */
	public Set<String> getClaimsInIDTokenWithPrefix(final boolean stripLangTags) {

		Set<String> out = new HashSet<>();
		for (String name: getClaimsInIDToken(stripLangTags)) {
			out.add(IDTokenTaggedClaim.PREFIX + name);
		}
		return out;
	}


	/**
	 * Returns all OpenID Connect claims to be returned in the ID Token or
	 * UserInfo claims set.
	 *
	 * @param stripLangTags Specifies if the language tags (if present)
	 *                      should be stripped from the returned claim
	 *                      names.
	 *
	 * @return The OpenID Connect claim names.
	 */
	public Set<String> getAllClaims(final boolean stripLangTags) {

		HashSet<String> superSet = new HashSet<>();
		superSet.addAll(getClaimsInIDToken(stripLangTags));
		superSet.addAll(getClaimsInUserInfo(stripLangTags));
		return superSet;
	}


	/**
	 * Returns the claims data for the eventual claims processor.
	 *
	 * @return The claims data, {@code null} if not specified.
	 */
	public @Nullable JSONObject getClaimsData() {
		return claimsData;
	}


	/**
	 * Resolves the final OpenID Connect claims to return after the
	 * end-user consented to the disclosure.
	 *
	 * @param consentSession The consent session. Must not be {@code null}.
	 * @param consent        The consent. Must not be {@code null}.
	 *
	 * @return The claims response.
	 */
	public static ClaimsResponse resolve(final ConsentSession consentSession,
					     final Consent consent) {

		// Explicitly requested claims
		final HashSet<String> claimsInIDToken = new HashSet<>();
		final HashSet<String> claimsInUserInfo = new HashSet<>();

		// Turns the consented names, which may use a consent all keyword, into concrete claim
		// names measured against the language tag stripped requested claims.
		final Set<String> finalConsentedClaims = ConsentAllKeywordSupport.resolveFinalConsentedClaimNames(
			consentSession.getAllClaims(true), consent.getClaimsSpec().getNames());

		for (String requestedClaim: consentSession.getClaimsInIDToken(false)) {
			// Consent is given per base name, so one consent covers every language tagged form,
			// e.g. consenting to "name" keeps both "name#de" and "name#fr".
			if (finalConsentedClaims.contains(LangTagUtils.strip(requestedClaim))) {
				claimsInIDToken.add(requestedClaim);
			}
		}

		for (String requestedClaim: consentSession.getClaimsInUserInfo(false)) {
			if (finalConsentedClaims.contains(LangTagUtils.strip(requestedClaim))) {
				claimsInUserInfo.add(requestedClaim);
			}
		}

		// Implicitly granted claims
		final HashSet<String> nonRequestedConsentedClaims = new HashSet<>();
		// Consented claims that were never requested are granted on top of the request, e.g.
		// consenting to {email, phone} when only email was asked for leaves phone here.
		nonRequestedConsentedClaims.addAll(finalConsentedClaims);
		nonRequestedConsentedClaims.removeAll(consentSession.getAllClaims(true));

		final ResponseType responseType = consentSession.getAuthorizationRequest().getResponseType();

		for (String c: nonRequestedConsentedClaims) {
			// A prefixed claim always goes to the ID token, with the prefix removed before it is
			// added.
			if (ImplicitConsentForIDTokenClaim.hasPrefix(c)) {
				claimsInIDToken.add(ImplicitConsentForIDTokenClaim.stripPrefix(c));


			} else {
				// Only when the response type is exactly id_token alone, with no access token to
				// reach UserInfo, do unprefixed extra claims go into the ID token; otherwise they
				// go to UserInfo.
				if (responseType.equals(new ResponseType(OIDCResponseTypeValue.ID_TOKEN))) {
					claimsInIDToken.add(c);
				} else {
					claimsInUserInfo.add(c);
				}
			}
		}

		return new ClaimsResponse(
			claimsInIDToken, claimsInUserInfo,
			consent.getClaimsSpec().getData());
	}


	/**
	 * Resolves the OpenID Connect claims to be included for the specified
	 * authorisation request.
	 *
	 * @param authzRequest The authorisation request. Must not be
	 *                     {@code null}.
	 *
	 * @return The claims response.
	 */
	public static ClaimsResponse resolve(final AuthorizationRequest authzRequest) {

		// Resolve the requested OpenID Connect claims
		final OIDCClaimsRequest mergedClaimsRequest = OIDCClaimsRequest.resolve(
			authzRequest.getResponseType(),
			authzRequest.getScope(),
			authzRequest instanceof AuthenticationRequest ? ((AuthenticationRequest) authzRequest).getOIDCClaims() : null);

		// Separate requested OpenID Connect claims names into ID Token and UserInfo
		final boolean withLangTag = true;

		Set<String> claimsInIDToken = new HashSet<>();
		if (mergedClaimsRequest.getIDTokenClaimsRequest() != null) {
			claimsInIDToken.addAll(mergedClaimsRequest.getIDTokenClaimsRequest().getClaimNames(withLangTag));
		}
		for (VerifiedClaimsSetRequest vcsr: mergedClaimsRequest.getIDTokenVerifiedClaimsRequestList()) {
			for (String claimName: vcsr.getClaimNames(withLangTag)) {
				claimsInIDToken.add("verified:" + claimName);
			}
		}

		Set<String> claimsInUserInfo = new HashSet<>();
		if (mergedClaimsRequest.getUserInfoClaimsRequest() != null) {
			claimsInUserInfo.addAll(mergedClaimsRequest.getUserInfoClaimsRequest().getClaimNames(withLangTag));
		}
		for (VerifiedClaimsSetRequest vcsr: mergedClaimsRequest.getUserInfoVerifiedClaimsRequestList()) {
			for (String claimName: vcsr.getClaimNames(withLangTag)) {
				claimsInUserInfo.add("verified:" + claimName);
			}
		}
		// No consent step applies here, so every requested claim is returned, with no claims data.
		return new ClaimsResponse(claimsInIDToken, claimsInUserInfo, null);
	}


	/**
	 * Resolves the OpenID Connect claims to be included for the specified
	 * authorisation request with {@code prompt=none} (or a bypassed
	 * consent), adding the claims that the custom claims map assigns to
	 * the requested scope values.
	 *
	 * @param authzRequest    The authorisation request. Must not be
	 *                        {@code null}.
	 * @param customClaimsMap The custom claims map. Must not be
	 *                        {@code null}.
	 *
	 * @return The claims response.
	 */
	public static ClaimsResponse resolveForPromptNone(final AuthorizationRequest authzRequest,
							  final CustomClaimsMap customClaimsMap) {

		ClaimsResponse base = resolve(authzRequest);

		if (authzRequest.getScope() == null) {
			return base;
		}

		Set<String> claimsInIDToken = new HashSet<>(base.claimsInIDToken);
		Set<String> claimsInUserInfo = new HashSet<>(base.claimsInUserInfo);

		// With response_type=id_token only, the scope claims go into the ID token
		boolean idTokenOnly = authzRequest.getResponseType().equals(new ResponseType(OIDCResponseTypeValue.ID_TOKEN));

		for (Scope.Value scopeValue: authzRequest.getScope()) {
			Set<String> names = customClaimsMap.map().get(scopeValue);
			if (names != null) {
				(idTokenOnly ? claimsInIDToken : claimsInUserInfo).addAll(names);
			}
		}

		return new ClaimsResponse(claimsInIDToken, claimsInUserInfo, null);
	}
}
