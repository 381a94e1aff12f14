/*
 * Handles JWT bearer grants at the token endpoint by first checking the assertion's claims, then
 * working out which client it belongs to, then routing it to one of two handlers. A self-issued
 * assertion, whose issuer is the client itself, has its signature checked against that client and
 * is passed to the self-issued handler. Any other assertion goes to the third-party handler. Both
 * handlers' results are turned into token responses by the inherited processSPIResponse overloads,
 * and every GeneralException along the way becomes a token error response. The two handler fields
 * are final and set once in the constructor.
 */
package com.nimbusds.openid.connect.provider.token.grants;

import com.nimbusds.authzstore.AuthorizationStore;
import com.nimbusds.common.log.LogSanitizer;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.proc.BadJOSEException;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.jwt.proc.BadJWTException;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.oauth2.sdk.JWTBearerGrant;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.TokenResponse;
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
import com.nimbusds.openid.connect.provider.spi.grants.SelfIssuedJWTGrantHandler;
import com.nimbusds.openid.connect.provider.spi.grants.ThirdPartyAssertionAuthorization;
import com.nimbusds.openid.connect.provider.spi.grants.ThirdPartyJWTGrantHandler;
import com.nimbusds.openid.connect.provider.spi.grants.TokenRequestParameters;
import com.nimbusds.openid.connect.provider.token.ExtractedTokenRequestParameters;
import com.nimbusds.openid.connect.provider.token.grants.validators.ExpectedAssertionAudience;
import com.nimbusds.openid.connect.provider.token.grants.validators.JWTGrantValidator;
import com.nimbusds.openid.connect.sdk.OIDCScopeValue;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.tenants.manager.TenantContext;

import java.text.ParseException;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Delegating token endpoint JWT bearer grant handler.
 */
