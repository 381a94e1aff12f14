package com.nimbusds.openid.connect.provider.authz;

import com.nimbusds.authzstore.Authorization;
import com.nimbusds.authzstore.AuthorizationRecord;
import com.nimbusds.common.id.IdentifierWithHMAC;
import com.nimbusds.common.id.SID;
import com.nimbusds.langtag.LangTagUtils;
import com.nimbusds.oauth2.sdk.AuthorizationRequest;
import com.nimbusds.oauth2.sdk.ResponseType;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.id.Actor;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.authz.messages.in.Consent;
import com.nimbusds.openid.connect.provider.authz.messages.in.DirectAuthorizationRequest;
import com.nimbusds.openid.connect.provider.authz.resolvers.ConsentAllKeywordSupport;
import com.nimbusds.openid.connect.provider.authz.resolvers.ConsentRecord;
import com.nimbusds.openid.connect.provider.authz.resolvers.claims.ClaimsResponse;
import com.nimbusds.openid.connect.provider.authz.resolvers.claims.CustomClaimsMap;
import com.nimbusds.openid.connect.provider.authz.session.ConsentSession;
import com.nimbusds.openid.connect.provider.idtoken.IDTokenTaggedClaim;
import com.nimbusds.openid.connect.sdk.AuthenticationRequest;
import com.nimbusds.openid.connect.sdk.claims.ClaimsTransport;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Factory for authorisation records created from authorisation requests.
 */
@ThreadSafe
public class AuthorizationFactory {



	/**
	 * Returns the access token scope from the specified scope to grant.
	 * By definition, the ID token is not accompanied by an access token
	 * and corresponding scope.
	 *
	 * @param grantedScope The scope to grant. May be {@code null}.
	 * @param responseType The response type of the authentication
	 *                     request.
	 *
	 * @return The access token scope, null if the response type is
	 *         id_token.
	 */
	static @Nullable Scope computeScope(final Scope grantedScope, final ResponseType responseType) {

		// Uses full set equality, so only a bare id_token response type matches. A response type
		// of "id_token token" keeps its scope.
		if (responseType.equals(ResponseType.IDTOKEN)) {
			// OIDC 3.2.2.10 - Validate scope parameter
			// Because the Grant Type used in the Implicit Flow with a Response Type value of id_token is defined
			// as Implicit in this specification, Authorization Servers MUST respond with an error as described in
			// Section 3.1.2.6 with the error code invalid_scope if the access_token value is requested to be
			// returned from the Authorization Endpoint.
			return null;
		}

		return grantedScope;
	}


	/**
	 * Returns the stored scope in the specified previous to save and new
	 * granted scope.
	 *
	 * @param grantedScope The newly granted scope. May be {@code null}.
	 * @param savedScope   The previous saved scope. May be {@code null}.
	 * @param responseType The response type of the authentication
	 *                     request.
	 *
	 * @return The new saved scope, {@code null} if empty.
	 */
	static @Nullable
	Scope computeNewSavedScope(final @Nullable Scope grantedScope,
				   final @Nullable Scope savedScope,
				   final ResponseType responseType) {
		// Passes the granted scope as the requested scope too, so the pruning step never removes
		// anything. For example, saved {email}, granted {openid} and code give {email}.
		return computeNewSavedScope(grantedScope, grantedScope, savedScope, responseType);
	}


