/*
 * Handles HTTP token revocation requests. Each request is taken through four stages in order:
 * resolve the tenant, parse the revocation request, authenticate or identify the client, then
 * revoke. Revocation either revokes a matching authorisation in the authorisation store or ends a
 * native subject session keyed by a device secret. Each early exit marks a revocation meter and
 * maps the failure to an HTTP error response. A request that passes every stage gets 200 OK even
 * when no matching object is found; that case is only metered and logged.
 */
package com.nimbusds.openid.connect.provider.token;

import com.nimbusds.authzstore.AuthorizationStore;
import com.nimbusds.authzstore.OptionalAuthorizationRecord;
import com.nimbusds.common.id.SID;
import com.nimbusds.common.log.LogSanitizer;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.TokenErrorResponse;
import com.nimbusds.oauth2.sdk.TokenRevocationRequest;
import com.nimbusds.oauth2.sdk.auth.ClientAuthentication;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.oauth2.sdk.token.RefreshToken;
import com.nimbusds.oauth2.sdk.token.Token;
import com.nimbusds.oauth2.sdk.token.TypelessAccessToken;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.clientauth.ClientAuthenticator;
import com.nimbusds.openid.connect.provider.clientauth.GenericEndpointResolver;
import com.nimbusds.openid.connect.provider.clientauth.RandomClientAuthenticationID;
import com.nimbusds.openid.connect.provider.clientauth.SanitizedInvalidClientException;
import com.nimbusds.openid.connect.provider.common.request.context.RequestContext;
import com.nimbusds.openid.connect.provider.endpoints.EndpointResolver;
import com.nimbusds.openid.connect.provider.reg.ExtendedReadOnlyClientRegistry;
import com.nimbusds.openid.connect.provider.spi.claims.AdvancedClaimsSource;
import com.nimbusds.openid.connect.provider.spi.clientauth.ClientAuthenticationID;
import com.nimbusds.openid.connect.provider.tls.TLSConfiguration;
import com.nimbusds.openid.connect.sdk.nativesso.DeviceSecretToken;
import com.nimbusds.sessionstore.SessionContext;
import com.nimbusds.sessionstore.SubjectSession;
import com.nimbusds.sessionstore.SubjectSessionStore;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.TenantResolver;
import com.nimbusds.tenants.manager.TenantUnavailableException;
import com.nimbusds.tenants.manager.utils.LogUtils;

import java.net.URI;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;

/**
 * Token revocation handler.
 */
@ThreadSafe
public class TokenRevocationHandler extends AbstractTokenHandler {
	
	
	/**
	 * Creates a specific endpoint resolver that supplements a generic one.
	 *
	 * @param endpointResolver The generic endpoint resolver.
	 * @return The specific endpoint resolver.
	 */
	public static GenericEndpointResolver createSpecificEndpointResolver(final EndpointResolver endpointResolver) {
		// The resolver uses the revocation endpoint as its own URI and adds the token endpoint URI
		// as the single extra audience for JWT-based client authentication.
		return new GenericEndpointResolver() {
			@Override
			public URI resolveEndpointURI(Issuer issuer) {
				return endpointResolver.resolveRevocationEndpointURI(issuer);
			}
			@Override
			public Set<URI> resolveExtraAudienceURIsForJWTAuth(Issuer issuer) {
				return Collections.singleton(endpointResolver.resolveTokenEndpointURI(issuer));
			}
		};
	}
		
