package com.nimbusds.openid.connect.provider.authz.resolvers;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.nimbusds.common.log.LogSanitizer;
import com.nimbusds.common.spi.ServiceLoaderUtility;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.AuthorizationRequest;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.authz.AuthorizationEndpointConfiguration;
import com.nimbusds.openid.connect.provider.idtoken.HintedSubject;
import com.nimbusds.openid.connect.provider.reg.ReadOnlyClientRegistry;
import com.nimbusds.openid.connect.provider.spi.SPIConverters;
import com.nimbusds.openid.connect.provider.spi.websso.CheckerContext;
import com.nimbusds.openid.connect.provider.spi.websso.WebSSOEligibilityChecker;
import com.nimbusds.openid.connect.provider.sso.SSOConfiguration;
import com.nimbusds.openid.connect.sdk.AuthenticationRequest;
import com.nimbusds.openid.connect.sdk.OIDCClaimsRequest;
import com.nimbusds.openid.connect.sdk.OIDCError;
import com.nimbusds.openid.connect.sdk.Prompt;
import com.nimbusds.openid.connect.sdk.claims.ACR;
import com.nimbusds.openid.connect.sdk.claims.ClaimsSetRequest;
import com.nimbusds.openid.connect.sdk.op.ACRRequest;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.sessionstore.SubjectAuthentication;
import com.nimbusds.sessionstore.SubjectSession;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.utils.LogUtils;

import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import net.jcip.annotations.ThreadSafe;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Subject authentication request resolver.
 */
@ThreadSafe
public final class SubjectAuthenticationRequestResolver {


	/**
	 * The OpenID Connect client registration read-only store.
	 */
	private final ReadOnlyClientRegistry clientRegistry;


	/**
	 * The optional web SSO eligibility checker.
	 */
	private final @Nullable WebSSOEligibilityChecker eligibilityChecker;


	/**
	 * Creates a new subject authentication request resolver.
	 *
	 * @param clientRegistry The OpenID Connect client registration
	 *                       read-only store. Must not be {@code null}.
	 */
	public SubjectAuthenticationRequestResolver(final ReadOnlyClientRegistry clientRegistry) {
		this.clientRegistry = Objects.requireNonNull(clientRegistry);

		// At most one checker is loaded, and null means none is installed. In that case the
		// eligibility step in resolve is skipped.
		eligibilityChecker = ServiceLoaderUtility.loadSingle(WebSSOEligibilityChecker.class, null);

		if (eligibilityChecker != null) {
			ProviderLoggers.MAIN.info("[OP2140] Loaded WebSSOEligibilityChecker: class={}",
				eligibilityChecker.getClass().getCanonicalName());
		}
	}


	/**
	 * Gets the supported ACR values.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The supported ACR values, in order of their assurance
	 *         level. The first value has the lowest level.
	 */
	static List<ACR> getSupportedACRs(final TenantContext tenantCtx) {

		List<ACR> supportedACRs = AuthorizationEndpointConfiguration.from(tenantCtx).advertisedACRs;

		// With no advertised ACRs configured an empty list is used. isMet then sees index -1 for
		// every ACR.
		return supportedACRs != null ? supportedACRs : Collections.emptyList();
	}


	/**
	 * Resolves the required subject from the specified OpenID Connect
	 * authentication request.
	 *
	 * @param authRequest   The OpenID Connect authentication request.
	 *                      Must not be {@code null}.
	 * @param hintedSubject The hinted subject from an ID token hint,
	 *                      {@code null} if none.
	 *
	 * @return A subject from the OpenID Connect claims request, or
	 *         from an ID token hint, so that the OpenID Provider is
	 *         forced to authenticate the respective subject. If no
	 *         such subject is found {@code null} is returned instead.
	 */
	private @Nullable Subject resolveRequiredSubject(final AuthenticationRequest authRequest,
							 final @Nullable HintedSubject hintedSubject) {

		// The ID token hint subject is the fallback. A non-blank "sub" entry in the ID token
		// claims request overrides it, and with several entries the last non-blank one wins.
		Subject requiredSubject = null;

		if (hintedSubject != null) {
			requiredSubject = hintedSubject.authenticated();
		}

		// RP explicitly wants a certain subject
		if (authRequest.getOIDCClaims() != null) {
			OIDCClaimsRequest claimsRequest = authRequest.getOIDCClaims();
			if (claimsRequest.getIDTokenClaimsRequest() != null) {
				for (ClaimsSetRequest.Entry claimEntry: claimsRequest.getIDTokenClaimsRequest().getEntries()) {
					// A blank or missing value is ignored, so the hinted subject, if any, stays in
					// effect.
					if (claimEntry.getClaimName().equals("sub")) {
						String subjectValue = claimEntry.getValue();
						if (StringUtils.isNotBlank(subjectValue)) {
							requiredSubject = new Subject(subjectValue);
						}
					}
				}
			}
		}

		// If neither present return null to prevent the forcing of a
		// certain subject
		return requiredSubject;
	}


