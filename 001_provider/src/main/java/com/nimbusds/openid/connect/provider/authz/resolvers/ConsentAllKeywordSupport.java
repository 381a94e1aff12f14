package com.nimbusds.openid.connect.provider.authz.resolvers;

import com.nimbusds.oauth2.sdk.AuthorizationRequest;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.openid.connect.sdk.AuthenticationRequest;
import com.nimbusds.openid.connect.sdk.OIDCClaimsRequest;
import com.nimbusds.openid.connect.sdk.assurance.claims.VerifiedClaimsSetRequest;
import com.nimbusds.openid.connect.sdk.claims.ClaimsSetRequest;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Helper for "*" keyword support for requesting user consent to all scopes and
 * claims.
 */
public final class ConsentAllKeywordSupport {
	
	
	/**
	 * The "*" scope value keyword.
	 */
	static final Scope.Value SCOPE_VALUE_KEYWORD = new Scope.Value("*");
	
	
	/**
	 * The "*" claim name keyword.
	 */
	static final String CLAIM_NAME_KEYWORD = "*";
	
	
	/**
	 * Sanitises the specified authorisation request by removing the "*"
	 * keyword from the requested scope values and claim names.
	 *
	 * @param request The authorisation request. May be {@code null}.
	 *
	 * @return The sanitised authorisation request, {@code null} if the
	 * request was {@code null}.
	 */
	public static AuthorizationRequest sanitize(final AuthorizationRequest request) {
		
		// Null passes through so callers can sanitise an optional request without a check of their
		// own.
		if (request == null) {
			return null;
		}
		
		// An OpenID request is rebuilt field by field so that its claims request can be sanitised
		// along with the scope; the plain builder below only replaces the scope.
		if (request instanceof AuthenticationRequest) {
			
			AuthenticationRequest oidcAuthRequest = (AuthenticationRequest)request;
			
			return new AuthenticationRequest(request.getEndpointURI(),
				request.getResponseType(),
				request.getResponseMode(),
				sanitize(request.getScope()),
				request.getClientID(),
				request.getRedirectionURI(),
				request.getState(),
				oidcAuthRequest.getNonce(),
				oidcAuthRequest.getDisplay(),
				oidcAuthRequest.getPrompt(),
				oidcAuthRequest.getMaxAge(),
				oidcAuthRequest.getUILocales(),
				oidcAuthRequest.getClaimsLocales(),
				oidcAuthRequest.getIDTokenHint(),
				oidcAuthRequest.getLoginHint(),
				oidcAuthRequest.getACRValues(),
				sanitize(oidcAuthRequest.getOIDCClaims()),
				oidcAuthRequest.getPurpose(),
				oidcAuthRequest.getRequestObject(),
				oidcAuthRequest.getRequestURI(),
				request.getCodeChallenge(),
				request.getCodeChallengeMethod(),
				request.getResources(),
				request.includeGrantedScopes(),
				request.getCustomParameters());
		}
		
		return new AuthorizationRequest.Builder(request)
			.scope(sanitize(request.getScope()))
			.build();
	}
	
	
	/**
	 * Keeps the original order of the other values. An empty input, or one holding only "*", gives
	 * an empty scope, not null.
	 */
	static Scope sanitize(final Scope scope) {
		
		if (scope == null) {
			return null;
		}
		
		Scope sanitizedScope = new Scope();
		for (Scope.Value v: scope) {
			if (v.equals(SCOPE_VALUE_KEYWORD)) {
				// skip
			} else {
				sanitizedScope.add(v);
			}
		}
		
		return sanitizedScope;
	}
	
	
	/**
	 * Matching here ignores case and does not trim, unlike the Set<String> variant, which trims
	 * and is case-sensitive. The result may be empty.
	 */
	private static Collection<ClaimsSetRequest.Entry> sanitize(final Collection<ClaimsSetRequest.Entry> entries) {
		
		Collection<ClaimsSetRequest.Entry> out = new LinkedList<>();
		
		for (ClaimsSetRequest.Entry entry: entries) {
			if (entry.getClaimName(false).equalsIgnoreCase(CLAIM_NAME_KEYWORD)) {
				continue; // skip
			}
			out.add(entry);
		}
		
		return out;
	}
	
	
	static OIDCClaimsRequest sanitize(final OIDCClaimsRequest claimsRequest) {
		
		if (claimsRequest == null) {
			return null;
		}
		
		OIDCClaimsRequest sanitizedClaimsRequest = new OIDCClaimsRequest();
		
		if (claimsRequest.getIDTokenClaimsRequest() != null) {
			
			Collection<ClaimsSetRequest.Entry> out = sanitize(claimsRequest.getIDTokenClaimsRequest().getEntries());
			// An ID token request left empty after removing "*" is dropped rather than kept as an
			// empty claims set.
			if (! out.isEmpty()) {
				sanitizedClaimsRequest = sanitizedClaimsRequest.withIDTokenClaimsRequest(new ClaimsSetRequest(out));
			}
		}
		
		if (claimsRequest.getUserInfoClaimsRequest() != null) {
			
			Collection<ClaimsSetRequest.Entry> out = sanitize(claimsRequest.getUserInfoClaimsRequest().getEntries());
			if (! out.isEmpty()) {
				sanitizedClaimsRequest = sanitizedClaimsRequest.withUserInfoClaimsRequest(new ClaimsSetRequest(out));
			}
		}
		
		List<VerifiedClaimsSetRequest> outList = new LinkedList<>();
		
		// Verified claims sets are always kept, even when sanitising leaves no entries, together
		// with their verification object.
		for (VerifiedClaimsSetRequest in: claimsRequest.getIDTokenVerifiedClaimsRequestList()) {
			Collection<ClaimsSetRequest.Entry> out = sanitize(in.getEntries());
			outList.add(new VerifiedClaimsSetRequest(out, in.getVerificationJSONObject()));
		}
		
		sanitizedClaimsRequest = sanitizedClaimsRequest.withIDTokenVerifiedClaimsRequestList(outList);
		
		outList = new LinkedList<>();
		
		for (VerifiedClaimsSetRequest in: claimsRequest.getUserInfoVerifiedClaimsRequestList()) {
			Collection<ClaimsSetRequest.Entry> out = sanitize(in.getEntries());
			outList.add(new VerifiedClaimsSetRequest(out, in.getVerificationJSONObject()));
		}
		
		sanitizedClaimsRequest = sanitizedClaimsRequest.withUserInfoVerifiedClaimsRequestList(outList);
		
		return sanitizedClaimsRequest;
	}
	
	
	static Set<String> sanitize(final Set<String> claimNames) {
		
		if (claimNames == null) {
			return null;
		}
		
		Set<String> sanitizedClaimNames = new HashSet<>();
		for (String name: claimNames) {
			// Trimming means " * " is also treated as the keyword; names are otherwise added
			// unchanged.
			if (CLAIM_NAME_KEYWORD.equals(name.trim())) {
				// skip
			} else {
				sanitizedClaimNames.add(name);
			}
		}
		
		return sanitizedClaimNames;
	}
	
	
	/**
	 * Tests the presence of the "*" keyword scope value.
	 *
	 * @param scope The scope. May be {@code null}.
	 *
	 * @return {@code true} if the "*" keyword scope value is present,
	 * else {@code false}.
	 */
	public static boolean containsKeyword(final Scope scope) {
		
		return scope != null && scope.contains(SCOPE_VALUE_KEYWORD);
		
	}
	
	
	/**
	 * Tests the presence of the "*" keyword claim name.
	 *
	 * @param claims The claims names.
	 *
	 * @return {@code true} if the "*" keyword claim name is present,
	 * else {@code false}.
	 */
	public static boolean containsKeyword(final Set<String> claims) {
		
		return claims != null && claims.contains(CLAIM_NAME_KEYWORD);
		
	}
	
	
	/**
	 * Resolves the final consented scope. If the consent includes the "*"
	 * keyword scope value the final scope will include all scope values
	 * as requested, otherwise the consented scope is returned.
	 *
	 * @param requestedScope The requested scope. May be  {@code null}.
	 * @param consentedScope The consented scope. May be {@code null}.
	 *
	 * @return The final consented scope.
	 */
	public static Scope resolveFinalConsentedScope(final Scope requestedScope, final Scope consentedScope) {
		
		// Without the keyword the consented scope is returned as the same object, not a copy.
		if (consentedScope == null || ! containsKeyword(consentedScope)) {
			// no keyword
			return consentedScope;
		}
		
		// keyword
		Scope finalScope = new Scope();
		
		if (requestedScope != null) {
			// Requested values come first; consented values are then added minus "*", so a value
			// consented but not requested still appears. Example: requested {openid, email},
			// consented {*, phone} gives {openid, email, phone}.
			finalScope.addAll(requestedScope);
		}
		
		finalScope.addAll(sanitize(consentedScope));
		
		return finalScope;
	}
	
	
	/**
	 * Resolves the final consented claim names. If the consent includes
	 * the "*" keyword claim name the final consented includes all claim
	 * names as requested, otherwise the consented claim names are
	 * returned.
	 *
	 * @param requestedClaims The requested claim names. May be  {@code null}.
	 * @param consentedClaims The consented claim names. May be {@code null}.
	 *
	 * @return The final consented claim names.
	 */
	public static Set<String> resolveFinalConsentedClaimNames(final Set<String> requestedClaims,
								  final Set<String> consentedClaims) {
		
		// The keyword check is an exact, untrimmed match, while the later sanitising also removes
		// a trimmed " * ".
		if (consentedClaims == null || ! containsKeyword(consentedClaims)) {
			// no keyword
			return consentedClaims;
		}
		
		// keyword
		Set<String> finalClaims = new HashSet<>();
		
		if (requestedClaims != null) {
			finalClaims.addAll(requestedClaims);
		}
		
		// Example: requested {name, email}, consented {*, address} gives {name, email, address}.
		finalClaims.addAll(sanitize(consentedClaims));
		
		return finalClaims;
	}
	
	
	/** Private constructor. */
	private ConsentAllKeywordSupport() {}
}
