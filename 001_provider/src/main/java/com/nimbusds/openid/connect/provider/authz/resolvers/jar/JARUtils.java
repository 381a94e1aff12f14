package com.nimbusds.openid.connect.provider.authz.resolvers.jar;

import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.oauth2.sdk.AuthorizationRequest;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.util.StringUtils;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.sdk.OIDCScopeValue;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minidev.json.JSONValue;

/**
 * JWT-secured authorisation request (JAR) utilities.
 */
public class JARUtils {
	
	
	/**
	 * Returns the supplied URI stripped of its fragment component (if any).
	 *
	 * @param uri The URI. Must not be {@code null}.
	 *
	 * @return The URI without fragment component. If no fragment component
	 *         was present the original URI will be returned.
	 */
	public static URI stripFragment(final URI uri) {
		// If there is no fragment, the same instance is returned without building a new one.
		if (uri.getFragment() == null) {
			return uri;
		}
		
		try {
			return new URI(uri.getScheme(), uri.getUserInfo(), uri.getHost(), uri.getPort(), uri.getPath(), uri.getQuery(), null);
			
		} catch (URISyntaxException e) {
			throw new ProviderException(e.getMessage());
		}
	}
	
	
	/**
	 * Indicates if the two supplied {@link java.net.URI}s are identical
	 * ignoring any fragment component.
	 *
	 * @param a A URI. Must not be {@code null}.
	 * @param b A URI. Must not be {@code null}.
	 *
	 * @return {@code true} if the two URIs are equal, else {@code false}.
	 */
	public static boolean areSameIgnoreFragment(final URI a, final URI b) {
		// This lets a request_uri with a fragment match a registered URI that has none, or a
		// different one.
		return stripFragment(a).equals(stripFragment(b));
	}
	
	
	/**
	 * Converts a JWT claims set to authorisation request parameters,
	 * in preparation of potential merge with non-secured parameters.
	 *
	 * @param claimsSet The JWT claims set. Must not be {@code null}.
	 *
	 * @return The authorisation request parameters.
	 */
	public static Map<String, List<String>> convert(final JWTClaimsSet claimsSet) {
		Map<String, List<String>> params = new HashMap<>();
		
		// Every claim value is turned into a single string. A JSON object or array becomes its
		// JSON text, for example the claims parameter.
		for (Map.Entry<String, Object> entry: claimsSet.toJSONObject().entrySet()) {
			// Registered JWT claims such as iss, aud and exp are excluded so they are never
			// mistaken for authorisation request parameters.
			if (JWTClaimsSet.getRegisteredNames().contains(entry.getKey()) ||  entry.getValue() == null) {
				// omit all registered JWT claims + null values that might replace authz request params
				continue;
			}
			
			Object value = entry.getValue();
			params.put(entry.getKey(), Collections.singletonList(value instanceof Map || value instanceof List ? JSONValue.toJSONString(value) : value.toString()));
		}
		
		return params;
	}
	
	
	/**
	 * Extracts the mandatory client ID from the supplied JWT claims set.
	 *
	 * @param jwtClaimsSet The JWT claims set. Must not be {@code null}.
	 *
	 * @return The client ID.
	 *
	 * @throws InvalidRequestObjectException If the JWT claims set has no
	 *                                       client ID.
	 */
	public static ClientID extractClientID(final JWTClaimsSet jwtClaimsSet)
		throws InvalidRequestObjectException {

		String clientIDString;

		try {
			// A client_id claim that is present but not a string triggers ParseException rather
			// than being coerced.
			clientIDString = jwtClaimsSet.getStringClaim("client_id");

		} catch (ParseException e) {
			throw new InvalidRequestObjectException("Couldn't get client_id from JWT: " + e.getMessage(), jwtClaimsSet);
		}

		// A blank string is treated the same as a missing claim.
		if (StringUtils.isBlank(clientIDString)) {
			throw new InvalidRequestObjectException("Missing client_id in JWT", jwtClaimsSet);
		}

		return new ClientID(clientIDString);
	}


	/**
	 * Checks if the authorisation request seeks an OpenID scope, if
	 * allowed by the OpenID JAR policy.
	 *
	 * @param jarParams         The verified JAR params. Must not be
	 *                          {@code null}.
	 * @param authzRequest      The unsecured authorisation request params.
	 *                          Must not be {@code null}.
	 * @param openIDJARPolicy   The OpenID JAR policy. Must not be
	 *                          {@code null}.
	 *
	 * @return {@code true} if OpenID scope present, else {@code false}.
	 *
	 * @throws com.nimbusds.oauth2.sdk.ParseException If a malformed or invalid 'scope' claim
	 *                                                was found in the JAR params.
	 */
	public static boolean isOpenID(final JWTClaimsSet jarParams,
				       final AuthorizationRequest authzRequest,
				       final JARPolicy openIDJARPolicy)
		throws com.nimbusds.oauth2.sdk.ParseException  {

		Scope securedScope;

		try {
			// A missing scope claim parses to null, which falls through to the policy check below.
			securedScope = Scope.parse(jarParams.getStringClaim("scope"));

		} catch (ParseException e) {
			throw new com.nimbusds.oauth2.sdk.ParseException("Invalid JWT scope claim: " + e.getMessage(), e);
		}

		if (securedScope != null && securedScope.contains(OIDCScopeValue.OPENID)) {
			// openid scope found in the secured JWT scope
			return true;
		}

		// Only when the policy allows merging unsecured parameters may the plain query scope mark
		// the request as OpenID.
		if (JARPolicy.MERGE_UNSECURED.equals(openIDJARPolicy)) {

			Scope unsecuredScope = authzRequest.getScope();

			// Check unsecured params for openid scope
			return unsecuredScope != null && unsecuredScope.contains(OIDCScopeValue.OPENID);
		}

		// No openid scope found in the JWT claims set
		return false;
	}
}