	/**
	 * Returns the stored scope in the specified previous to save and new
	 * granted scope.
	 *
	 * @param requestedScope The scope requested in the authorisation
	 *                       request. May be {@code null}.
	 * @param grantedScope   The newly granted scope. May be {@code null}.
	 * @param savedScope     The previous saved scope. May be {@code null}.
	 * @param responseType   The response type of the authentication
	 *                       request.
	 *
	 * @return The new saved scope, {@code null} if empty.
	 */
	static @Nullable
	Scope computeNewSavedScope(final @Nullable Scope requestedScope,
				   final @Nullable Scope grantedScope,
				   final @Nullable Scope savedScope,
				   final ResponseType responseType) {

		// Builds a new set, so the caller's saved scope is never modified.
		final Scope newSavedScope = new Scope();

		// 1. Copy existing saved scope (if any)
		if (savedScope != null) {
			newSavedScope.addAll(savedScope);
		}

		// 2. Prune tokens that were present in the requested scope and not in the granted scope
		if (requestedScope != null && grantedScope != null) {
			// Drops tokens the user was asked for and declined. For example, requested {openid,
			// profile}, granted {openid} and saved {profile} leave profile out.
			for (Scope.Value v: requestedScope) {
				if (! grantedScope.contains(v)) {
					newSavedScope.remove(v);
				}
			}
		}

		// 3. Add or remove granted tokens based on response type
		if (grantedScope != null && responseType.equals(ResponseType.IDTOKEN)) {
			// Save granted scope for id_token response type
			newSavedScope.addAll(grantedScope);
		} else if (grantedScope != null) {
			// Remove previously saved tokens in the granted scope for code and token response types
			for (Scope.Value v: grantedScope) {
				// For code and token flows the granted tokens go into the access token scope, so
				// they are taken out of the saved scope. For id_token, computeScope gives null and
				// the saved scope is where they are kept.
				newSavedScope.remove(v);
			}
		}

		// Empty collapses to null, so no empty scope is ever stored.
		if (newSavedScope.isEmpty()) {
			return null;
		}

		return newSavedScope;
	}


	/**
	 * Returns {@code true} if the conditions for ID token refresh are
	 * applicable.
	 *
	 * @param allowIDTokenRefresh {@code true} if ID token refresh is
	 *                            allowed.
	 * @param responseType        The response type.
	 *
	 * @return {@code true} if the conditions for ID token refresh are
	 *         applicable.
	 */
	static boolean isIDTokenRefreshApplicable(final boolean allowIDTokenRefresh,
						  final ResponseType responseType) {

		// Implicit flows return false even when refresh is allowed.
		return allowIDTokenRefresh &&
			(responseType.impliesCodeFlow() || responseType.impliesHybridFlow());
	}


	/**
	 * Returns the stored claim names of the previous authorisation record
	 * merged with the new granted user consent.
	 *
	 * @param requestedIDTokenClaims The ID token claim names requested.
	 *                               Must not be {@code null}.
	 * @param requestedUserInfoClaims The UserInfo claim names requested.
	 *                                Must not be {@code null}.
	 * @param grantedClaims          The granted claim names resulting from
	 *                               the requested ones and from user
	 *                               consent. Must not be {@code null}.
	 * @param allowIDTokenRefresh    {@code true} if ID token refresh is
	 *                               allowed.
	 * @param savedClaims            The saved claim names from past user
	 *                               consents. May be {@code null}.
	 *
	 * @return The new saved claim names, {@code null} if not set (or all
	 *         of the granted claims had it pruned).
	 */
	static @Nullable Set<String> computeNewSavedClaims(final Set<String> requestedIDTokenClaims,
							   final Set<String> requestedUserInfoClaims,
							   final Set<String> grantedClaims,
							   final boolean allowIDTokenRefresh,
							   final @Nullable Set<String> savedClaims) {

		Set<String> newSavedClaims;

		if (savedClaims != null) {
			// Copies, so the caller's saved claims are never modified.
			newSavedClaims = new HashSet<>(savedClaims);
		} else {
			newSavedClaims = new HashSet<>();
		}

		// 1. Prune tokens that were present in the requested scope(s) and not in the granted scope
		Set<String> allRequestedClaims = new HashSet<>();
		allRequestedClaims.addAll(requestedIDTokenClaims);
		allRequestedClaims.addAll(requestedUserInfoClaims);

		// Compares by bare name, so a claim granted only as "id_token:email" still counts as
		// granted for a request of "email".
		Set<String> bareGrantedClaims = new HashSet<>();

		for (String grantedClaim: grantedClaims) {

			// Strip ID token tag ("id_token:xxx")
			bareGrantedClaims.add(IDTokenTaggedClaim.stripPrefix(grantedClaim));
		}

		// Removes declined claims from the saved set. For example, requested {email,
		// phone_number}, granted {email} and saved {phone_number} drop phone_number.
		for (String requestedClaim: allRequestedClaims) {
			if (! bareGrantedClaims.contains(requestedClaim)) {
				newSavedClaims.remove(requestedClaim);
			}
		}

		for (String grantedClaim: grantedClaims) {

			String bareGrantedClaim = IDTokenTaggedClaim.stripPrefix(grantedClaim);

			// This is checked first, so a claim requested for both UserInfo and the ID token is
			// always removed here.
			if (requestedUserInfoClaims.contains(bareGrantedClaim)) {
				// Remove claim name from saved claim names,
				// it can't be granted for ID token

				newSavedClaims.remove(bareGrantedClaim);

			} else if (requestedIDTokenClaims.contains(bareGrantedClaim) || IDTokenTaggedClaim.isTagged(grantedClaim)) {
				// Saved names only persist when ID token refresh will not deliver them again.
				if (allowIDTokenRefresh) {
					// Remove claim name from saved claim names,
					// it will be granted for ID token refresh
					newSavedClaims.remove(bareGrantedClaim);
				} else {
					// Preserve claim name for future ID token refresh
					newSavedClaims.add(bareGrantedClaim);
				}
			}
		}

		// Empty collapses to null, so no empty set is stored.
		if (newSavedClaims.isEmpty()) {
			return null;
		}

		return newSavedClaims;
	}


