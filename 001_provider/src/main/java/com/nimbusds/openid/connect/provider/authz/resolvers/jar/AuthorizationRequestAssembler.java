package com.nimbusds.openid.connect.provider.authz.resolvers.jar;

import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.oauth2.sdk.AuthorizationRequest;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.sdk.AuthenticationRequest;
import com.nimbusds.openid.connect.sdk.op.AuthenticationRequestDetector;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;

/**
 * The authorization request assembler.
 */
@ThreadSafe
class AuthorizationRequestAssembler {


	/**
	 * Assembles the final authorisation request.
	 *
	 * @param authzRequest Authorisation request that specifies
	 *                     {@code request} / {@code request_uri}, and
	 *                     maybe explicit parameters. Must not be
	 *                     {@code null}.
	 * @param jwtClaimsSet The JWT claims set of the {@code request} JWT
	 *                     or fetched and decoded {@code request_uri}.
	 *                     Must not be {@code null}.
	 * @param oauthPolicy  The JAR merge policy for OAuth 2.0 requests.
	 * @param oidcPolicy   The JAR merge policy for OpenID Connect
	 *                     requests.
	 *
	 * @return The final authorisation request.
	 *
	 * @throws ParseException If the assembled request parameters are
	 *                        missing or contain invalid values.
	 */
	static AuthorizationRequest assemble(final AuthorizationRequest authzRequest,
					     final JWTClaimsSet jwtClaimsSet,
					     final JARPolicy oauthPolicy,
					     final JARPolicy oidcPolicy)
		throws ParseException {

		// Callers must pass a request that carries request or request_uri; with assertions
		// disabled this precondition is not checked.
		assert authzRequest.specifiesRequestObject();

		final Map<String, List<String>> finalParams;

		final JARPolicy applicablePolicy;

		// The client_id and response_type checks run before any merging, so a mismatch fails even
		// under MERGE_UNSECURED, where the JAR values would otherwise win.
		JARCompliance.ensureClientIDMatches(authzRequest, jwtClaimsSet);

		JARCompliance.ensureResponseTypeMatches(authzRequest, jwtClaimsSet);

		// The OpenID decision is made before merging, so it picks the policy from the original
		// request and JWT, not from the final parameters.
		if (JARUtils.isOpenID(jwtClaimsSet, authzRequest, oidcPolicy)) {
			applicablePolicy = oidcPolicy;
		} else {
			applicablePolicy = oauthPolicy;
		}

		switch (applicablePolicy) {

			case STRICT:
				// Under STRICT the outer query parameters are dropped entirely; only the JWT
				// claims form the request.
				finalParams = JARUtils.convert(jwtClaimsSet);
				break;

			case MERGE_UNSECURED:
				// JAR claims take precedence
				finalParams = new HashMap<>(authzRequest.toParameters());
				// request and request_uri are removed so the parsed result no longer points at a
				// request object and cannot be taken for one again.
				finalParams.remove("request_uri");
				finalParams.remove("request");
				// putAll overwrites whole parameter entries, so a JAR claim replaces every value
				// of a same-named outer parameter instead of appending to it.
				finalParams.putAll(JARUtils.convert(jwtClaimsSet));
				break;

			// Reached only if a new JARPolicy constant is added without a matching case here.
			default:
				throw new RuntimeException("Unexpected JAR policy: " + applicablePolicy);
		}

		try {
			// The final parameters decide whether an OpenID authentication request or a plain
			// OAuth request is parsed, so merged-in scope values can change which type is
			// returned.
			if (AuthenticationRequestDetector.isLikelyOpenID(finalParams)) {
				return AuthenticationRequest.parse(finalParams);
			} else {
				return AuthorizationRequest.parse(finalParams);
			}

		} catch (ParseException e) {
			// Likely a generic ParseException with invalid request
			// parameters, but could be something else
			ProviderLoggers.AUTHZ.debug("[OP2418] Couldn't assemble request from JAR: {}: authz_request={} jwt_claims={}",
					e.getMessage(),
					authzRequest.toQueryString(),
					jwtClaimsSet);
			// The exception is rethrown unchanged after logging, so callers see the original parse
			// error.
			throw e;
		}
	}
}
