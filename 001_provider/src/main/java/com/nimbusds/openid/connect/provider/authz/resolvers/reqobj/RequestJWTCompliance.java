package com.nimbusds.openid.connect.provider.authz.resolvers.reqobj;

import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jwt.EncryptedJWT;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.PlainJWT;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.ResponseType;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.openid.connect.provider.common.JOSEConstants;
import com.nimbusds.openid.connect.sdk.AuthenticationRequest;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;

import java.net.URI;
import java.text.ParseException;

import net.jcip.annotations.ThreadSafe;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Request object compliance checks.
 */
@ThreadSafe
public class RequestJWTCompliance {


	/**
	 * Checks if the specified client metadata expects a request JWT.
	 *
	 * @param clientMetadata The client metadata. Must not be
	 *                       {@code null}.
	 *
	 * @return {@code true} if a request JWT is expected, else
	 *         {@code false}.
	 */
	public static boolean expectsRequestJWT(final OIDCClientMetadata clientMetadata) {

		// A registered request object signing or encryption algorithm is what marks a client as
		// requiring request objects.
		if (clientMetadata.getRequestObjectJWSAlg() != null) {
			return true;
		}

		if (clientMetadata.getRequestObjectJWEAlg() != null) {
			return true;
		}

		return false;
	}


	/**
	 * Checks the request URI / request parameters against the supplied
	 * client metadata.
	 *
	 * @param clientMetadata The client metadata. Must not be
	 *                       {@code null}.
	 * @param authRequest    The authentication request. Must not be
	 *                       {@code null}.
	 *
	 * @throws GeneralException If the check failed.
	 */
	public static void check(final OIDCClientMetadata clientMetadata,
				 final AuthenticationRequest authRequest)
		throws GeneralException {

		boolean requestObjectExpected = expectsRequestJWT(clientMetadata);

		if (requestObjectExpected) {

			// Such clients must send a request object, either by value or by reference.
			if (authRequest.getRequestURI() == null && authRequest.getRequestObject() == null) {
				String msg = ": The client registration requires request_uri / request parameter";
				throw new GeneralException(OAuth2Error.INVALID_REQUEST.appendDescription(msg));
			}

			if (authRequest.getRequestURI() != null) {

				// Check if request_uri is registered

				if (CollectionUtils.isNotEmpty(clientMetadata.getRequestObjectURIs())) {

					final URI suppliedURI = authRequest.getRequestURI();

					for (URI registeredURI : clientMetadata.getRequestObjectURIs()) {

						if (registeredURI == null) {
							// Defense
							continue;
						}

						if (RequestJWTUtils.areSameIgnoreFragment(suppliedURI, registeredURI)) {
							// Request URI is registered
							return;
						}
					}
				}

				// The error is flagged as remote, so it maps to invalid_request_uri.
				throw new RequestJWTException("The request URI is not among the registered for this client", true);
			}

		} else {
			// Clients without a registered request object algorithm may not send one at all.
			if (authRequest.getRequestURI() != null || authRequest.getRequestObject() != null) {
				String msg = ": The client registration doesn't permit request_uri / request parameter";
				throw new GeneralException(OAuth2Error.INVALID_REQUEST.appendDescription(msg));
			}
		}
	}