	/**
	 * Conditions the values of the specified authorisation record with
	 * relation to the response type id_token.
	 *
	 * <p>See OIDC 3.2.2.10 - Validate scope parameter: Because the Grant
	 * Type used in the Implicit Flow with a Response Type value of
	 * id_token is defined as Implicit in this specification,
	 * Authorization Servers MUST respond with an error as described in
	 * Section 3.1.2.6 with the error code invalid_scope if the
	 * access_token value is requested to be returned from the
	 * Authorization Endpoint.
	 *
	 * @param authz The authorisation record. Must not be {@code null}.
	 */
	private static void conditionForIDTokenResponseType(final Authorization authz) {

		// No access token
		authz.setAudienceList(null);

		// No refresh token
		authz.setIssuesRefreshToken(false);
		// Zero lifetimes go with the refresh flag, so no stale value from the consent remains.
		authz.setRefreshTokenLifetime(0);
		authz.setAccessTokenLifetime(0);

		// No claims in the UserInfo
		authz.setClaimsLocales(null);
		// Callers invoke this last, because any setter called afterwards would restore these
		// values.
		authz.setPresetUserInfoClaims(null);
	}


	/**
	 * Creates a new authorisation record from the specified parameters.
	 *
	 * @param issuer         The OpenID provider issuer. Must not be
	 *                       {@code null}.
	 * @param consentSession The consent session. Must not be {@code null}.
	 * @param consent        The resolved consent grant to create the
	 *                       authorisation record for. Must not be
	 *                       {@code null}.
	 *
	 * @return The authorisation record to persist.
	 */
	@SuppressWarnings("unchecked")
	public Authorization createAuthorization(final Issuer issuer, final ConsentSession consentSession, final Consent consent) {

		final AuthorizationRequest authzRequest = consentSession.getAuthorizationRequest();

		final Authorization authz;
		// With impersonation the record belongs to the impersonated subject, and the authenticated
		// subject becomes the actor.
		if (consent.getImpersonatedSubject() == null) {
			// Self identity
			authz = new Authorization(consentSession.getSubjectAuthentication().getSubject(), authzRequest.getClientID());
		} else {
			// Impersonation
			authz = new Authorization(consent.getImpersonatedSubject(), authzRequest.getClientID());
			authz.setActor(new Actor(consentSession.getSubjectAuthentication().getSubject()));
		}

		// Resolved once, so the access token scope and the saved scope are derived from the same
		// value.
		Scope finalConsentedScope = ConsentAllKeywordSupport.resolveFinalConsentedScope(consentSession.getAuthorizationRequest().getScope(), consent.getScope());

		// Access token scope
		authz.setScope(computeScope(
			finalConsentedScope,
			consentSession.getAuthorizationRequest().getResponseType()));

		// Saved scope for preselect
		ConsentRecord consentRecord = consentSession.getConsentRecord();
		Scope savedScope = null;
		if (consentRecord != null) {
			savedScope = consentRecord.scope();
		}
		// The four-argument overload gets the requested scope, so tokens the user declined are
		// pruned from the saved scope.
		authz.setSavedScope(computeNewSavedScope(
			authzRequest.getScope(),
			finalConsentedScope,
			savedScope,
			consentSession.getAuthorizationRequest().getResponseType()));

		// contains() covers both code and hybrid response types. The redirect URI and code
		// challenge are kept for the token request.
		if (consentSession.getAuthorizationRequest().getResponseType().contains(ResponseType.Value.CODE)) {
			// The authorisation code grant, set data for later
			// use at the token endpoint
			authz.setRedirectionURI(authzRequest.getRedirectionURI());
			authz.setCodeChallenge(authzRequest.getCodeChallenge());
			authz.setCodeChallengeMethod(authzRequest.getCodeChallengeMethod());
		}

		// Resolved lifetime and refresh token issue characteristics
		authz.setLongLived(consent.isLongLived());
		authz.setIssuesRefreshToken(consent.getRefreshTokenSpec().issue());
		// Lifetime, max idle and rotation are only set when a refresh token is issued. Otherwise
		// they keep the record's defaults.
		if (authz.issuesRefreshToken()) {
			authz.setRefreshTokenLifetime(consent.getRefreshTokenSpec().getLifetime());
			authz.setRefreshTokenMaxIdle(consent.getRefreshTokenSpec().getMaxIdleTime());
			authz.setRotatesRefreshToken(consent.getRefreshTokenSpec().getRotate());
		}
		authz.setAccessTokenLifetime(consent.getAccessTokenSpec().getLifetime());
		authz.setAccessTokenEncoding(consent.getAccessTokenSpec().getEncoding());
		authz.setIssuesEncryptedAccessToken(consent.getAccessTokenSpec().getEncryptSelfContained().orElse(false));
		authz.setAccessTokenSubjectType(consent.getAccessTokenSpec().getSubjectType());

		assert issuer != null;
		authz.setIssuer(issuer);
		authz.setAudienceList(consent.getAudienceList());

		// Resolved ID token refresh
		if (authz.issuesRefreshToken()) {
			// Recorded only alongside a refresh token. When none is issued the flag stays at the
			// record's default.
			authz.setAllowsIDTokenRefresh(consent.getIDTokenSpec().isAllowRefresh());
		}

		// Resolved claims
		ClaimsResponse claimsResponse = ClaimsResponse.resolve(consentSession, consent);
		Set<String> claimNames = new HashSet<>(claimsResponse.getClaimsInUserInfo(false));
		// Reads the record's flag, together with the flow check.
		if (isIDTokenRefreshApplicable(authz.allowsIDTokenRefresh(), authzRequest.getResponseType())) {
			claimNames.addAll(claimsResponse.getClaimsInIDTokenWithPrefix(false));
		}
		// An empty set is left unset rather than stored.
		if (! claimNames.isEmpty()) {
			authz.setClaimNames(claimNames);
		}

		Set<String> savedClaims = null;
		if (consentRecord != null) {
			savedClaims = consentRecord.claims();
		}

		// Language tags are stripped so the names compare equal to the saved claim names.
		authz.setSavedClaimNames(computeNewSavedClaims(
			LangTagUtils.strip(consentSession.getClaimsInIDToken(false)),
			LangTagUtils.strip(consentSession.getClaimsInUserInfo(false)),
			ConsentAllKeywordSupport.resolveFinalConsentedClaimNames(consentSession.getAllClaims(true), LangTagUtils.strip(consent.getClaimsSpec().getNames())),
			isIDTokenRefreshApplicable(authz.allowsIDTokenRefresh(), authzRequest.getResponseType()),
			savedClaims));

		if (authzRequest instanceof AuthenticationRequest) {
			authz.setClaimsLocales(((AuthenticationRequest)authzRequest).getClaimsLocales());
		}
		authz.setClaimsData(claimsResponse.getClaimsData());
		authz.setPresetUserInfoClaims(consent.getClaimsSpec().getPresetUserInfoClaims());

		// Runs after every other setter, so for id_token it overrides the audience, refresh,
		// lifetimes, locales and preset claims set above.
		if (consentSession.getAuthorizationRequest().getResponseType().equals(ResponseType.IDTOKEN)) {
			conditionForIDTokenResponseType(authz);
		}

		// Custom data
		authz.setData(consent.getData());

		return authz;
	}