	/**
	 * The associated subject session store, used to end native sessions
	 * by device secret.
	 */
	private final SubjectSessionStore sessionStore;
	
	
	/**
	 * The token revocation meters.
	 */
	private final TokenRevocationMeters meters = new TokenRevocationMeters();
	
	
	/**
	 * Creates a new token revocation handler.
	 *
	 * @param tenantResolver      The (identity) tenant resolver (mandatory).
	 * @param clientAuthenticator The client authenticator and issuers
	 *                            resolver for the active identity tenant,
	 *                            mandatory.
	 * @param tlsConfig           The TLS configuration (mandatory).
	 * @param clientReg           The OAuth 2.0 client registry (mandatory).
	 * @param claimsSource        The UserInfo/claims source (mandatory).
	 * @param authzStore          The authorisation store (mandatory).
	 * @param sessionStore        The associated subject session store
	 *                            (mandatory).
	 */
	public TokenRevocationHandler(final TenantResolver tenantResolver,
				      final ClientAuthenticator clientAuthenticator,
				      final TLSConfiguration tlsConfig,
				      final ExtendedReadOnlyClientRegistry clientReg,
				      final AdvancedClaimsSource claimsSource,
				      final AuthorizationStore authzStore,
				      final SubjectSessionStore sessionStore) {
		super(tenantResolver, clientAuthenticator, true, false, tlsConfig, clientReg, claimsSource, authzStore);
		// Fails fast with a NullPointerException at construction rather than on the first device
		// secret revocation.
		this.sessionStore = Objects.requireNonNull(sessionStore);
	}

	
	@Override
	public HTTPResponse process(final HTTPRequest httpRequest) {
		
		RequestContext requestCtx;
		
		try {
			// The tenant is resolved before parsing, so a request for an unavailable tenant is
			// rejected with the response built by the exception itself.
			requestCtx = getRequestContextResolver().resolve(httpRequest);
		} catch (TenantUnavailableException e) {
			ProviderLoggers.TOKEN_REVOCATION.error("[OP6417] Invalid token revocation request: {}", e.getMessage());
			meters.invalidRequests.mark();
			return e.toHTTPResponse();
		}
		
		// Parse token revocation request
		final TokenRevocationRequest revocationRequest;
		try {
			// A parse failure returns 400 with invalid_request, and the parser message is appended
			// to the error description.
			revocationRequest = TokenRevocationRequest.parse(httpRequest);
			
		} catch (ParseException e) {
			meters.invalidRequests.mark();
			ProviderLoggers.TOKEN_REVOCATION.info("[OP6410]{} Invalid token revocation request: {}",
				() -> LogUtils.log(requestCtx), e::getMessage);
			HTTPResponse httpResponse = new HTTPResponse(HTTPResponse.SC_BAD_REQUEST);
			httpResponse.setContent(OAuth2Error.INVALID_REQUEST.appendDescription(": " + e.getMessage()).toJSONObject().toJSONString());
			return httpResponse;
		}
		
		// A random ID is generated for each request. It is passed to the client resolver and
		// written to the error log, so one authentication attempt can be correlated across log
		// lines.
		final ClientAuthenticationID clientAuthID = new RandomClientAuthenticationID();
		
		// Authenticate client
		try {
			// The client must be resolved successfully before any revocation happens. A
			// SanitizedInvalidClientException becomes a token error response built from its error
			// object; any other exception becomes a bare 500.
			getClientResolver().resolve(new TokenRevocationClientIDResolver(revocationRequest), revocationRequest.getClientAuthentication(), clientAuthID, requestCtx, ProviderLoggers.TOKEN_REVOCATION);
		} catch (SanitizedInvalidClientException e) {
			meters.invalidClientErrors.mark();
			return new TokenErrorResponse(e.getErrorObject()).toHTTPResponse();
		} catch (Exception e) {
			meters.serverErrors.mark();
			// Authentication may be absent when only a client_id parameter identifies the client,
			// so empty strings are logged in its place.
			ClientAuthentication auth = revocationRequest.getClientAuthentication();
			ProviderLoggers.TOKEN_REVOCATION.error("[OP6411]{} Client authentication error: {}: client_id={} method={} client_auth_id={}", LogUtils.log(requestCtx),
				e.getMessage(),
				auth != null ? auth.getClientID() : "",
				auth != null ? auth.getMethod() : "",
				clientAuthID, e);
			return new HTTPResponse(HTTPResponse.SC_SERVER_ERROR);
		}
		
		// Only exceptions thrown by the stores lead to 500. A token with no match does not throw,
		// so it falls through to 200.
		try {
			// Process revocation
			process(revocationRequest, requestCtx);
			
		} catch (Exception e) {
			meters.serverErrors.mark();
			ProviderLoggers.TOKEN_REVOCATION.error("[OP6414]{} Token revocation error: {}", LogUtils.log(requestCtx), e.getMessage(), e);
			return new HTTPResponse(HTTPResponse.SC_SERVER_ERROR);
		}
		
		return new HTTPResponse(HTTPResponse.SC_OK);
	}
	
	
	/**
	 * Revokes the authorisation or native session matching the token of
	 * the specified revocation request.
	 *
	 * @param revocationRequest The token revocation request.
	 * @param tenantCtx         The tenant context.
	 */
	public void process(final TokenRevocationRequest revocationRequest, final TenantContext tenantCtx) {
		
		// Determine the client ID
		final ClientID clientID;
		// The client ID inferred from client authentication takes precedence over a client_id
		// request parameter.
		if (revocationRequest.getClientAuthentication() != null) {
			// client_id inferred from authentication
			clientID = revocationRequest.getClientAuthentication().getClientID();
		} else {
			clientID = revocationRequest.getClientID();
		}
		
		// Extract the token
		final Token token = revocationRequest.getToken();
		
		OptionalAuthorizationRecord optAuthzRecord = null;
		SubjectSession nativeSession = null;
		
		String tokenType;
		
		// Try to find the matching record
		if (token instanceof AccessToken) {
			// Revocation is scoped to this client ID; a null result is treated as "no matching
			// authorisation".
			optAuthzRecord = getAuthorizationStore().revoke(clientID, (AccessToken) token, tenantCtx);
			tokenType = "access";
		} else if (token instanceof RefreshToken) {
			optAuthzRecord = getAuthorizationStore().revoke(clientID, (RefreshToken) token, tenantCtx);
			tokenType = "refresh";
		} else if (token instanceof DeviceSecretToken) {
			// The device secret value is used directly as the session ID. The NCG session context
			// is tried first, and NIA only if nothing was ended in NCG.
			nativeSession = sessionStore.end(new SID(token.getValue()), SessionContext.NCG, tenantCtx);
			if (nativeSession == null) {
				nativeSession = sessionStore.end(new SID(token.getValue()), SessionContext.NIA, tenantCtx);
			}
			tokenType = "device_secret";
		} else {
			// Unknown token type, try to find match by value
			optAuthzRecord = getAuthorizationStore().revoke(clientID, new RefreshToken(token.getValue()), tenantCtx);
			// A token of unrecognised type is tried as a refresh token, then as an access token,
			// then as a device secret session ID, stopping at the first match. For example, a
			// value matching only an access token ends with tokenType "access". If nothing matches
			// at all, tokenType ends as "device_secret" but is not logged.
			tokenType = "refresh";
			if (optAuthzRecord == null) {
				optAuthzRecord = getAuthorizationStore().revoke(clientID, new TypelessAccessToken(token.getValue()), tenantCtx);
				tokenType = "access";
			}
			if (optAuthzRecord == null) {
				// No matching authorisation, try to find matching session
				nativeSession = sessionStore.end(new SID(token.getValue()), SessionContext.NCG, tenantCtx);
				if (nativeSession == null) {
					nativeSession = sessionStore.end(new SID(token.getValue()), SessionContext.NIA, tenantCtx);
				}
				tokenType = "device_secret";
			}
		}
		
		// Only this sanitized extract of the token, produced with a limit of 30, is used in the
		// log lines below.
		String tokenExtract = LogSanitizer.sanitize(token, 30);
		
		if (optAuthzRecord != null) {
			meters.successfulRequests.mark();
			// A non-null optional with no record inside still counts as a successful revocation;
			// only the token type and extract are logged.
			if (optAuthzRecord.get() == null) {
				ProviderLoggers.TOKEN_REVOCATION.info("[OP6415]{} Revoked authorization by {} token: {}...", LogUtils.log(tenantCtx), tokenType, tokenExtract);
			} else {
				// The client ID comes from the revoked record rather than from the request, and it
				// is sanitized before logging.
				ProviderLoggers.TOKEN_REVOCATION.info("[OP6415]{} Revoked authorization subject={}, client_id={} by {} token: {}...", LogUtils.log(tenantCtx),
					optAuthzRecord.get().getSubject(), LogSanitizer.sanitize(optAuthzRecord.get().getClientID()), tokenType, tokenExtract);
			}
		} else if (nativeSession != null) {
			// The session branch is reached only when no authorisation record was found, because
			// the authorisation branch is checked first.
			meters.successfulRequests.mark();
			ProviderLoggers.TOKEN_REVOCATION.info("[OP6415]{} Revoked subject session by {}: {}...", LogUtils.log(tenantCtx), tokenType, tokenExtract);
		} else {
			// A token with no match is metered as invalid but raises no error, so the caller still
			// answers 200.
			meters.invalidTokens.mark();
			ProviderLoggers.TOKEN_REVOCATION.info("[OP6416]{} No matching object to revoke for token: {}...", LogUtils.log(tenantCtx), tokenExtract);
		}
	}
}
