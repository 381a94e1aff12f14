package com.nimbusds.openid.connect.provider.authz.resolvers;

import com.nimbusds.langtag.LangTag;
import com.nimbusds.oauth2.sdk.ResponseType;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.openid.connect.sdk.AuthenticationRequest;
import com.nimbusds.openid.connect.sdk.ClaimsRequest;
import com.nimbusds.openid.connect.sdk.claims.ClaimRequirement;
import com.nimbusds.openid.connect.sdk.claims.IDTokenClaimsSet;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Resolves OpenID Connect claims request sets.
 */
@ThreadSafe
public final class ClaimsRequestResolver {


	/**
	 * Claims associated with custom scope values.
	 */
	private final Map<Scope.Value,Set<String>> customClaims;


	/**
	 * Converts the specified {@link Properties} object to a map.
	 *
	 * @param properties The properties object. May be {@code null} or
	 *                   empty.
	 *
	 * @return The map.
	 */
	private static Map<Scope.Value,Set<String>> toMap(final Properties properties) {

		// Any custom claims to map?
		if (properties == null || properties.isEmpty()) {
			// No
			return Collections.emptyMap();
		}

		Map<Scope.Value,Set<String>> customClaims = new HashMap<>();

		Enumeration<?> en = properties.propertyNames();

		while (en.hasMoreElements()) {

			String scopeValue = (String)en.nextElement();

			String concatClaims = properties.getProperty(scopeValue);

			// Scope values mapping to blank claim lists are skipped, not mapped to an empty set.
			if (concatClaims == null || concatClaims.trim().isEmpty())
				continue;

			Set<String> claimNames = new HashSet<>();

			// Both commas and spaces act as separators; for example "email, phone" gives {"email",
			// "phone"}.
			for (String claim: StringUtils.split(concatClaims, ", "))
				claimNames.add(claim.trim());

			// Duplicate claim names within one property collapse into the set.
			customClaims.put(new Scope.Value(scopeValue), claimNames);
		}
		
		return customClaims;
	}


	/**
	 * Creates a new claims request resolver with the specified custom
	 * claims to scope value mapping.
	 *
	 * @param customClaims Maps custom OAuth 2.0 scope values to the
	 *                     OpenID Connect standard or custom claims they
	 *                     request. Maps a scope value to multiple
	 *                     claims. May be {@code null}.
	 */
	public ClaimsRequestResolver(final Map<Scope.Value,Set<String>> customClaims) {

		// A non-null map is kept by reference, not copied.
		if (customClaims != null)
			this.customClaims = customClaims;
		else
			this.customClaims = Collections.emptyMap();
	}


	/**
	 * Creates a new claims request resolver with the specified custom
	 * claims to scope value mapping.
	 *
	 * @param properties Maps custom OAuth 2.0 scope values to OpenID
	 *                   Connect standard or custom claims. One scope
	 *                   value to multiple concatenated claims, separated
	 *                   by commas or spaces. May be {@code null}.
	 */
	public ClaimsRequestResolver(final Properties properties) {

		this(toMap(properties));
	}
	
	
	/**
	 * Gets the custom claims map.
	 *
	 * @return The OAuth 2.0 scope values to standard or custom OpenID
	 *         Connect claims map, empty if not configured.
	 */
	public Map<Scope.Value,Set<String>> getCustomClaimsMap() {

		return customClaims;
	}


	/**
	 * Resolves (computes) the final set of claims to be requested over
	 * the back-channel. The computation takes into account the response
	 * type, scope and requested claims of the authentication request,
	 * any claims previously consented by the subject, and any custom
	 * claims to scope mapping in the authorisation server.
	 *
	 * @param authRequest      The authentication request. Must not be
	 *                         {@code null}.
	 * @param consentedClaims  The claims previously consented by the
	 *                         subject for this client. May be empty.
	 *
	 * @return The resolved claims request.
	 */
	public ResolvedClaimsRequest resolve(final AuthenticationRequest authRequest,
		                             final Set<String> consentedClaims) {

		return resolve(
			authRequest.getResponseType(),
			authRequest.getScope(),
			authRequest.getClaims(),
			authRequest.getClaimsLocales(),
			consentedClaims);
	}


