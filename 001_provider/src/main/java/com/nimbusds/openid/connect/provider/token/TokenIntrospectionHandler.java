/*
 * Serves token introspection requests. It parses the HTTP request and admits the caller in one of
 * two ways: by client authentication, where the registered client must hold the introspection
 * endpoint URI as a scope value, or by a bearer access token whose scope holds that same value.
 * Once the caller is admitted, it asks the authorisation store to inspect the submitted token,
 * revoking it too when requested, and turns the stored claims into an introspection response. The
 * validators return null to admit the caller and an error object to reject it. Outcomes are
 * counted on the shared meters instance.
 */
package com.nimbusds.openid.connect.provider.token;

import com.nimbusds.authzstore.AuthorizationStore;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.TokenIntrospectionErrorResponse;
import com.nimbusds.oauth2.sdk.TokenIntrospectionRequest;
import com.nimbusds.oauth2.sdk.TokenIntrospectionSuccessResponse;
import com.nimbusds.oauth2.sdk.auth.ClientAuthentication;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.oauth2.sdk.token.BearerTokenError;
import com.nimbusds.oauth2.sdk.token.TypelessAccessToken;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.reg.InspectableClientRegistry;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;

import net.jcip.annotations.ThreadSafe;
import net.minidev.json.JSONObject;

/**
 * Token introspection handler.
 */
@ThreadSafe
public class TokenIntrospectionHandler extends AbstractTokenHandler {


	/**
	 * The monitoring meters.
	 */
	private final TokenIntrospectionMeters meters = new TokenIntrospectionMeters();


	/**
	 * The expected scope value for introspection clients.
	 */
	private final Scope.Value expectedScopeValue;


	/**
	 * Creates a new token introspection handler.
	 *
	 * @param opMetadata     The OpenID Provider metadata.
	 * @param clientReg      The registry with registered client
	 *                       information.
	 * @param authzStore     The authorisation store.
	 */
	public TokenIntrospectionHandler(final OIDCProviderMetadata opMetadata,
					 final InspectableClientRegistry clientReg,
					 final AuthorizationStore authzStore) {

		// The metadata must carry an introspection endpoint URI, because its string form becomes
		// the scope value that every caller has to hold.
		super(opMetadata, clientReg, authzStore);

		// The expected scope value is the introspection endpoint URI
		expectedScopeValue = new Scope.Value(opMetadata.getIntrospectionEndpointURI().toString());
	}


	/**
	 * Returns the expected value of the OAuth 2.0 client scope which
	 * must be associated with introspection clients.
	 *
	 * @return The expected scope value, matches the OAuth 2.0 token
	 *         introspection endpoint URI.
	 */
	public Scope.Value getExpectedScopeValue() {

		return expectedScopeValue;
	}


	/**
	 * Returns null only when the client_id is registered, the credentials authenticate and the
	 * registered scope includes the expected value. Otherwise it returns the error to send back.
	 */
	private ErrorObject validateClientAuthentication(final ClientAuthentication clientAuth) {

		OIDCClientInformation clientInfo;

		try {
			// Retrieve client
			clientInfo = getClientRegistry().getClient(clientAuth.getClientID());

			// An unknown client_id counts on the same invalid-client meter as failed
			// authentication.
			if (clientInfo == null) {

				meters.invalidClientErrors.mark();
				ProviderLoggers.TOKEN_INTROSPECTION_LOG.info("[OP6520] Invalid client: client_id={}",
					clientAuth.getClientID());
				return OAuth2Error.INVALID_CLIENT;
			}

			// Authenticate
			try {
				getClientAuthenticator().authenticate(clientInfo, clientAuth);
			} catch (GeneralException e) {

				meters.invalidClientErrors.mark();
				ProviderLoggers.TOKEN_INTROSPECTION_LOG.info("[OP6512] Bad client authentication: client_id={} auth_method={}",
					clientAuth.getClientID(), clientAuth.getMethod());
				// The authenticator's exception carries the specific error object, which is
				// returned as is.
				return e.getErrorObject();
			}

		} catch (Exception e) {

			// Any other exception from the registry lookup or the authenticator becomes
			// server_error rather than a client error.
			meters.serverErrors.mark();
			ProviderLoggers.TOKEN_INTROSPECTION_LOG.error("[OP6511] Client authentication error: {}", e.getMessage(), e);
			return OAuth2Error.SERVER_ERROR;
		}

		// This check runs only after authentication succeeds. A client registered only with values
		// such as "openid" and "email" gets access_denied here.
		if (! clientInfo.getMetadata().hasScopeValue(expectedScopeValue)) {

			meters.insufficientScopeErrors.mark();
			ProviderLoggers.TOKEN_INTROSPECTION_LOG.info("[OP6513] Insufficient scope: client_id={}", clientInfo.getID());
			return OAuth2Error.ACCESS_DENIED.setDescription("Client not registered for " + expectedScopeValue + " scope");
		}

		return null;
	}


