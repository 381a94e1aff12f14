package com.nimbusds.openid.connect.provider.authz.resolvers.reqobj;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.proc.BadJOSEException;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.reg.resources.jwks.RemoteClientJWKSetSource;
import com.nimbusds.openid.connect.provider.reg.resources.retrieval.RemoteJWTRetriever;
import com.nimbusds.openid.connect.provider.reg.store.RequestJWTClaimsCache;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;

import java.io.IOException;
import java.net.URI;

import net.jcip.annotations.ThreadSafe;

/**
 * Request JWT validator.
 */
@ThreadSafe
public class RequestJWTValidator {
	
	
	/**
	 * The remote JWT retriever.
	 */
	private final RemoteJWTRetriever jwtRetriever;
	
	
	/**
	 * The cache for Request JWT claims sets.
	 */
	private final RequestJWTClaimsCache jwtClaimsCache;
	
	
	/**
	 * The Request JWT processor.
	 */
	private final RequestJWTProcessor jwtProcessor;
	
	
	/**
	 * Creates a new Request JWT validator.
	 *
	 * @param opIssuer           The OpenID Provider issuer. Must not be
	 *                           {@code null}.
	 * @param jwtRetriever       The remote JWT retriever. Must not be
	 *                           {@code null}.
	 * @param jwtClaimsCache     The cache for Request JWT claims sets.
	 *                           Must not be {@code null}.
	 * @param clientJWKSetSource The JSON Web Key (JWK) source for the
	 *                           resolved client's identifier and key URI.
	 *                           Must not be {@code null}.
	 */
	public RequestJWTValidator(final Issuer opIssuer,
				   final RemoteJWTRetriever jwtRetriever,
				   final RequestJWTClaimsCache jwtClaimsCache,
				   final RemoteClientJWKSetSource clientJWKSetSource) {
	
		assert jwtRetriever != null;
		this.jwtRetriever = jwtRetriever;
		
		assert jwtClaimsCache != null;
		this.jwtClaimsCache = jwtClaimsCache;
		
		// One shared processor serves all clients; the key selector picks keys per client from the
		// context passed to each process call.
		jwtProcessor = new RequestJWTProcessor();
		jwtProcessor.setJWSKeySelector(new RequestJWTKeySelector(clientJWKSetSource));
		jwtProcessor.setJWTClaimsSetVerifier(new RequestJWTClaimsSetVerifier(opIssuer));
	}
	
	
	/**
	 * Validates a remote Request JWT. Typically used when
	 * processing authorisation requests with a Request URI.
	 *
	 * @param clientInfo The information of the resolved client. Must
	 *                   exist, checks for client credentials must have
	 *                   been done previously. Must not be {@code null}.
	 * @param requestURI The Request URI to fetch the JWT from, over
	 *                   HTTP GET. Must be a resolved absolute URI. Not
	 *                   {@code null}.
	 *
	 * @return The validated claims set.
	 *
	 * @throws RequestJWTException The Request JWT validation failed
	 *                             (with error details).
	 */
	public JWTClaimsSet validate(final OIDCClientInformation clientInfo,
				     final URI requestURI)
		throws GeneralException {
		
		// Claims are cached by request URI, so a cached hit for the same client skips retrieval,
		// the algorithm check and signature validation.
		JWTClaimsSet jwtClaimsSet = jwtClaimsCache.getCachedRequestJWTClaims(requestURI);
		
		if (jwtClaimsSet != null && clientInfo.getID().getValue().equals(jwtClaimsSet.getClaim("client_id"))) {
			// use cached JWT claims
			return jwtClaimsSet;
		}
		
		JWT requestObject;
		
		try {
			requestObject = jwtRetriever.retrieveJWT(requestURI);
			
		} catch (IOException e) {
		
			// The retrieval cause goes to the log only; the client sees a generic error message.
			ProviderLoggers.AUTHZ_LOG.info("[OP2416] Couldn't retrieve request URI: " + e.getMessage() + ": client_id={} request_uri={}", clientInfo.getID(), requestURI);
			
			// The true flag marks the failure as relating to a remotely retrieved JWT.
			throw new RequestJWTException("JWT retrieval failed or timed out", true);
		}
		
		
		// Validate
		jwtClaimsSet = validate(clientInfo, requestObject, true);
		
		// Cache the JWT claims set
		jwtClaimsCache.cacheRequestJWTClaims(clientInfo.getID(), requestURI, jwtClaimsSet);
		
		// OK
		return jwtClaimsSet;
	}
	
	
	/**
	 * Validates a remote or inline Request JWT.
	 *
	 * @param clientInfo    The information of the resolved client. Must
	 *                      exist, checks for client credentials must have
	 *                      been done previously. Must not be
	 *                      {@code null}.
	 * @param requestObject The Request JWT. Must be a signed JWS object
	 *                      or an unsigned "alg=none" PlainJWT. Not
	 *                      {@code null}.
	 * @param isRemote      {@code true} if the Request JWT has been
	 *                      remotely retrieved, {@code false} if it was
	 *                      delivered inline in the {@code request}
	 *                      parameter.
	 *
	 * @return The claims set.
	 *
	 * @throws RequestJWTException The Request JWT validation failed
	 *                             (with error details).
	 */
	public JWTClaimsSet validate(final OIDCClientInformation clientInfo,
				     final JWT requestObject,
				     final boolean isRemote)
		throws RequestJWTException {
		
		// Verify alg
		RequestJWTCompliance.checkAlgorithm(clientInfo.getOIDCMetadata(), requestObject, isRemote);
		
		
		// A new context per call carries the client information to the key selector and claims
		// verifier.
		try {
			// Validate
			return jwtProcessor.process(requestObject, new RequestJWTContext(clientInfo));
				
		} catch (BadJOSEException e) {
		
			// Bad JOSE input is a client error, logged at info level and reported as an invalid
			// JWT.
			ProviderLoggers.AUTHZ_LOG.info("[OP2414] Request JWT invalid: " + e.getMessage());
			
			throw new RequestJWTException("Invalid JWT", isRemote);
			
		} catch (JOSEException e) {
		
			// A JOSE exception here is treated as an internal provider failure rather than a
			// client error, hence error level and a provider exception.
			ProviderLoggers.AUTHZ_LOG.error("[OP2415] Request JWT invalid: " + e.getMessage());
			
			throw new ProviderException(e.getMessage(), e);
		}
	}
}