	/**
	 * Resolves (computes) the final set of claims to be requested over
	 * the back-channel. The computation takes into account the response
	 * type, scope and requested claims of the authentication request,
	 * any claims previously consented by the subject, and any custom
	 * claims to scope mapping in the authorisation server.
	 *
	 * @param responseType     The requested OpenID Connect response
	 *                         type(s). Must not be {@code null}.
	 * @param scope            The requested/obtained OAuth 2.0
	 *                         request/granted scope. Must not be
	 *                         {@code null}.
	 * @param claimsRequest    The requested claims, {@code null} if not
	 *                         specified.
	 * @param claimsLocales    The preferred claims locales,
	 *                         {@code null} if not specified.
	 * @param consentedClaims  The claims previously consented by the
	 *                         subject for this client. May be empty.
	 *
	 * @return The resolved claims request.
	 */
	public ResolvedClaimsRequest resolve(final ResponseType responseType,
					     final Scope scope,
		                             final ClaimsRequest claimsRequest,
					     final List<LangTag> claimsLocales,
		                             final Set<String> consentedClaims) {
		
		// Merges the claims implied by the response type and scope, including custom scope
		// mappings, with the explicit claims request.
		ClaimsRequest mergedClaimsRequest = ClaimsRequest.resolve(
			responseType,
			scope,
			claimsRequest,
			customClaims);

		// Partition the claims of the merged request into categories of
		// id token claims and userinfo claims. Further partition into
		// essential and voluntary, then non-consented and consented.

		Set<String> newEssentialClaims = new HashSet<>();
		Set<String> newVoluntaryClaims = new HashSet<>();

		Set<String> consentedEssentialClaims = new HashSet<>();
		Set<String> consentedVoluntaryClaims = new HashSet<>();

		for (ClaimsRequest.Entry cr: mergedClaimsRequest.getIDTokenClaims()) {

			String baseClaimName = cr.getClaimName();

			// Standard ID token claims such as sub or auth_time bypass consent, so they are left
			// out of every category.
			if (IDTokenClaimsSet.getStandardClaimNames().contains(baseClaimName))
				continue; // these claims are never individually consented, skip

			if (cr.getClaimRequirement().equals(ClaimRequirement.ESSENTIAL)) {
				if (! consentedClaims.contains(baseClaimName)) {
					newEssentialClaims.add(baseClaimName);
				} else {
					consentedEssentialClaims.add(baseClaimName);
				}
			} else {
				if (! consentedClaims.contains(baseClaimName)) {
					newVoluntaryClaims.add(baseClaimName);
				} else {
					consentedVoluntaryClaims.add(baseClaimName);
				}
			}
		}

		// UserInfo claims are not filtered by standard ID token names, so each one is classified.
		for (ClaimsRequest.Entry cr: mergedClaimsRequest.getUserInfoClaims()) {

			String baseClaimName = cr.getClaimName();

			if (cr.getClaimRequirement().equals(ClaimRequirement.ESSENTIAL)) {
				if (! consentedClaims.contains(baseClaimName)) {
					newEssentialClaims.add(baseClaimName);
				} else {
					consentedEssentialClaims.add(baseClaimName);
				}
			} else {
				if (! consentedClaims.contains(baseClaimName)) {
					newVoluntaryClaims.add(baseClaimName);
				} else {
					consentedVoluntaryClaims.add(baseClaimName);
				}
			}
		}

		// Some of the claims that the user consented to may not have been
		// requested (by the authentication request), but the user would
		// still be granting them access
		Set<String> otherConsentedClaims = new HashSet<>();
		// For example, consented {email, phone} with only email requested gives other = {phone}.
		for (String baseClaim: consentedClaims) {
			if (! consentedEssentialClaims.contains(baseClaim) && ! consentedVoluntaryClaims.contains(baseClaim))
				otherConsentedClaims.add(baseClaim);
		}

		// The raw Pair casts let the typed pairs pass to the constructor without generic type
		// checks.
		return new ResolvedClaimsRequest(
			(Pair) new ImmutablePair<>(newEssentialClaims, newVoluntaryClaims),
			(Pair) new ImmutablePair<>(consentedEssentialClaims, consentedVoluntaryClaims),
			otherConsentedClaims,
			mergedClaimsRequest.getIDTokenClaimNames(true),
			mergedClaimsRequest.getUserInfoClaimNames(true),
			claimsLocales);
	}
}