	/**
	 * Handles the bearer-token path. The caller's own token is inspected without revocation, and
	 * its "scp" and "cid" claims decide admission.
	 */
	private ErrorObject validateClientAuthorization(final AccessToken accessToken) {

		// Inspect now, check scope
		JWTClaimsSet authzClaims = getAuthorizationStore().inspect(accessToken);

		// Null from the store means the token is unknown or expired. It is reported as
		// invalid_token but counted on the invalid-client meter.
		if (authzClaims == null) {

			meters.invalidClientErrors.mark();
			ProviderLoggers.TOKEN_INTROSPECTION_LOG.info("[OP6516] Invalid / expired token");
			return BearerTokenError.INVALID_TOKEN;
		}

		Scope scope;
		ClientID clientID;

		try {
			// Any exception from reading or wrapping either claim is reported as server_error.
			scope = new Scope(authzClaims.getStringArrayClaim("scp"));
			clientID = new ClientID(authzClaims.getStringClaim("cid"));

		} catch (Exception e) {

			meters.serverErrors.mark();
			ProviderLoggers.TOKEN_INTROSPECTION_LOG.error("[OP6518] Missing / invalid token scope / client_id: {}", e.getMessage(), e);
			return OAuth2Error.SERVER_ERROR;
		}

		// The token's scope must contain the endpoint URI value, otherwise insufficient_scope is
		// returned.
		if (! scope.contains(expectedScopeValue)) {

			meters.insufficientScopeErrors.mark();
			ProviderLoggers.TOKEN_INTROSPECTION_LOG.info("[OP6519] Insufficient scope: client_id={}, scope={}", clientID, scope);
			return BearerTokenError.INSUFFICIENT_SCOPE;
		}

		return null;
	}


	/**
	 * Parses, admits the caller, then inspects the submitted token. Unexpected exceptions during
	 * inspection become a server_error response instead of propagating.
	 */
	@Override
	public HTTPResponse process(final HTTPRequest httpRequest) {

		TokenIntrospectionRequest tokenRequest;

		try {
			tokenRequest = TokenIntrospectionRequest.parse(httpRequest);

		} catch (ParseException e) {

			meters.invalidRequests.mark();
			ProviderLoggers.TOKEN_INTROSPECTION_LOG.info("[OP6510] Invalid request: {}", e.getMessage());
			return new TokenIntrospectionErrorResponse(OAuth2Error.INVALID_REQUEST.appendDescription(": " + e.getMessage())).toHTTPResponse();
		}

		ErrorObject error;

		// When a request carries both client authentication and a bearer token, client
		// authentication is checked first and the token is ignored.
		if (tokenRequest.getClientAuthentication() != null) {
			error = validateClientAuthentication(tokenRequest.getClientAuthentication());
		} else if (tokenRequest.getClientAuthorization() != null) {
			error = validateClientAuthorization(tokenRequest.getClientAuthorization());
		} else {
			// A request with neither credential is rejected as invalid_client.
			meters.invalidClientErrors.mark();
			error = OAuth2Error.INVALID_CLIENT.appendDescription(": Missing client authentication / token");
		}

		if (error != null) {
			return new TokenIntrospectionErrorResponse(error).toHTTPResponse();
		}

		// Support the revoke=true parameter for token revocation after inspection
		boolean revokeAfterInspection = httpRequest.getQuery().contains("revoke=true");

		// Return introspection result
		try {
			// The revoke flag is a plain substring match on the query, so both "revoke=true" and
			// "a=1&revoke=true" enable revocation.
			return process(tokenRequest, revokeAfterInspection).toHTTPResponse();

		} catch (Exception e) {

			meters.serverErrors.mark();
			ProviderLoggers.TOKEN_INTROSPECTION_LOG.error("[OP6514] Token introspection error: {}", e.getMessage(), e);
			return new TokenIntrospectionErrorResponse(OAuth2Error.SERVER_ERROR).toHTTPResponse();
		}
	}


	/**
	 * Processes a validated token introspection request.
	 *
	 * @param tokenRequest The token introspection request.
	 * @param revoke       {@code true} to also revoke the token after
	 *                     successful service.
	 *
	 * @return The token introspection reponse.
	 */
	public TokenIntrospectionSuccessResponse process(final TokenIntrospectionRequest tokenRequest, final boolean revoke) {

		// The submitted token is rewrapped by value as a typeless access token. Passing the revoke
		// flag lets the store inspect and revoke in one call.
		JWTClaimsSet authzClaims = getAuthorizationStore().inspect(new TypelessAccessToken(tokenRequest.getToken().getValue()), revoke);

		// An unknown, expired or otherwise unmatched token yields a success response that contains
		// only active=false.
		if (authzClaims == null) {
			meters.inactiveTokens.mark();
			return new TokenIntrospectionSuccessResponse.Builder(false).build();
		}

		meters.activeTokens.mark();
		return composeResponse(authzClaims);
	}


	/**
	 * Composes a successful token introspection response.
	 *
	 * @param jwtClaimsSet The JWT claims set from the authorisation
	 *                     store.
	 *
	 * @return The token introspection reponse.
	 */
	public static TokenIntrospectionSuccessResponse composeResponse(final JWTClaimsSet jwtClaimsSet) {

		// Prepare JSON object
		JSONObject o = jwtClaimsSet.toJSONObject();

		// These values overwrite any "active" or "token_type" entries already present in the
		// stored claims.
		o.put("active", true);
		o.put("token_type", "Bearer");

		try {
			// Stored short names are renamed to introspection names. For example, scp
			// ["openid","email"] becomes scope "openid email", and cid becomes client_id.
			if(o.containsKey("scp")) {
				String[] scpValues = JSONObjectUtils.getStringArray(o, "scp");
				o.remove("scp");
				o.put("scope", new Scope(scpValues).toString());
			}
			if(o.containsKey("cid")) {
				String cid = JSONObjectUtils.getString(o, "cid");
				o.remove("cid");
				o.put("client_id", cid);
			}

			// These stored claims are removed and never appear in the response.
			o.remove("clm");
			o.remove("cll");
			o.remove("uip");

		} catch (ParseException e) {
			// If scp or cid cannot be read, the remaining steps are skipped and the object is
			// returned as transformed so far.
			ProviderLoggers.TOKEN_INTROSPECTION_LOG.error("[OP6515] Token claims set transformation error: " + e.getMessage(), e);
		}
		return new TokenIntrospectionSuccessResponse(o);
	}
}