	/**
	 * Checks if the ACR request is met by the subject authentication.
	 *
	 * @param acrRequest    The ACR request, {@code null} if not
	 *                      specified.
	 * @param subAuth       The subject authentication, may be
	 *                      {@code null}.
	 * @param supportedACRs The list of supported ACRs, in order of
	 *                      their assurance level. The first value has
	 *                      the lowest level. Must not be {@code null}.
	 *
	 * @return {@code true} if no ACR request or subject
	 *         authentication is met, {@code false} if requested and
	 *         not met or no subject was authenticated.
	 */
	static boolean isMet(final @Nullable ACRRequest acrRequest, final @Nullable SubjectAuthentication subAuth, final List<ACR> supportedACRs) {

		// No ACR request at all, or an empty one, is always met.
		if (acrRequest == null || acrRequest.isEmpty()) {
			// No ACR request
			return true;
		}
		
		if (subAuth == null) {
			// Subject not authenticated
			return false;
		}
		
		if (subAuth.getACR() == null) {
			// No indicated ACR level by authentication
			return false;
		}

		// The higher the assurance level the higher the index
		int curPos = supportedACRs.indexOf(subAuth.getACR());
		
		// indexOf gives -1 for an ACR not in the supported list. Example: supported [a,b,c] with
		// session ACR b gives 1. Essential c (2) is not met, but a (0) is. An unlisted session ACR
		// (-1) only meets requested ACRs that are also unlisted. Meeting any single essential or
		// voluntary value is enough.
		if (acrRequest.getEssentialACRs() != null) {
		
			for (ACR essentialACR : acrRequest.getEssentialACRs()) {
			
				if (curPos >= supportedACRs.indexOf(essentialACR)) {
					// Login satisfies this essential ACR
					return true;
				}
			}
		}
		
		if (acrRequest.getVoluntaryACRs() != null) {
		
			for (ACR voluntaryACR : acrRequest.getVoluntaryACRs()) {
			
				if (curPos >= supportedACRs.indexOf(voluntaryACR)) {
					// Login satisfies this voluntary ACR
					return true;
				}
			}
		}

		// No requested ACR is met
		return false;
	}


