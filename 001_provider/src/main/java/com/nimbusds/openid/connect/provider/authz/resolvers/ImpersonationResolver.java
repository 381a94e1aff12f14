package com.nimbusds.openid.connect.provider.authz.resolvers;

import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.oauth2.sdk.AuthorizationRequest;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.openid.connect.sdk.AuthenticationRequest;

import java.text.ParseException;

import net.jcip.annotations.ThreadSafe;

/**
 * Resolves optional impersonation (via id_token_hint).
 *
 * <p>Example id_token_hint:
 *
 * <pre>
 * { "sub" : "alice",
 *   "nonce" : "abc-123",
 *   "act" : { "sub" : "bob" },
 *   "exp": 255331200,
 *   "iat": 255299600 }
 * </pre>
 */
@ThreadSafe
public class ImpersonationResolver {
	
	
	/**
	 * Extracts the ID Token hint from the OpenID Connect authorisation 
	 * request ({@code id_token_hint} parameter).
	 *
	 * @param authzRequest An authorisation request. Must not be
	 *                     {@code null}.
	 *
	 * @return The ID Token hint, {@code null} if none.
	 */
	public static JWT extractIDTokenHint(final AuthorizationRequest authzRequest) {

		// Plain OAuth 2.0 requests have no id_token_hint parameter, so they are never
		// impersonated.
		if (! (authzRequest instanceof AuthenticationRequest))
			return null;

		return ((AuthenticationRequest) authzRequest).getIDTokenHint();
	}
	
	
	/**
	 * Checks if the specified authorisation request via ID Token hint
	 * is impersonated, and resolves the {@code sub} claim of the ID
	 * Token hint.
	 *
	 * @param authzRequest An authorisation request. Must not be
	 *                     {@code null}.
	 *
	 * @return The subject identifier of the impersonated user,
	 *         {@code null} if the request is not impersonated.
	 *
	 * @throws GeneralException If the ID Token hint is malformed.
	 */
	public static Subject getImpersonatedSubject(final AuthorizationRequest authzRequest)
		throws GeneralException {

		return getImpersonatedSubject(extractIDTokenHint(authzRequest));
	}
	
	
	/**
	 * Checks if the specified ID Token hint is impersonated, and
	 * resolves the {@code sub} claim of the ID Token hint.
	 *
	 * @param idTokenHint The ID Token hint. Must not include a
	 *                    decrypted inner JWT.
	 *
	 * @return The subject identifier of the impersonated user,
	 *         {@code null} if the request is not impersonated.
	 *
	 * @throws GeneralException If the ID Token hint is malformed.
	 */
	public static Subject getImpersonatedSubject(final JWT idTokenHint)
		throws GeneralException {

		if (idTokenHint == null)
			return null;

		try {
			// Claims are read without signature checks here, and parsing fails for an encrypted
			// hint whose inner JWT is not decrypted.
			JWTClaimsSet claimsSet = idTokenHint.getJWTClaimsSet();

			// Only the presence of an act object marks impersonation; a hint without act resolves
			// to null, not to its sub.
			if (claimsSet.getJSONObjectClaim("act") == null)
				return null;

			// The impersonated user is the top-level sub, not act.sub; for the class example this
			// yields "alice". A missing sub makes the Subject constructor throw
			// IllegalArgumentException, reported below as malformed.
			return new Subject(claimsSet.getSubject());

		} catch (ParseException | IllegalArgumentException e) {

			// Both parse errors and a missing sub surface as one GeneralException, keeping the
			// cause.
			throw new GeneralException("Invalid id_token_hint claim(s): " + e.getMessage(), e);
		}
	}
}
