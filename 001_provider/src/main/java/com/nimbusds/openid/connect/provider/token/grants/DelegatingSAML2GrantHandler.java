package com.nimbusds.openid.connect.provider.token.grants;

import com.nimbusds.authzstore.AuthorizationStore;
import com.nimbusds.common.log.LogSanitizer;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.SAML2BearerGrant;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.TokenResponse;
import com.nimbusds.oauth2.sdk.assertions.saml2.BadSAML2AssertionException;
import com.nimbusds.oauth2.sdk.assertions.saml2.SAML2AssertionDetails;
import com.nimbusds.oauth2.sdk.assertions.saml2.SAML2AssertionValidator;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.authz.resolvers.claims.CustomClaimsMap;
import com.nimbusds.openid.connect.provider.clientauth.ClientDetails;
import com.nimbusds.openid.connect.provider.clientauth.ClientType;
import com.nimbusds.openid.connect.provider.common.request.context.RequestContext;
import com.nimbusds.openid.connect.provider.endpoints.TokenEndpointResolver;
import com.nimbusds.openid.connect.provider.idtoken.IDTokenFactory;
import com.nimbusds.openid.connect.provider.reg.ReadOnlyClientRegistry;
import com.nimbusds.openid.connect.provider.spi.grants.GrantHandlerContext;
import com.nimbusds.openid.connect.provider.spi.grants.SelfIssuedAssertionAuthorization;
import com.nimbusds.openid.connect.provider.spi.grants.SelfIssuedSAML2GrantHandler;
import com.nimbusds.openid.connect.provider.spi.grants.ThirdPartyAssertionAuthorization;
import com.nimbusds.openid.connect.provider.spi.grants.ThirdPartySAML2GrantHandler;
import com.nimbusds.openid.connect.provider.spi.grants.TokenRequestParameters;
import com.nimbusds.openid.connect.provider.token.ExtractedTokenRequestParameters;
import com.nimbusds.openid.connect.provider.token.grants.validators.ExpectedAssertionAudience;
import com.nimbusds.openid.connect.provider.token.grants.validators.SAML2AssertionGrantValidator;
import com.nimbusds.openid.connect.sdk.OIDCScopeValue;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.tenants.manager.TenantContext;

import java.util.Set;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.opensaml.saml.saml2.core.Assertion;

/**
 * Delegating SAML 2.0 bearer assertion grant handler.
 *
 * <p>See the {@link #process process} method.
 *
 * <p>Related specifications:
 *
 * <ul>
 *     <li>RFC 7521, section 4.1: Assertion Format for OAuth 2.0 Client
 *         Authentication and Authorization Grants.
 *     <li>RFC 7522: Security Assertion Markup Language (SAML) 2.0 Profile for
 *         OAuth 2.0 Client Authentication and Authorization Grants.
 * </ul>
 */
@ThreadSafe
public class DelegatingSAML2GrantHandler extends DelegatingAssertionGrantHandler<SAML2BearerGrant> {


	/**
	 * The SPI handler for self-issued SAML 2.0 bearer grants, {@code null}
	 * if not available.
	 */
	private final @Nullable SelfIssuedSAML2GrantHandler selfIssuedSAML2Handler;


	/**
	 * The SPI handler for third-party issued SAML 2.0 bearer grants,
	 * {@code null} if not available.
	 */
	private final @Nullable ThirdPartySAML2GrantHandler thirdPartySAML2Handler;


	/**
	 * Creates a new delegating SAML 2.0 bearer assertion grant handler.
	 *
	 * @param tokenEndpointResolver The token endpoint resolver to use.
	 * @param clientReg             The client registry. Must not be
	 *                              {@code null}.
	 * @param authzStore            The authorisation store. Must not be
	 *                              {@code null}.
	 * @param idTokenFactory        The ID token factory. Must not be
	 *                              {@code null}.
	 * @param selfIssuedSAML2Handler The SPI handler for self-issued SAML
	 *                              2.0 bearer grants, {@code null} if not
	 *                              available.
	 * @param thirdPartySAML2Handler The SPI handler for third-party issued
	 *                               SAML 2.0 bearer grants, {@code null} if
	 *                               not available.
	 */
	public DelegatingSAML2GrantHandler(final TokenEndpointResolver tokenEndpointResolver,
					   final ReadOnlyClientRegistry clientReg,
					   final AuthorizationStore authzStore,
					   final IDTokenFactory idTokenFactory,
					   final @Nullable SelfIssuedSAML2GrantHandler selfIssuedSAML2Handler,
					   final @Nullable ThirdPartySAML2GrantHandler thirdPartySAML2Handler) {

		// Both handlers go to the superclass, which decides availability, and are also kept here
		// so the SAML-specific paths can call them directly.
		super(tokenEndpointResolver, clientReg, authzStore, idTokenFactory, selfIssuedSAML2Handler, thirdPartySAML2Handler);
		this.selfIssuedSAML2Handler = selfIssuedSAML2Handler;
		this.thirdPartySAML2Handler = thirdPartySAML2Handler;
	}


