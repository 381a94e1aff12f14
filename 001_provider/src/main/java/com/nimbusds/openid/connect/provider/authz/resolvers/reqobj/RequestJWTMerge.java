package com.nimbusds.openid.connect.provider.authz.resolvers.reqobj;

import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.sdk.AuthenticationRequest;

import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;

/**
 * Merge OpenID JWT request object param with authentication request.
 */
@ThreadSafe
public class RequestJWTMerge {


	/**
	 * Overrides OpenID authentication request parameters with those
	 * specified in the JWT request object.
	 *
	 * @param authRequest  The OpenID authentication request. Must not
	 *                     be {@code null}.
	 * @param jwtClaimsSet The JWT request object claims set. Must have
	 *                     been verified. Must not be {@code null}.
	 *
	 * @return The merged OpenID authentication request.
	 */
	public static AuthenticationRequest merge(final AuthenticationRequest authRequest,
						  final JWTClaimsSet jwtClaimsSet)
		throws RequestJWTException {

		// Without a request object or request_uri the request is returned unchanged.
		if (authRequest.getRequestURI() == null && authRequest.getRequestObject() == null) {
			// No JWT request object / URI, fine
			return authRequest;
		}

		// The client_id and response_type checks must run before the merge; afterwards the JWT
		// values would silently replace the outer ones.
		RequestJWTCompliance.checkClaimedClientIDIfAny(authRequest, jwtClaimsSet);

		RequestJWTCompliance.checkClaimedResponseTypeIfAny(authRequest, jwtClaimsSet);

		// Compose final OpenID request parameters
		Map<String, String> finalParams = new HashMap<>();
		finalParams.putAll(authRequest.toParameters());

		// Remove the request params
		finalParams.remove("request_uri");
		// The request parameters are removed so the re-parsed request doesn't refer to the object
		// again.
		finalParams.remove("request");

		// Generate OpenID request params from request object claims set, override main params
		finalParams.putAll(RequestJWTUtils.convert(jwtClaimsSet));

		// Re-parse the OpenID authentication request parameters
		try {
			return AuthenticationRequest.parse(finalParams);

		} catch (ParseException e) {
			ProviderLoggers.AUTHZ_LOG.info("[OP2418] Failed to override OpenID authentication parameters with JWT request object: {}: auth_request={} jwt_claims={}",
				e.getMessage(),
				authRequest.toQueryString(),
				jwtClaimsSet);
			// A parse failure of the merged parameters surfaces as a request object error to the
			// client.
			throw new RequestJWTException(e.getMessage(), authRequest.getRequestURI() != null);
		}
	}
}
