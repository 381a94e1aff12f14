package com.nimbusds.openid.connect.provider.authz.resolvers.jar;

import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.proc.BadJOSEException;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.PlainJWT;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.oauth2.sdk.AuthorizationRequest;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.ResponseType;
import com.nimbusds.oauth2.sdk.client.ClientMetadata;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.openid.connect.provider.common.JOSEConstants;

import java.net.URI;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Signed Authorization Request (JAR) compliance enforcement.
 */
public class JARCompliance {


	/**
	 * Returns {@code true} if the specified client metadata requires a
	 * JWT-secured authorization request (JAR).
	 *
	 * @param clientMetadata The client metadata.
	 *
	 * @return {@code true} if a JAR is required, else {@code false}.
	 */
	public static boolean requiresSignedJAR(final ClientMetadata clientMetadata) {

		// A client counts as requiring JAR whenever any request-object JWS algorithm is
		// registered, including "none".
		return clientMetadata.getRequestObjectJWSAlg() != null;
	}


	/**
	 * Ensures a JAR is passed if the client registration requires a
	 * signed JAR.
	 *
	 * @param authzRequest   The authorisation request. Must not be
	 *                       {@code null}.
	 * @param clientMetadata The client metadata. Must not be
	 *                       {@code null}.
	 *
	 * @throws GeneralException If the client registration requires a
	 *                          signed JAR and no JAR is passed.
	 */
	static void ensureSignedJARPresentIfRequired(final AuthorizationRequest authzRequest,
						     final ClientMetadata clientMetadata)
		throws GeneralException {

		if (authzRequest.specifiesRequestObject()) {
			return;
		}

		// The second specifiesRequestObject test can never be false here because of the early
		// return above.
		if (requiresSignedJAR(clientMetadata) && ! authzRequest.specifiesRequestObject()) {
			String msg = ": The client registration requires signed authorization request (JAR)" +
				" passed via request_uri / request parameter";
			throw new GeneralException(OAuth2Error.INVALID_REQUEST.appendDescription(msg));
		}
	}


	/**
	 * Ensures an prearranged or unprearranged OAuth 2.0 / OpenID Connect
	 * request uses a JWT-secured authorisation request (JAR) if always
	 * required.
	 *
	 * @param authzRequest     The authorisation request. Must not be
	 *                         {@code null}.
	 * @param alwaysRequireJAR The always use JWT-secured authorisation
	 *                         request policy.
	 *
	 * @throws GeneralException If no JAR is passed but one is always
	 *                          required.
	 */
	static void ensureJARPresentIfAlwaysRequired(final AuthorizationRequest authzRequest,
						     final boolean alwaysRequireJAR)
		throws GeneralException {

		if (authzRequest.specifiesRequestObject()) {
			return;
		}

		if (alwaysRequireJAR) {
			String msg = ": A JWT-secured authorization request (JAR) passed via request_uri / request parameter is required";
			throw new GeneralException(OAuth2Error.INVALID_REQUEST.appendDescription(msg));
		}
	}


	/**
	 * Ensures the request_uri is registered by the client.
	 *
	 * @param requestURI     The request URI to check. Must not be
	 *                       {@code null}.
	 * @param clientMetadata the client's metadata. Must not be
	 *                       {@code null}.
	 *
	 * @throws InvalidRequestURIException If the specified request URI is
	 *                                    not registered by the client.
	 */
	static void ensureRegisteredRequestURI(final URI requestURI, final ClientMetadata clientMetadata)
		throws InvalidRequestURIException {

		if (CollectionUtils.isNotEmpty(clientMetadata.getRequestObjectURIs())) {
			for (URI registeredURI : clientMetadata.getRequestObjectURIs()) {
				// Fragments are ignored in the comparison, so a request_uri that differs from a
				// registered one only by its fragment is accepted; null registered entries are
				// skipped.
				if (registeredURI != null && JARUtils.areSameIgnoreFragment(requestURI, registeredURI)) {
					// Request URI is registered
					return;
				}
			}
		}

		// A client that has registered no request URIs always ends up here.
		throw new InvalidRequestURIException("The request URI is not registered for the client");
	}


