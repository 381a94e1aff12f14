package com.nimbusds.openid.connect.provider.authz.resolvers.claims;

import com.nimbusds.langtag.LangTag;
import com.nimbusds.oauth2.sdk.AuthorizationRequest;
import com.nimbusds.oauth2.sdk.ResponseType;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.openid.connect.sdk.AuthenticationRequest;
import com.nimbusds.openid.connect.sdk.OIDCClaimsRequest;
import com.nimbusds.openid.connect.sdk.assurance.request.VerifiedClaimsSetRequest;
import com.nimbusds.openid.connect.sdk.claims.ClaimRequirement;
import com.nimbusds.openid.connect.sdk.claims.ClaimsSetRequest;
import com.nimbusds.openid.connect.sdk.claims.IDTokenClaimsSet;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;
import net.minidev.json.JSONObject;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Resolver for OpenID Connect claims requests supplied by an authorisation
 * request.
 *
 * <p>Supports OpenID Connect claims requests in the default OpenID Connect
 * scope values (email, profile, etc.), custom OpenID and/or verified claims
 * scope values, custom claims map, and verified claims (OpenID Connect
 * Identity Assurance Framework 1.0)
 */
@ThreadSafe
public final class ClaimsRequestResolver {


	/**
	 * {@code true} if verified claims are supported.
	 */
	private final boolean supportsVerifiedClaims;


	/**
	 * The custom claims map.
	 */
	private final CustomClaimsMap claimsMap;


	/**
	 * Creates a new resolver for OpenID Connect claims requests.
	 *
	 * @param supportsVerifiedClaims If the resolver supports verified
	 *                               claims (from OpenID Connect Identity
	 *                               Assurance Framework 1.0) set to
	 *                               {@code true}
	 * @param claimsMap              The custom OpenID Connect claims map
	 *                               to apply, must not be {@code null}.
	 *                               Provide an empty map if no custom claims
	 *                               are supported.
	 */
	public ClaimsRequestResolver(final boolean supportsVerifiedClaims,
				     final CustomClaimsMap claimsMap) {

		this.supportsVerifiedClaims = supportsVerifiedClaims;

		// The null check is an assertion only, so with assertions disabled a null map is accepted
		// here and fails later in resolve when its map is read.
		assert claimsMap != null;
		this.claimsMap = claimsMap;
	}


	/**
	 * Returns {@code true} if verified claims support is enabled.
	 *
	 * @return {@code true} if verified claims are supported.
	 */
	public boolean supportsVerifiedClaims() {

		return supportsVerifiedClaims;
	}


	/**
	 * Returns the custom claims map.
	 *
	 * @return The custom claims map, empty if not applicable.
	 */
	public CustomClaimsMap getCustomClaimsMap() {

		return claimsMap;
	}


	/**
	 * Resolves the requested OpenID Connect claims.
	 *
	 * @param authzRequest   The authorisation request whose associated
	 *                       OpenID Connect User Info claims are to be
	 *                       resolved, must not be {@code null}.
	 * @param consentedClaims The consented OpenID Connect claims for the
	 *                        request resource owner. Stripped of any
	 *                        language tags. Must not be {@code null}.
	 *
	 * @return The resolved OpenID Connect claims request.
	 */
	public ResolvedClaimsRequest resolve(final AuthorizationRequest authzRequest,
					     final Set<String> consentedClaims) {

		OIDCClaimsRequest claimsRequest = null;
		List<LangTag> claimsLocales = null;

		if (authzRequest instanceof AuthenticationRequest) {
			final AuthenticationRequest authRequest = (AuthenticationRequest) authzRequest;
			claimsRequest = authRequest.getOIDCClaims();
			claimsLocales = authRequest.getClaimsLocales();
		}

		return resolve(
			authzRequest.getResponseType(),
			authzRequest.getScope(),
			claimsRequest,
			claimsLocales,
			consentedClaims);
	}