	/**
	 * Gets the SPI handler for self-issued SAML 2.0 bearer grants.
	 *
	 * @return The SPI handler, {@code null} if not available.
	 */
	@Nullable SelfIssuedSAML2GrantHandler getSelfIssuedSAML2Handler() {

		return selfIssuedSAML2Handler;
	}


	/**
	 * Gets the SPI handler for third-party issued SAML 2.0 bearer grants.
	 *
	 * @return The SPI handler, {@code null} if not available.
	 */
	@Nullable ThirdPartySAML2GrantHandler getThirdPartySAML2Handler() {

		return thirdPartySAML2Handler;
	}


	/**
	 * Processes a SAML 2.0 bearer assertion grant.
	 *
	 * @param grant              The grant to process. Must not be
	 *                           {@code null}.
	 * @param tokenRequestParams The extracted token request parameters.
	 *                           Must not be {@code null}.
	 * @param clientDetails      The client details. Must be authenticated.
	 *                           Must not be {@code null}.
	 * @param requestCtx         The request context. Must not be
	 *                           {@code null}.
	 *
	 * @return The access token response on success, or a specific
	 * 	   error response on failure.
	 */
	@Override
	public TokenResponse process(final SAML2BearerGrant grant,
				     final ExtractedTokenRequestParameters tokenRequestParams,
				     final ClientDetails clientDetails,
				     final RequestContext requestCtx) {

		if (! isAvailable()) {
			return createTokenErrorResponseForUnavailable(GrantType.SAML2_BEARER);
		}

		// The audience is built once and reused by the initial check in preProcess and by the
		// self-issued signature check, so both accept the same issuer and token endpoint URI.
		final ExpectedAssertionAudience expAud = new ExpectedAssertionAudience(
				requestCtx.getIssuer(),
				getTokenEndpointResolver().resolveTokenEndpointURI(requestCtx.getIssuer()));

		final Assertion assertion;
		try {
			// Parsing and the initial checks come before client matching, because the assertion
			// issuer is needed to decide which handler applies.
			assertion = preProcess(grant.getSAML2Assertion(), expAud);

		} catch (final GeneralException e) {
			return toTokenResponse(e);
		}

		// Figure out assertion type

		final OIDCClientInformation clientInfo;
		final boolean trySelfIssuedHandler;
		switch (clientDetails.getType()) {
			case CONFIDENTIAL:
			case PUBLIC:
				// If the requesting client ID matches the SAML
				// assertion issuer, the request is for self-issued
				// SAML 2.0 assertion grant and the client secret
				// will be used to verify the assertion signature
				clientInfo = clientDetails.getInfo();
				// An authenticated client counts as self-issued only if its ID equals the
				// assertion issuer. Otherwise the assertion goes to the third-party handler, with
				// this client as the requester.
				trySelfIssuedHandler = clientInfo.getID().equals(new ClientID(assertion.getIssuer().getValue()));
				break;
			case UNIDENTIFIED:
				// If the client can be found it's a self-issued
				// assertion and its metadata will be taken into
				// account when verifying the assertion signature
				clientInfo = getClientRegistry().getClient(new ClientID(assertion.getIssuer().getValue()), requestCtx);
				// For an unauthenticated request, the assertion issuer is looked up as a client
				// ID. If no client is found, clientInfo stays null and the third-party path gets a
				// null client ID and null metadata.
				trySelfIssuedHandler = clientInfo != null;
				break;
			default:
				// Should never happen
				throw new ProviderException();
		}

		try {
			// Once the assertion is treated as self-issued, it never falls back to the third-party
			// handler. A failure there ends the request with an error response.
			if (trySelfIssuedHandler) {

				final SelfIssuedAssertionAuthorization authz =
						processSelfIssued(assertion, tokenRequestParams, expAud, clientInfo, requestCtx);

				return processSPIResponse(clientInfo, authz, requestCtx);
			}

			// Try third-party assertion handler
			if (! isAvailable(thirdPartySAML2Handler))
				throw new GeneralException(OAuth2Error.INVALID_GRANT.setDescription("Third-party issued SAML 2.0 bearer grants not accepted"));

			// Any type other than CONFIDENTIAL, including UNIDENTIFIED, is reported to the
			// third-party handler as not confidential.
			final boolean isConfidential = ClientType.CONFIDENTIAL.equals(clientDetails.getType());

			// The handler is non-null here, since the availability check above throws when it is
			// missing.
			final ThirdPartyAssertionAuthorization authz = thirdPartySAML2Handler.processThirdPartyGrant(
				assertion,
				tokenRequestParams,
				clientInfo != null ? clientInfo.getID() : null,
				isConfidential,
				clientInfo != null ? clientInfo.getOIDCMetadata() : null,
				new GrantHandlerContext() {
					@Override
					public Set<String> resolveClaimNames(final @Nullable Scope scope) {
						// Claim names are resolved against the custom claims map of the current
						// request's tenant, so the mapping can differ per issuer.
						return OIDCScopeValue.resolveClaimNames(scope, CustomClaimsMap.from(requestCtx).map());
					}
					@Override
					public Issuer getIssuer() {
						return requestCtx.getIssuer();
					}
				}
			);

			return processSPIResponse(authz, requestCtx);

		} catch (GeneralException e) {
			return toTokenResponse(e);
		}
	}