	/**
	 * Checks if the request object complies with the client's expected
	 * signature / encryption algorithms.
	 *
	 * @param clientMetadata The OpenID client metadata. Must not be
	 *                       {@code null}.
	 * @param requestObject  The verified JWT request object. Must not
	 *                       be {@code null}.
	 * @param isRemote       {@code true} if the claims set is from a
	 *                       request JWT at a request URI, else
	 *                       {@code false}.
	 */
	public static void checkAlgorithm(final OIDCClientMetadata clientMetadata,
					  final JWT requestObject, final boolean isRemote)
		throws RequestJWTException {

		// An unsigned JWT is only allowed if the client registered "none" as its signing
		// algorithm.
		if (requestObject instanceof PlainJWT && ! JOSEConstants.NONE_JWS_ALG.equals(clientMetadata.getRequestObjectJWSAlg())) {
			throw new RequestJWTException("Expected JWT algorithm " + clientMetadata.getRequestObjectJWSAlg(), isRemote);
		}

		if (requestObject instanceof SignedJWT) {

			assert JWSObject.State.SIGNED.equals((((SignedJWT)requestObject)).getState());

			// The JWS algorithm must equal the registered one exactly; no other algorithm of the
			// same family is accepted.
			if (! requestObject.getHeader().getAlgorithm().equals(clientMetadata.getRequestObjectJWSAlg())) {
				throw new RequestJWTException("Expected JWT algorithm " + clientMetadata.getRequestObjectJWSAlg(), isRemote);
			}
		}

		if (requestObject instanceof EncryptedJWT) {

			assert JWEObject.State.ENCRYPTED.equals((((EncryptedJWT)requestObject)).getState()) ||
				JWEObject.State.DECRYPTED.equals((((EncryptedJWT)requestObject)).getState());

			// Both the key management algorithm and the content encryption method must match the
			// registration.
			if (! requestObject.getHeader().getAlgorithm().equals(clientMetadata.getRequestObjectJWEAlg())) {
				throw new RequestJWTException("Expected JWT algorithm " + clientMetadata.getRequestObjectJWEAlg(), isRemote);
			}

			if (! ((JWEHeader)requestObject.getHeader()).getEncryptionMethod().equals(clientMetadata.getRequestObjectJWEEnc())) {
				throw new RequestJWTException("Expected JWT encryption method " + clientMetadata.getRequestObjectJWEEnc(), isRemote);
			}
		}
	}


	/**
	 * Checks the optionally claimed client ID against the actual client
	 * ID.
	 *
	 * @param authRequest  The authentication request. Must not be
	 *                     {@code null}.
	 * @param jwtClaimsSet The JWT claims set. Must not be
	 *                     {@code null}.
	 *
	 * @throws RequestJWTException If the check failed.
	 */
	public static void checkClaimedClientIDIfAny(final AuthenticationRequest authRequest,
						     final JWTClaimsSet jwtClaimsSet)
		throws RequestJWTException {

		// The request object may define a client_id
		final String claim;
		try {
			claim = jwtClaimsSet.getStringClaim("client_id");
		} catch (ParseException e) {
			// The remote flag is derived from whether the request came by request_uri, which
			// selects the error code.
			throw new RequestJWTException("Invalid JWT client_id claim", authRequest.getRequestURI() != null);
		}

		if (claim == null) {
			// Not stated, OK
			return;
		}

		// The client_id in the JWT, if any, must equal the client_id of the outer request.
		if (! authRequest.getClientID().equals(new ClientID(claim))) {
			throw new RequestJWTException("JWT client_id mismatch: " + claim, authRequest.getRequestURI() != null);
		}
	}


	/**
	 * Checks the optionally claimed response type against the requested
	 * response type.
	 *
	 * @param authRequest  The authentication request. Must not be
	 *                     {@code null}.
	 * @param jwtClaimsSet The JWT claims set. Must not be
	 *                     {@code null}.
	 *
	 * @throws RequestJWTException If the check failed.
	 */
	public static void checkClaimedResponseTypeIfAny(final AuthenticationRequest authRequest,
							 final JWTClaimsSet jwtClaimsSet)
		throws RequestJWTException {

		// The request object may define a response_type
		final ResponseType claimedResponseType;
		try {
			final String claim = jwtClaimsSet.getStringClaim("response_type");

			if (claim == null) {
				// Not stated
				return;
			}

			claimedResponseType = ResponseType.parse(claim);

		} catch (ParseException | com.nimbusds.oauth2.sdk.ParseException e) {
			throw new RequestJWTException("Invalid JWT response_type claim", authRequest.getRequestURI() != null);
		}

		// The response_type in the JWT, if any, must equal the outer request's response type.
		if (! authRequest.getResponseType().equals(claimedResponseType)) {
			throw new RequestJWTException("JWT response_type mismatch: " + claimedResponseType, authRequest.getRequestURI() != null);
		}
	}
}