	/**
	 * Creates a new authorisation record from the specified parameters
	 * for a prompt=none authentication request.
	 *
	 * @param issuer          The OpenID provider issuer. Must not be
	 *                        {@code null}.
	 * @param authzRequest    The authentication request. Must not be
	 *                        {@code null}.
	 * @param authzRecord     The authorisation record. Must not be
	 *                        {@code null}.
	 * @param consentRecord   The saved consent record. Must not be
	 *                        {@code null}.
	 * @param customClaimsMap A map of custom claim values, empty if none.
	 *                        Must not be {@code null}.
	 *
	 * @return The authorisation record to persist.
	 */
	@SuppressWarnings("unchecked")
	Authorization createPromptNoneAuthorization(final Issuer issuer,
						    final AuthorizationRequest authzRequest,
						    final AuthorizationRecord authzRecord,
						    final ConsentRecord consentRecord,
						    final CustomClaimsMap customClaimsMap) {

		// Only checked when assertions are enabled.
		assert authzRecord.getClientID().equals(authzRequest.getClientID());

		// Copies the existing record, so lifetimes, refresh settings and claims data carry over
		// unless replaced below.
		final Authorization authz = new Authorization(authzRecord);

		assert issuer != null;
		authz.setIssuer(issuer);

		// Scope comes straight from the request, since prompt=none has no consent step.
		authz.setScope(authzRequest.getScope());
		// The three-argument overload prunes nothing. Requested tokens are removed from the saved
		// scope for code or token, and added for id_token.
		authz.setSavedScope(computeNewSavedScope(
			authzRequest.getScope(),
			consentRecord.scope(),
			authzRequest.getResponseType()));

		if (authzRequest.getResponseType().contains(ResponseType.Value.CODE)) {
			// The authorisation code grant, set data for later
			// use at the token endpoint
			authz.setRedirectionURI(authzRequest.getRedirectionURI());
			authz.setCodeChallenge(authzRequest.getCodeChallenge());
			authz.setCodeChallengeMethod(authzRequest.getCodeChallengeMethod());
		}

		// Resolved claims
		ClaimsResponse claimsResponse = ClaimsResponse.resolveForPromptNone(authzRequest, customClaimsMap);

		Set<String> claimNames = new HashSet<>(claimsResponse.getClaimsInUserInfo(false));
		// Uses the refresh flag stored in the copied record.
		if (isIDTokenRefreshApplicable(authzRecord.allowsIDTokenRefresh(), authzRequest.getResponseType())) {
			claimNames.addAll(claimsResponse.getClaimsInIDTokenWithPrefix(false));
		}
		// Sets null instead of skipping, because the copied record would otherwise keep its old
		// claim names.
		authz.setClaimNames(claimNames.isEmpty() ? null : claimNames);
		// Every requested claim is passed as granted, so none is pruned as declined.
		authz.setSavedClaimNames(computeNewSavedClaims(
			claimsResponse.getClaimsInIDToken(true),
			claimsResponse.getClaimsInUserInfo(true),
			claimsResponse.getAllClaims(true),
			isIDTokenRefreshApplicable(authzRecord.allowsIDTokenRefresh(), authzRequest.getResponseType()),
			consentRecord.claims()));

		if (authzRequest instanceof AuthenticationRequest) {
			authz.setClaimsLocales(((AuthenticationRequest)authzRequest).getClaimsLocales());
		}

		if (authzRequest.getResponseType().equals(ResponseType.IDTOKEN)) {
			conditionForIDTokenResponseType(authz);
		}

		return authz;
	}