	/**
	 * Pre-processes a SAML 2.0 assertion grant.
	 *
	 * @param rawSAML2Assertion The raw SAML 2.0 assertion. Must not be
	 *                          {@code null}.
	 * @param expAud            The expected assertion audience. Must not
	 *                          be {@code null}.
	 *
	 * @return The parsed SAML 2.0 assertion.
	 *
	 * @throws GeneralException On a invalid grant rejection.
	 */
	private Assertion preProcess(final Base64URL rawSAML2Assertion,
				     final ExpectedAssertionAudience expAud)
		throws GeneralException {

		// When neither handler is available, the grant fails with unsupported_grant_type before
		// the assertion is decoded or parsed.
		if (! isAvailable(selfIssuedSAML2Handler) && ! isAvailable(thirdPartySAML2Handler)) {
			// Fail early
			throw new GeneralException(OAuth2Error.UNSUPPORTED_GRANT_TYPE);
		}

		final String xmlString = rawSAML2Assertion.decodeToString();

		try {
			final Assertion assertion = SAML2AssertionValidator.parse(xmlString);

			// This runs only the checks that need no key. The signature is checked later, and only
			// on the self-issued path.
			new SAML2AssertionGrantValidator().initialVerify(SAML2AssertionDetails.parse(assertion), expAud);

			return assertion;

		} catch (ParseException | BadSAML2AssertionException e) {
			// Parse and validation failures both become invalid_grant, and the underlying message
			// is copied into the error description.
			throw new GeneralException(OAuth2Error.INVALID_GRANT.setDescription("Invalid SAML 2.0 assertion: " + e.getMessage()));
		}
	}


	/**
	 * Checks the signature or HMAC of a self-issued assertion against the registered client, then
	 * hands the grant to the self-issued SPI handler. Throws invalid_grant if that handler is
	 * missing or the signature check fails.
	 */
	private SelfIssuedAssertionAuthorization processSelfIssued(final Assertion assertion,
								   final TokenRequestParameters tokenRequestParams,
								   final ExpectedAssertionAudience expAud,
								   final OIDCClientInformation clientInfo,
								   final TenantContext tenantCtx)
		throws GeneralException {

		if (! isAvailable(selfIssuedSAML2Handler)) {
			// This can be reached when only the third-party handler is configured, because
			// preProcess passes as long as one handler exists.
			throw new GeneralException(OAuth2Error.INVALID_GRANT.setDescription("Self-issued SAML 2.0 bearer assertion grants not accepted"));
		}

		try {
			new SAML2AssertionGrantValidator().validateSelfIssued(assertion, expAud, clientInfo);
		} catch (BadSAML2AssertionException e) {
			// The full reason is logged with the client ID sanitised. The client only receives a
			// generic description.
			ProviderLoggers.TOKEN.info("[OP6215] Invalid SAML 2.0 assertion grant signature for client {}: {}", LogSanitizer.sanitize(clientInfo.getID()), e.getMessage());
			throw new GeneralException(OAuth2Error.INVALID_GRANT.setDescription("Bad SAML 2.0 assertion signature / HMAC"));
		}

		return selfIssuedSAML2Handler.processSelfIssuedGrant(
			assertion,
			tokenRequestParams,
			clientInfo.getID(),
			clientInfo.getOIDCMetadata(),
			new GrantHandlerContext() {
				@Override
				public Set<String> resolveClaimNames(final @Nullable Scope scope) {
					return OIDCScopeValue.resolveClaimNames(scope, CustomClaimsMap.from(tenantCtx).map());
				}
				@Override
				public Issuer getIssuer() {
					return tenantCtx.getIssuer();
				}
			});
	}
}