@ThreadSafe
public class DelegatingJWTGrantHandler extends DelegatingAssertionGrantHandler<JWTBearerGrant> {
	
	
	/**
	 * The self-issued JWT grant handler SPI handler, {@code null} if
	 * none.
	 */
	private final @Nullable SelfIssuedJWTGrantHandler selfIssuedJWTHandler;
	
	
	/**
	 * The third-party issued JWT grant handler SPI handler,
	 * {@code null} if none.
	 */
	private final @Nullable ThirdPartyJWTGrantHandler thirdPartyJWTHandler;
	
	
	/**
	 * Creates a new JWT bearer grant handler.
	 *
	 * @param tokenEndpointResolver    The token endpoint resolver. Must
	 *                                 not be {@code null}.
	 * @param clientReg                The OpenID Connect client
	 *                                 registry. Must not be
	 *                                 {@code null}.
	 * @param authzStore               The authorisation store. Must not
	 *                                 be {@code null}.
	 * @param idTokenFactory           The ID Token factory. Must not
	 *                                 be {@code null}.
	 * @param selfIssuedJWTHandler     The self-issued JWT grant handler
	 *                                 service provider interface
	 *                                 implementation, {@code null} if
	 *                                 none.
	 * @param thirdPartyJWTHandler     The third-party issued JWT grant
	 *                                 handler service provider
	 *                                 interface implementation,
	 *                                 {@code null} if none.
	 */
	public DelegatingJWTGrantHandler(final TokenEndpointResolver tokenEndpointResolver,
					 final ReadOnlyClientRegistry clientReg,
					 final AuthorizationStore authzStore,
					 final IDTokenFactory idTokenFactory,
					 final @Nullable SelfIssuedJWTGrantHandler selfIssuedJWTHandler,
					 final @Nullable ThirdPartyJWTGrantHandler thirdPartyJWTHandler) {
		
		// Passing both handlers to the superclass adds the non-null ones to the base handler set,
		// so the inherited isAvailable() and the startup log cover them.
		super(tokenEndpointResolver, clientReg, authzStore, idTokenFactory,
			selfIssuedJWTHandler, thirdPartyJWTHandler);
		
		this.selfIssuedJWTHandler = selfIssuedJWTHandler;
		this.thirdPartyJWTHandler = thirdPartyJWTHandler;
	}
	
	
	@Nullable
	SelfIssuedJWTGrantHandler getSelfIssuedJWTHandler() {
		
		return selfIssuedJWTHandler;
	}
	
	
	@Nullable
	ThirdPartyJWTGrantHandler getThirdPartyJWTHandler() {
		
		return thirdPartyJWTHandler;
	}
	
	
	@Override
	public TokenResponse process(final JWTBearerGrant grant,
				     final ExtractedTokenRequestParameters tokenRequestParams,
				     final ClientDetails clientDetails,
				     final RequestContext requestCtx) {
		
		// If neither handler is enabled, the request gets unsupported_grant_type naming the grant
		// type before the assertion is parsed.
		if (! isAvailable()) {
			return createTokenErrorResponseForUnavailable(GrantType.JWT_BEARER);
		}

		// The same expected audience, built from the issuer and its resolved token endpoint URI,
		// is used by the claims check in preProcess and by the self-issued signature validation.
		final ExpectedAssertionAudience expAud = new ExpectedAssertionAudience(
			requestCtx.getIssuer(),
			getTokenEndpointResolver().resolveTokenEndpointURI(requestCtx.getIssuer()));
		
		// Pre-process, i.e. common for self-issued / third-party
		Pair<SignedJWT, JWTClaimsSet> preProcessedJWT;
		// A rejected assertion returns here as an error response, before any client lookup or
		// handler call.
		try {
			preProcessedJWT = preProcess(grant, expAud);
		} catch (GeneralException e) {
			return toTokenResponse(e);
		}
		
		OIDCClientInformation clientInfo;
		
		boolean trySelfIssuedHandler;
		switch (clientDetails.getType()) {
			case CONFIDENTIAL:
			case PUBLIC:
				// This client
				clientInfo = clientDetails.getInfo();
				trySelfIssuedHandler = clientInfo.getID().equals(new ClientID(preProcessedJWT.getValue().getIssuer()));
				break;
			// For an unauthenticated request the assertion's iss is looked up as a client ID; a
			// registered client selects the self-issued route. Otherwise clientInfo stays null and
			// the third-party handler receives a null client ID and null metadata.
			case UNIDENTIFIED:
				clientInfo = getClientRegistry().getClient(new ClientID(preProcessedJWT.getValue().getIssuer()), requestCtx);
				trySelfIssuedHandler = clientInfo != null;
				// The client so identified must be registered for the grant type, as an
				// authenticated one must
				if (clientInfo != null && (clientInfo.getMetadata().getGrantTypes() == null || ! clientInfo.getMetadata().getGrantTypes().contains(GrantType.JWT_BEARER))) {
					// A registered client whose metadata has no grant types list counts as not
					// registered for jwt-bearer.
					return toTokenResponse(new GeneralException(OAuth2Error.UNAUTHORIZED_CLIENT.setDescription("The client is not registered to use grant type " + GrantType.JWT_BEARER)));
				}
				break;
			default:
				// Any other client type ends the request with a ProviderException rather than a
				// token error response.
				throw new ProviderException();
		}
		
		try {
			// Self-issued JWT
			if (trySelfIssuedHandler) {
				// The signature check and the handler call both throw GeneralException, which the
				// catch at the end turns into an error response.
				SelfIssuedAssertionAuthorization authz = processSelfIssued(
					preProcessedJWT,
					tokenRequestParams,
					expAud,
					clientInfo,
					requestCtx);
				
				return processSPIResponse(clientInfo, authz, requestCtx);
			}
			
			// Third-party JWT
			if (! isAvailable(thirdPartyJWTHandler)) {
				// preProcess has already ensured that at least one handler is enabled, so this
				// case means only self-issued assertions are accepted; it is reported as
				// invalid_grant, not as an unsupported grant type.
				throw new GeneralException(OAuth2Error.INVALID_GRANT.setDescription("Third-party issued JWT bearer grants not accepted"));
			}
			
			// PUBLIC and UNIDENTIFIED clients are both reported to the handler as not
			// confidential.
			boolean isConfidential = ClientType.CONFIDENTIAL.equals(clientDetails.getType());

			// On this path the original JOSE assertion is passed rather than the parsed claims,
			// and no signature check is made in this class.
			ThirdPartyAssertionAuthorization authz = thirdPartyJWTHandler.processThirdPartyGrant(
				grant.getJOSEAssertion(),
				tokenRequestParams,
				clientInfo != null ? clientInfo.getID() : null,
				isConfidential,
				clientInfo != null ? clientInfo.getOIDCMetadata() : null,
				new GrantHandlerContext() {
					// Claim names for a scope are resolved from the standard scope values plus the
					// custom claims map taken from the request context.
					public Set<String> resolveClaimNames(final @Nullable Scope scope) {
						return OIDCScopeValue.resolveClaimNames(scope, CustomClaimsMap.from(requestCtx).map());
					}

					public Issuer getIssuer() {
						return requestCtx.getIssuer();
					}
				}
			);
			
			// The third-party result uses the overload without client information, because
			// clientInfo may be null here.
			return processSPIResponse(authz, requestCtx);
			
		} catch (GeneralException e) {
			return toTokenResponse(e);
		}
	}
	
	
	/**
	 * Runs the checks common to both routes in a fixed order: handler availability, rejection of
	 * encrypted assertions, claims parsing, and claims validation. The result pairs the signed
	 * JWT, needed later for the signature check, with its parsed claims.
	 */
	private Pair<SignedJWT, JWTClaimsSet> preProcess(final JWTBearerGrant jwtGrant, final ExpectedAssertionAudience expAud)
		throws GeneralException {
		
		if (! isAvailable(selfIssuedJWTHandler) && ! isAvailable(thirdPartyJWTHandler)) {
			// unsupported_grant_type is thrown when neither handler is enabled.
			throw new GeneralException(OAuth2Error.UNSUPPORTED_GRANT_TYPE);
		}
		
		if (jwtGrant.getJWTAssertion() instanceof JWEObject) {
			// Encrypted assertions are rejected before the cast below, since no decryption is done
			// here.
			throw new GeneralException(OAuth2Error.INVALID_GRANT.setDescription("Encrypted JWT bearer assertion grants not supported"));
		}
		
		final SignedJWT jwt = (SignedJWT) jwtGrant.getJWTAssertion();
		
		JWTClaimsSet jwtClaimsSet;
		try {
			jwtClaimsSet = jwt.getJWTClaimsSet();
		} catch (ParseException e) {
			// The parser message goes into the invalid_grant description.
			throw new GeneralException(OAuth2Error.INVALID_GRANT.setDescription("Invalid JWT claims set: " + e.getMessage()));
		}
		
		try {
			// The claims are validated against the expected audience. Any BadJWTException becomes
			// invalid_grant with its message appended.
			new JWTGrantValidator().verify(jwtClaimsSet, expAud);
		} catch (BadJWTException e) {
			throw new GeneralException(OAuth2Error.INVALID_GRANT.setDescription("Invalid JWT bearer assertion: " + e.getMessage()));
		}
		
		return new ImmutablePair<>(jwt, jwtClaimsSet);
	}
	
	
	/**
	 * Checks that the self-issued handler is enabled and validates the JWS against the client's
	 * registration, then hands the already parsed claims to the handler. The tenant context is the
	 * request context passed in from process.
	 */
	private SelfIssuedAssertionAuthorization processSelfIssued(final Pair<SignedJWT, JWTClaimsSet> preprocessedJWT,
								   final TokenRequestParameters tokenRequestParams,
								   final ExpectedAssertionAudience expAud,
								   final OIDCClientInformation clientInfo,
								   final TenantContext tenantCtx)
		throws GeneralException {
		
		if (! isAvailable(selfIssuedJWTHandler)){
			throw new GeneralException(OAuth2Error.INVALID_GRANT.setDescription("Self-issued JWT bearer assertion grants not accepted"));
		}
		
		try {
			new JWTGrantValidator().validateSelfIssued(
				preprocessedJWT.getKey(),
				expAud,
				clientInfo);
			
		} catch (BadJOSEException e) {
			// The full validation message goes only to the log, with the client ID sanitised,
			// while the client sees a generic description.
			ProviderLoggers.TOKEN.info("[OP6214] Invalid JWT grant signature for client {}: {}", LogSanitizer.sanitize(clientInfo.getID()), e.getMessage());
			throw new GeneralException(OAuth2Error.INVALID_GRANT.setDescription("Bad JWT signature / HMAC"));
		}
		
		// Records that a successful validation leaves the JWS in the VERIFIED state; this is
		// checked only when assertions are enabled.
		assert preprocessedJWT.getKey().getState().equals(JWSObject.State.VERIFIED);
		
		// getRight() yields the claims parsed in preProcess, so the JWT is not parsed a second
		// time.
		return selfIssuedJWTHandler.processSelfIssuedGrant(preprocessedJWT.getRight(), tokenRequestParams, clientInfo.getID(), clientInfo.getOIDCMetadata(), new GrantHandlerContext() {
			public Set<String> resolveClaimNames(final @Nullable Scope scope) {
				return OIDCScopeValue.resolveClaimNames(scope, CustomClaimsMap.from(tenantCtx).map());
			}

			public Issuer getIssuer() {
				return tenantCtx.getIssuer();
			}
		});
	}
}