	/**
	 * Creates a new authorisation record from the specified parameters
	 * issued as external user consent.
	 *
	 * @param issuer        The OpenID provider issuer. Must not be
	 *                      {@code null}.
	 * @param subject       The subject. Must not be {@code null}.
	 * @param subjectSID    The subject session ID, {@code null} if not
	 *                      issued.
	 * @param authzRequest  The authentication request. Must not be
	 *                      {@code null}.
	 * @param consentRecord The saved consent record. Must not be
	 *                      {@code null}.
	 *
	 * @return The authorisation record to persist.
	 */
	@SuppressWarnings("unchecked")
	Authorization createDirectAuthorization(final Issuer issuer,
						final Subject subject,
						final @Nullable SID subjectSID,
						final DirectAuthorizationRequest authzRequest,
						final ConsentRecord consentRecord) {

		final Authorization authz;
		if (authzRequest.getImpersonatedSubject() == null) {
			// Self identity
			authz = new Authorization(subject, authzRequest.getClientID());
		} else {
			// Impersonation
			authz = new Authorization(authzRequest.getImpersonatedSubject(), authzRequest.getClientID());
			authz.setActor(new Actor(subject));
		}

		assert issuer != null;
		authz.setIssuer(issuer);

		// IDTOKEN_TOKEN is not equal to IDTOKEN, so below the granted tokens leave the saved
		// scope, as in the code flow.
		authz.setScope(authzRequest.getScope());
		// set relevant response_type=id_token,token
		authz.setSavedScope(computeNewSavedScope(
				authzRequest.getScope(),
				consentRecord.scope(),
				ResponseType.IDTOKEN_TOKEN));

		// Resolved lifetime and refresh token issue characteristics
		authz.setLongLived(authzRequest.isLongLived());
		if (authzRequest.getRefreshTokenSpec().issue()) {
			authz.setIssuesRefreshToken(true);
			authz.setRefreshTokenLifetime(authzRequest.getRefreshTokenSpec().getLifetime());
			authz.setRotatesRefreshToken(authzRequest.getRefreshTokenSpec().getRotate());
		}
		authz.setAccessTokenLifetime(authzRequest.getAccessTokenSpec().getLifetime());
		authz.setAccessTokenEncoding(authzRequest.getAccessTokenSpec().getEncoding());
		authz.setIssuesEncryptedAccessToken(authzRequest.getAccessTokenSpec().getEncryptSelfContained().orElse(false));
		authz.setAccessTokenSubjectType(authzRequest.getAccessTokenSpec().getSubjectType());

		authz.setAudienceList(authzRequest.getAudienceList());
		
		// Records ID token refresh
		if (authz.issuesRefreshToken()) {
			authz.setAllowsIDTokenRefresh(authzRequest.getIDTokenSpec().isAllowRefresh());
		}

		// Records claims
		Set<String> requestedClaims = authzRequest.getResolvedClaims();
		ClaimsTransport claimsTransport = authzRequest.getClaimsSpec().getTransport();
		Set<String> claimNames;

		// Any other transport, including null, throws ProviderException.
		if (ClaimsTransport.USERINFO.equals(claimsTransport)) {
			claimNames = requestedClaims;
		} else if (ClaimsTransport.ID_TOKEN.equals(claimsTransport)) {
			claimNames = new HashSet<>();
			// Reads the flag set above, so ID token claim names are recorded only when a refresh
			// token is issued and refresh is allowed. Otherwise the set stays empty and no names
			// are stored.
			if (authz.allowsIDTokenRefresh()) {
				for (String claimName: requestedClaims) {
					// For example, "email" is stored as "id_token:email".
					claimNames.add("id_token:" + claimName);
				}
			}
		} else {

			// Unsupported claims transport
			throw new ProviderException();
		}

		if (! claimNames.isEmpty()) {
			authz.setClaimNames(claimNames);
		}

		Set<String> newSavedClaims;
		// For USERINFO the granted claims are removed from the saved set. For ID_TOKEN without
		// refresh they are added to it.
		if (ClaimsTransport.USERINFO.equals(claimsTransport)) {
			newSavedClaims = computeNewSavedClaims(
				Collections.emptySet(),
				LangTagUtils.strip(requestedClaims),
				LangTagUtils.strip(requestedClaims),
				false,
				consentRecord.claims());
		} else {
			newSavedClaims = computeNewSavedClaims(
				LangTagUtils.strip(requestedClaims),
				Collections.emptySet(),
				LangTagUtils.strip(requestedClaims),
				authz.allowsIDTokenRefresh(),
				consentRecord.claims());
		}
		authz.setSavedClaimNames(newSavedClaims);
		authz.setClaimsLocales(authzRequest.getClaimsSpec().getLocales());
		authz.setClaimsData(authzRequest.getClaimsSpec().getData());

		authz.setPresetUserInfoClaims(authzRequest.getClaimsSpec().getPresetUserInfoClaims());

		if (subjectSID != null) {
			// Stores only the first element parsed from the SID string as the key.
			authz.setSubjectSIDKey(IdentifierWithHMAC.parseUnchecked(subjectSID.toString())[0]);
		}

		// Custom data
		authz.setData(authzRequest.getData());

		return authz;
	}
}