	/**
	 * Resolves a subject authentication request from the specified
	 * authorisation request.
	 *
	 * @param authzRequest    The authorisation request. Must not be
	 *                        {@code null}.
	 * @param hintedSubject   The hinted subject from an ID token hint,
	 *                        {@code null} if none.
	 * @param uaFpt           The user agent fingerprint, {@code null}
	 *                        if none.
	 * @param subjectSession  The subject session, {@code null} if not
	 *                        authenticated.
	 * @param clientInfo      The OpenID Connect client information.
	 *                        Must not be {@code null}.
	 * @param tenantCtx       The tenant context. Must not be
	 *                        {@code null}.
	 *
	 * @return A subject authentication request, or {@code null} if
	 *         the authorisation request is authorisable according to
	 *         the current authentication status.
	 *
	 * @throws GeneralException On invalid request that requires a
	 *                          redirect back to the RP.
	 */
	public @Nullable SubjectAuthenticationRequest resolve(final AuthorizationRequest authzRequest,
							      final @Nullable HintedSubject hintedSubject,
							      final @Nullable Base64URL uaFpt,
							      final @Nullable SubjectSession subjectSession,
							      final OIDCClientInformation clientInfo,
							      final TenantContext tenantCtx)
		throws GeneralException {

		// Every check below can only set this flag, never clear it, so they can be reordered
		// freely. The exceptions thrown along the way are the only order-sensitive parts.
		boolean loginRequired = false;

		// No session or session auth lifetime expired
		if (subjectSession == null) {
			loginRequired = true;

		} else if (subjectSession.authLifetimeHasExpired(Instant.now())) {
			loginRequired = true;
		}

		// Required ACR
		ACRRequest acrRequest;
		// A plain OAuth 2.0 request starts with an empty ACR request, so the client's default ACRs
		// can still apply.
		if (authzRequest instanceof AuthenticationRequest) {
			acrRequest = ACRRequest.resolve(authzRequest);
		} else {
			acrRequest = new ACRRequest(null, null);
		}
		acrRequest = acrRequest.applyDefaultACRs(clientInfo);
		List<ACR> supportedACRs = getSupportedACRs(tenantCtx);
		acrRequest.ensureACRSupport(authzRequest, supportedACRs);

		if (! isMet(acrRequest, subjectSession != null ? subjectSession.getSubjectAuthentication() : null,
			supportedACRs)) {
			loginRequired = true;
		}

		Subject requiredSubject = null;

		if (authzRequest instanceof AuthenticationRequest) {
			// Check if a certain subject is explicitly required
			AuthenticationRequest authRequest = (AuthenticationRequest)authzRequest;

			requiredSubject = resolveRequiredSubject(authRequest, hintedSubject);

			// A different subject already logged in fails with login_required instead of
			// prompting. With no session, the required subject is passed on with the login
			// request.
			if (requiredSubject != null && subjectSession != null &&
				! requiredSubject.equals(subjectSession.getSubject())) {
				// The wrong subject is logged in
				throw new GeneralException("Subject not logged in", OIDCError.LOGIN_REQUIRED,
					authzRequest.getClientID(),
					authzRequest.getRedirectionURI(),
					authzRequest.impliedResponseMode(),
					authzRequest.getState());
			}
			// Check for max auth age request
			int maxAuthAge = authRequest.getMaxAge();

			// A negative max age means the request set none, so the client's registered default is
			// used.
			if (maxAuthAge < 0) {
				maxAuthAge = clientInfo.getOIDCMetadata().getDefaultMaxAge();
			}

			// Max auth age is only checked for OpenID authentication requests with an existing
			// session.
			if (subjectSession != null &&
				subjectSession.getSubjectAuthentication().hasExpired(maxAuthAge)) {
				// Max auth age expired
				loginRequired = true;
			}
		}

		// Check login prompt
		boolean promptForLogin = authzRequest.getPrompt() != null && authzRequest.getPrompt().contains(Prompt.Type.LOGIN);
		if (promptForLogin) {
			loginRequired = true;
		}

		// Select account prompt
		boolean selectAccount = authzRequest.getPrompt() != null && authzRequest.getPrompt().contains(Prompt.Type.SELECT_ACCOUNT);

		// Create account prompt
		if (authzRequest.getPrompt() != null &&
			authzRequest.getPrompt().contains(Prompt.Type.CREATE) &&
			authzRequest.getPrompt().size() > 1) {

			// prompt=create must be the only prompt value, e.g. "create login" is rejected with
			// invalid_request.
			throw new GeneralException("Prompt create must mot be mixed with other prompt values",
				OAuth2Error.INVALID_REQUEST, authzRequest.getClientID(), authzRequest.getRedirectionURI(),
				authzRequest.impliedResponseMode(), authzRequest.getState());
		}

		boolean createAccount = authzRequest.getPrompt() != null &&
			authzRequest.getPrompt().contains(Prompt.Type.CREATE);

		if (selectAccount || createAccount) {
			// Account selection / creation prompts require interaction
			loginRequired = true;
		}

		// Prompt for login / switch subject on user agent
		// fingerprint change
		boolean endCurrentSession = false;

		// The fingerprint is compared only when both the request and the session have one. A
		// mismatch forces login and ends the current session.
		if (uaFpt != null && subjectSession != null && subjectSession.getUAFingerprint() != null) {

			if (! uaFpt.equals(subjectSession.getUAFingerprint())) {
				// Make sure the subject logs in and the current
				// session is ended
				loginRequired = true;
				endCurrentSession = true;
			}
		}

		// Client skipped SSO?
		try {
			// SSO is skipped only for clients not yet among the session's relying parties. The
			// supplier defers building the client JSON until the matcher asks for it.
			if (subjectSession != null && // subject or end user is logged in
				! subjectSession.getRelyingParties().contains(clientInfo.getID()) &&
				SSOConfiguration.from(tenantCtx).disableForSelectedClients.matches((Supplier<String>) () -> clientInfo.toJSONObject().toJSONString())) {
				ProviderLoggers.AUTHZ.info("[OP1202]{} Skipped SSO for client: client_id={} sub={}",
					LogUtils.log(tenantCtx),
					LogSanitizer.sanitize(clientInfo.getID()),
					subjectSession.getSubject());
				loginRequired = true; // clients that need to skip face the login page
			}
		} catch (JsonProcessingException e) {
			// Wrapped as a provider error rather than a GeneralException, so no error redirect
			// goes back to the client.
			throw new ProviderException(e.getMessage(), e);
		}

		// The checker receives the session converted for the SPI even when no subject is logged
		// in.
		if (eligibilityChecker != null &&
			! eligibilityChecker.isEligible(
				authzRequest,
				clientInfo,
				SPIConverters.toSPISubjectSession(subjectSession),
				new CheckerContext() {

					@Override
					public @Nullable OIDCClientInformation getOIDCClientInformation(final ClientID clientID) {

						// Client lookups from the checker are limited to the current tenant.
						return clientRegistry.getClient(clientID, tenantCtx);
					}

					@Override
					public Issuer getIssuer() {
						return tenantCtx.getIssuer();
					}
				})) {

			loginRequired = true;
		}

		// An empty ACR request is passed on as null in the authentication request.
		if (acrRequest.isEmpty()) {
			acrRequest = null;
		}

		// A null result means the existing session can authorise the request without interaction.
		if (loginRequired) {
			return new SubjectAuthenticationRequest(
				requiredSubject,
				acrRequest,
				selectAccount,
				createAccount,
				endCurrentSession
			);
		}

		return null;
	}
}