	/**
	 * Ensures the JOSE algorithm of the request object is supported.
	 *
	 * @param requestObject The request object. Must not be {@code null}.
	 * @param algSupport    The JAR algorithm support. Must not be
	 *                      {@code null}.
	 *
	 * @throws InvalidRequestObjectException If the JOSE algorithm is not
	 *                                       supported.
	 */
	static void ensureSupportedJOSEAlgorithm(final JWT requestObject,
						 final JARAlgorithmSupport algSupport)
		throws InvalidRequestObjectException {

		// Unsecured JWTs are only allowed if "none" is listed among the supported JWS algorithms;
		// an empty or null set rejects them.
		if (requestObject instanceof PlainJWT) {

			if (CollectionUtils.isEmpty(algSupport.supportedJWSAlgs()) ||
				! algSupport.supportedJWSAlgs().contains(JOSEConstants.NONE_JWS_ALG)) {
				throw new InvalidRequestObjectException("Unsupported JWT algorithm: " + JOSEConstants.NONE_JWS_ALG.getName(), requestObject);
			}
		}

		if (requestObject instanceof SignedJWT) {

			SignedJWT signedJWT = (SignedJWT)requestObject;

			if (CollectionUtils.isEmpty(algSupport.supportedJWSAlgs()) ||
				! algSupport.supportedJWSAlgs().contains(signedJWT.getHeader().getAlgorithm())) {
				throw new InvalidRequestObjectException("Unsupported JWT algorithm: " + signedJWT.getHeader().getAlgorithm(), requestObject);
			}
		}

		// Encrypted objects must pass both the alg and the enc check; each failure gives the same
		// "Unsupported JWT algorithm" prefix.
		if (requestObject instanceof JWEObject) {

			JWEObject jweObject = (JWEObject)requestObject;

			if (CollectionUtils.isEmpty(algSupport.supportedJWEAlgs()) ||
				! algSupport.supportedJWEAlgs().contains(jweObject.getHeader().getAlgorithm())) {
				throw new InvalidRequestObjectException("Unsupported JWT algorithm: " + jweObject.getHeader().getAlgorithm(), requestObject);
			}

			if (CollectionUtils.isEmpty(algSupport.supportedJWEEncs()) ||
				! algSupport.supportedJWEEncs().contains(jweObject.getHeader().getEncryptionMethod())) {
				throw new InvalidRequestObjectException("Unsupported JWT algorithm: " + jweObject.getHeader().getEncryptionMethod(), requestObject);
			}
		}
	}


	/**
	 * Ensures the client is registered to use unsecured JWT-secured
	 * authorisation requests (JARs).
	 *
	 * @param clientMetadata The client's metadata. Must not be
	 *                       {@code null}.
	 *
	 * @throws BadJOSEException If the client is not registered to use
	 *                          unsecured JARs.
	 */
	public static void ensureClientMayUseUnsecuredJARs(final ClientMetadata clientMetadata)
		throws BadJOSEException {

		// With no registered request-object algorithm, unsecured JARs are allowed; they are
		// refused only when a different, non-none algorithm is registered.
		if (clientMetadata.getRequestObjectJWSAlg() == null) {
			return;
		}

		if (! JOSEConstants.NONE_JWS_ALG.equals(clientMetadata.getRequestObjectJWSAlg())) {
			throw new BadJOSEException("Unsecured JWT rejected");
		}
	}


