package com.nimbusds.openid.connect.provider.authz.resolvers;

import com.nimbusds.oauth2.sdk.AuthorizationRequest;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.openid.connect.provider.authz.AlwaysPromptMode;
import com.nimbusds.openid.connect.provider.authz.AuthorizationEndpointConfiguration;
import com.nimbusds.openid.connect.provider.authz.resolvers.claims.ResolvedClaimsRequest;
import com.nimbusds.openid.connect.sdk.AuthenticationRequest;
import com.nimbusds.openid.connect.sdk.OIDCError;
import com.nimbusds.openid.connect.sdk.Prompt;
import com.nimbusds.tenants.manager.TenantContext;

import net.jcip.annotations.ThreadSafe;

/**
 * Prompt resolver.
 */
@ThreadSafe
public final class PromptResolver {


	/**
	 * Always prompt for subject authentication.
	 */
	protected final boolean alwaysPromptForAuth;


	/**
	 * Always prompt for user consent.
	 */
	protected final boolean alwaysPromptForConsent;


	/**
	 * Configured authorisation endpoint always prompt mode.
	 */
	protected final AlwaysPromptMode alwaysPromptMode;


	/**
	 * Require ID token hint with prompt none flag.
	 */
	protected final boolean requireIDTokenHintWithPromptNone;


	/**
	 * Creates a new prompt resolver.
	 *
	 * @param alwaysPromptForAuth            If {@code true} the
	 *                                       subject must always
	 *                                       authenticate before being
	 *                                       granted access to the
	 *                                       authorisation endpoint.
	 * @param alwaysPromptForConsent         If {@code true} the subject
	 *                                       must always consent and
	 *                                       confirm the scope and
	 *                                       claims.
	 * @param alwaysPromptMode               The authorisation endpoint
	 *                                       always prompt mode. Must
	 *                                       not be {@code null}.
	 * @param requireIDTokenHintWithPromptNone If {@code true} the ID
	 *                                       token hint parameter is
	 *                                       always required in an
	 *                                       authentication request
	 *                                       with prompt none.
	 */
	public PromptResolver(final boolean alwaysPromptForAuth,
			      final boolean alwaysPromptForConsent,
			      final AlwaysPromptMode alwaysPromptMode,
			      final boolean requireIDTokenHintWithPromptNone) {
		this.alwaysPromptForAuth = alwaysPromptForAuth;
		this.alwaysPromptForConsent = alwaysPromptForConsent;
		// Rejected here so that later equals() checks against the mode can't meet a null.
		if (alwaysPromptMode == null) {
			throw new IllegalArgumentException("The always prompt mode must not be null");
		}
		this.alwaysPromptMode = alwaysPromptMode;
		this.requireIDTokenHintWithPromptNone = requireIDTokenHintWithPromptNone;
	}


	/**
	 * Instantiates a new prompt resolver from the specified tenant
	 * context.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The prompt resolver.
	 */
	public static PromptResolver from(final TenantContext tenantCtx) {
		// Settings come from the given tenant's configuration, so each tenant can get a
		// differently behaving resolver.
		var config = AuthorizationEndpointConfiguration.from(tenantCtx);
		return new PromptResolver(
			config.alwaysPromptForAuth,
			config.alwaysPromptForConsent,
			config.alwaysPromptMode,
			config.requireIDTokenHintWithPromptNone);
	}


	/**
	 * Returns {@code true} if the authorisation request has a prompt
	 * none parameter;
	 *
	 * @param authzRequest The authorisation request. Must not be
	 *                     {@code null}.
	 *
	 * @return {@code true} if prompt none, else {@code false}.
	 */
	public static boolean isPromptNone(final AuthorizationRequest authzRequest) {
		// A missing prompt parameter counts as not prompt none.
		return authzRequest.getPrompt() != null && authzRequest.getPrompt().contains(Prompt.Type.NONE);
	}