	/**
	 * Resolves the requested OpenID Connect claims.
	 *
	 * @param responseType   The response type.
	 * @param scope          The requested scope.
	 * @param claimsRequest  The requested OpenID Connect claims, as
	 *                       decoded from {@link AuthenticationRequest#getOIDCClaims}.
	 *                       {@code null} if not specified.
	 * @param claimsLocales  The OpenID Connect claims locales, as decoded
	 *                       from {@link AuthenticationRequest#getClaimsLocales}.
	 *                       {@code null} if not specified.
	 * @param consentedClaims The consented OpenID Connect claims for the
	 *                        request resource owner. Stripped of any
	 *                        language tags. Must not be {@code null}.
	 *
	 * @return The resolved OpenID Connect claims request.
	 */
	public ResolvedClaimsRequest resolve(final ResponseType responseType,
					     final Scope scope,
					     @Nullable final OIDCClaimsRequest claimsRequest,
					     @Nullable final List<LangTag> claimsLocales,
					     final Set<String> consentedClaims) {

		// Merges claims implied by the scope values, including those mapped through the custom
		// claims map, with the explicit claims request, so every later step sees one combined
		// request.
		OIDCClaimsRequest mergedClaimsRequest = OIDCClaimsRequest.resolve(responseType, scope, claimsRequest, claimsMap.getMap());

		// Calculate the new essential and voluntary claims, as well as the already consented claims
		Set<String> newEssentialClaims = new HashSet<>();
		Set<String> newVoluntaryClaims = new HashSet<>();
		Set<String> consentedEssentialClaims = new HashSet<>();
		Set<String> consentedVoluntaryClaims = new HashSet<>();

		Map<String,String> purposes = new HashMap<>();

		if (mergedClaimsRequest.getIDTokenClaimsRequest() != null) {

			for (ClaimsSetRequest.Entry cr: mergedClaimsRequest.getIDTokenClaimsRequest().getEntries()) {

				final String baseClaimName = cr.getClaimName();

				// Standard ID token claim names are skipped here, so they never count as new or
				// consented claims and never need consent, though they still appear in the ID
				// token claim names below.
				if (IDTokenClaimsSet.getStandardClaimNames().contains(baseClaimName))
					continue;

				// Each requested claim falls in exactly one of four sets by requirement and prior
				// consent; a claim requested both as essential and as voluntary can land in two of
				// them.
				if (cr.getClaimRequirement().equals(ClaimRequirement.ESSENTIAL)) {
					if (! consentedClaims.contains(baseClaimName))
						newEssentialClaims.add(baseClaimName);
					else
						consentedEssentialClaims.add(baseClaimName);
				} else {
					if (! consentedClaims.contains(baseClaimName))
						newVoluntaryClaims.add(baseClaimName);
					else
						consentedVoluntaryClaims.add(baseClaimName);
				}

				if (cr.getPurpose() != null) {
					// A purpose for the same claim name in the UserInfo or verified loops below
					// overwrites this one, since later puts win.
					purposes.put(cr.getClaimName(), cr.getPurpose());
				}
			}
		}

		if (mergedClaimsRequest.getUserInfoClaimsRequest() != null) {

			for (ClaimsSetRequest.Entry cr: mergedClaimsRequest.getUserInfoClaimsRequest().getEntries()) {

				final String baseClaimName = cr.getClaimName();

				// UserInfo claims have no standard name filter, so a standard ID token claim
				// requested for UserInfo still goes through consent.
				if (cr.getClaimRequirement().equals(ClaimRequirement.ESSENTIAL)) {
					if (! consentedClaims.contains(baseClaimName))
						newEssentialClaims.add(baseClaimName);
					else
						consentedEssentialClaims.add(baseClaimName);
				} else {
					if (! consentedClaims.contains(baseClaimName))
						newVoluntaryClaims.add(baseClaimName);
					else
						consentedVoluntaryClaims.add(baseClaimName);
				}

				if (cr.getPurpose() != null) {
					purposes.put(cr.getClaimName(), cr.getPurpose());
				}
			}
		}

		// With verified claims off, verified requests are ignored entirely: no consent sets, no
		// claim names and no verification objects.
		if (supportsVerifiedClaims()) {

			for (VerifiedClaimsSetRequest vcsr: mergedClaimsRequest.getIDTokenVerifiedClaimsRequests()) {

				for (ClaimsSetRequest.Entry entry : vcsr.getEntries()) {

					final String baseClaimName = entry.getClaimName();

					if (IDTokenClaimsSet.getStandardClaimNames().contains(baseClaimName))
						continue;

					if (entry.getClaimRequirement().equals(ClaimRequirement.ESSENTIAL)) {
						// Verified claims are keyed with the "verified:" prefix so they stay apart
						// from a plain claim of the same name, and consentedClaims must hold the
						// prefixed form to count as consented.
						if (!consentedClaims.contains("verified:" + baseClaimName))
							newEssentialClaims.add("verified:" + baseClaimName);
						else
							consentedEssentialClaims.add("verified:" + baseClaimName);
					} else {
						if (!consentedClaims.contains("verified:" + baseClaimName))
							newVoluntaryClaims.add("verified:" + baseClaimName);
						else
							consentedVoluntaryClaims.add("verified:" + baseClaimName);
					}

					if (entry.getPurpose() != null) {
						purposes.put("verified:" + entry.getClaimName(), entry.getPurpose());
					}
				}
			}

			for (VerifiedClaimsSetRequest vcsr: mergedClaimsRequest.getUserInfoVerifiedClaimsRequests()) {

				for (ClaimsSetRequest.Entry entry : vcsr.getEntries()) {

					final String baseClaimName = entry.getClaimName();

					if (entry.getClaimRequirement().equals(ClaimRequirement.ESSENTIAL)) {
						if (!consentedClaims.contains("verified:" + baseClaimName))
							newEssentialClaims.add("verified:" + baseClaimName);
						else
							consentedEssentialClaims.add("verified:" + baseClaimName);
					} else {
						if (!consentedClaims.contains("verified:" + baseClaimName))
							newVoluntaryClaims.add("verified:" + baseClaimName);
						else
							consentedVoluntaryClaims.add("verified:" + baseClaimName);
					}

					if (entry.getPurpose() != null) {
						purposes.put("verified:" + entry.getClaimName(), entry.getPurpose());
					}
				}
			}
		}

		// Calculate already consented claims not covered by the request, for general consistency
		Set<String> otherConsentedClaims = new HashSet<>();

		for (String baseClaim: consentedClaims) {
			// Keeps earlier consents that this request did not ask for, so they are not lost; if
			// consentedClaims is empty this set is empty too.
			if (! consentedEssentialClaims.contains(baseClaim)           // not consented as essential claim now
			    && ! consentedVoluntaryClaims.contains(baseClaim))  // and not consented as voluntary claim now
				otherConsentedClaims.add(baseClaim);
		}

		// Separate requested OpenID Connect OP provided claims names
		// into ID Token and UserInfo
		final boolean withLangTag = true;

		HashSet<String> claimsInIDToken = new HashSet<>();
		if (mergedClaimsRequest.getIDTokenClaimsRequest() != null) {
			// Claim names here keep language tags, e.g. "name#de", unlike the consent sets above,
			// which use base names only.
			claimsInIDToken.addAll(mergedClaimsRequest.getIDTokenClaimsRequest().getClaimNames(withLangTag));
		}
		HashSet<String> claimsInUserInfo = new HashSet<>();
		if (mergedClaimsRequest.getUserInfoClaimsRequest() != null) {
			claimsInUserInfo.addAll(mergedClaimsRequest.getUserInfoClaimsRequest().getClaimNames(withLangTag));
		}

		if (supportsVerifiedClaims()) {

			for (VerifiedClaimsSetRequest vcsr: mergedClaimsRequest.getIDTokenVerifiedClaimsRequests()) {
				for (String claimName: vcsr.getClaimNames(withLangTag)) {
					claimsInIDToken.add("verified:" + claimName);
				}
			}

			for (VerifiedClaimsSetRequest vcsr : mergedClaimsRequest.getUserInfoVerifiedClaimsRequests()) {
				for (String claimName : vcsr.getClaimNames(withLangTag)) {
					claimsInUserInfo.add("verified:" + claimName);
				}
			}
		}

		return new ResolvedClaimsRequest(
			(Pair) new ImmutablePair<>(newEssentialClaims, newVoluntaryClaims),
			(Pair) new ImmutablePair<>(consentedEssentialClaims, consentedVoluntaryClaims),
			otherConsentedClaims,
			claimsInIDToken, claimsInUserInfo,
			claimsLocales,
			purposes.isEmpty() ? null : purposes,
			supportsVerifiedClaims() ? getFirstVerificationObject(mergedClaimsRequest.getIDTokenVerifiedClaimsRequests()) : null,
			supportsVerifiedClaims() ? getFirstVerificationObject(mergedClaimsRequest.getUserInfoVerifiedClaimsRequests()) : null);
	}


	/**
	 * Only the first verified claims set request's verification element is returned; any later
	 * ones are dropped. Returns null for an empty list.
	 */
	private static JSONObject getFirstVerificationObject(final List<VerifiedClaimsSetRequest> verifiedClaimsSetRequests) {

		if (verifiedClaimsSetRequests.size() >= 1) {
			return verifiedClaimsSetRequests.get(0).getVerification().toJSONObject();
		}

		return null;
	}
}