	/**
	 * Ensures all explicit request parameters are present in the JWT
	 * claims set.
	 *
	 * @param submittedRequest The authorisation request as submitted,
	 *                         includes the {@code request} /
	 *                         {@code request_uri} and maybe explicit
	 *                         parameters. Cannot be {@code null}.
	 * @param mergedRequest    The authorisation request merged from the
	 *                         explicit parameters, request URI and / or
	 *                         object. Used to construct a relevant
	 *                         {@link GeneralException}. Cannot be
	 *                         {@code null}.
	 * @param jwtClaimsSet     The JWT claims set. Cannot be
	 *                         {@code null}.
	 *
	 * @throws GeneralException If at least one parameter is present
	 *                          outside the JWT claims set.
	 */
	static void ensureAllParametersPresentInJWTClaimsSet(final AuthorizationRequest submittedRequest,
							     final AuthorizationRequest mergedRequest,
							     final JWTClaimsSet jwtClaimsSet)
		throws GeneralException {

		final Set<String> claimNames = jwtClaimsSet.getClaims().keySet();
		final Set<String> missing = new HashSet<>();

		// Only parameter names are compared, not values, so an outer parameter whose value differs
		// from the claim still passes.
		for (String paramName : submittedRequest.toParameters().keySet()) {
			// Skip request and request_uri in explicit params
			if (! "request_uri".equals(paramName) && ! "request".equals(paramName) && ! claimNames.contains(paramName)) {
				missing.add(paramName);
			}
		}

		if (! missing.isEmpty()) {
			final String msg = "All parameters must be present in the request JWT, missing: " + missing;
			// Error details come from the merged request, so the error can be sent to the merged
			// redirect URI with the merged state and response mode.
			throw new GeneralException(msg, OAuth2Error.INVALID_REQUEST.appendDescription(": " + msg),
				mergedRequest.getClientID(),
				mergedRequest.getRedirectionURI(),
				mergedRequest.impliedResponseMode(),
				mergedRequest.getState());
		}
	}


	/**
	 * Ensures the specified authorization request and JWT claims set
	 * have matching client IDs (if request object present).
	 *
	 * @param authzRequest The authorisation request. Must not be
	 *                     {@code null}.
	 * @param jwtClaimsSet The JWT claims set. Must not be
	 *                     {@code null}.
	 *
	 * @throws ParseException If the client IDs do not match.
	 */
	static void ensureClientIDMatches(final AuthorizationRequest authzRequest,
					  final JWTClaimsSet jwtClaimsSet)
		throws ParseException {

		final ClientID claimedClientID;

		try {
			String claim = jwtClaimsSet.getStringClaim("client_id");
			// A JWT without a client_id claim is accepted; it is only compared when present.
			if (claim == null) {
				return;
			}
			claimedClientID = new ClientID(claim);

		} catch (java.text.ParseException e) {
			throw new ParseException("Invalid JWT client_id claim");
		}

		// Assumes the outer request has a client_id; a null client ID there would throw a
		// NullPointerException.
		if (! authzRequest.getClientID().equals(claimedClientID)) {
			throw new ParseException("JWT client_id mismatch: " + claimedClientID);
		}
	}


	/**
	 * Ensures the specified authorization request and JWT claims set
	 * have matching response types.
	 *
	 * @param authzRequest The authorisation request. Must not be
	 *                     {@code null}.
	 * @param jwtClaimsSet The JWT claims set. Must not be
	 *                     {@code null}.
	 *
	 * @throws ParseException If the response type claim is invalid or
	 *                        the response types do not match.
	 */
	static void ensureResponseTypeMatches(final AuthorizationRequest authzRequest,
					      final JWTClaimsSet jwtClaimsSet)
		throws ParseException {

		// Skipped when the outer request gives no response_type, so the JWT alone then decides it.
		if (authzRequest.getResponseType() == null) {
			return;
		}

		final ResponseType claimedResponseType;

		try {
			String claim = jwtClaimsSet.getStringClaim("response_type");
			if (claim == null) {
				return;
			}
			// Both a non-string claim and an unparseable value become the same "Invalid JWT
			// response_type claim" error.
			claimedResponseType = ResponseType.parse(claim);

		} catch (java.text.ParseException | ParseException e) {
			throw new ParseException("Invalid JWT response_type claim");
		}

		if (! authzRequest.getResponseType().equals(claimedResponseType)) {
			throw new ParseException("JWT response_type mismatch: " + claimedResponseType);
		}
	}
}