	/**
	 * Checks if prompt none is in effect, ensures that a logged in
	 * subject exists, and if an ID token hint is required.
	 *
	 * <p>If {@link #alwaysPromptForAuth} is {@code true} and the always
	 * prompt mode is
	 * {@link AlwaysPromptMode#PROMPT_NONE_WITH_INTERACTION_ERRORS} the
	 * unlogged subject prompt none check gets bypassed.
	 *
	 * @param authzRequest The authorisation request. Must no be
	 *                     {@code null}.
	 * @param subjectAuthRequest The subject authentication request, if
	 *                           the subject needs be logged in prior to
	 * 	                         consent prompting. {@code null} if
	 * 	                         valid session exists.
	 *
	 * @throws GeneralException On a missing ID token hint or unlogged
	 *                          subject.
	 */
	public void checkSubjectAuthenticationOnPromptNone(final AuthorizationRequest authzRequest,
							   final SubjectAuthenticationRequest subjectAuthRequest)
		throws GeneralException {

		// The method only acts on prompt none. Every other case returns without checks.
		if (authzRequest.getPrompt() == null) {
			// Nothing to process at this stage, no prompt parameter
			return;
		}

		if (! authzRequest.getPrompt().contains(Prompt.Type.NONE)) {
			// Nothing to process at this stage, prompt none not required
			return;
		}

		// When the hint is required, a plain OAuth 2.0 request with prompt none always fails,
		// since only an OpenID authentication request carries an ID token hint. This check runs
		// before the login check, so a missing hint is reported instead of login_required.
		if (requireIDTokenHintWithPromptNone &&
			(! (authzRequest instanceof AuthenticationRequest) ||
			((AuthenticationRequest)authzRequest).getIDTokenHint() == null)) {

			throw new GeneralException("ID token hint required with prompt none",
				OAuth2Error.INVALID_REQUEST.appendDescription(": id_token_hint required with prompt none"),
				authzRequest.getClientID(), authzRequest.getRedirectionURI(),
				authzRequest.impliedResponseMode(), authzRequest.getState()
			);
		}

		// A non-null authentication request means interaction is needed, which prompt none
		// forbids, hence login_required. The one exception is always-prompt-for-auth in
		// interaction-errors mode.
		if (subjectAuthRequest != null) {
			if (alwaysPromptForAuth && AlwaysPromptMode.PROMPT_NONE_WITH_INTERACTION_ERRORS.equals(alwaysPromptMode)) {
				// Let processing continue when always prompting for
				// authentication in prompt none with interaction
				// errors mode
				return;
			}
			throw new GeneralException("Subject not logged in",
				OIDCError.LOGIN_REQUIRED,
				authzRequest.getClientID(), authzRequest.getRedirectionURI(),
				authzRequest.impliedResponseMode(), authzRequest.getState()
			);
		}
	}


	/**
	 * Decides if the consent prompt should be bypassed and the
	 * authorisation request granted.
	 *
	 * @param prompt         The OpenID Connect {@code prompt}
	 *                       parameter, {@code null} if not
	 *                       specified.
	 * @param scopeRequest   The resolved scope request. Must not be
	 *                       {@code null}.
	 * @param claimsRequest  The resolved claims request. Must not be
	 *                       {@code null}.
	 *
	 * @return {@code true} to bypass the consent prompt and grant
	 *         the authorisation request, else {@code false}.
	 */
	public boolean bypassConsentPrompt(final Prompt prompt, final ResolvedScopeRequest scopeRequest, final ResolvedClaimsRequest claimsRequest) {

		// Checks run in order: configuration, then an explicit prompt=consent, then the scope
		// contents. Any of them forces the prompt.
		if (alwaysPromptForConsent) {
			return false;
		}

		if (prompt != null && prompt.contains(Prompt.Type.CONSENT)) {
			return false;
		}

		// An empty request for a client with nothing previously consented is never granted
		// silently. Otherwise the bypass needs both no newly requested scope values and no newly
		// requested claims.
		if (scopeRequest.noNewlyRequestedScopeValues() && scopeRequest.getConsentedScope().isEmpty()) {

			// No scope requested and no scope consented for the RP,
			// force the consent prompt
			return false;
		}

		// All new scope consented
		return scopeRequest.noNewlyRequestedScopeValues() && claimsRequest.noNewlyRequestedClaims();
	}
}
