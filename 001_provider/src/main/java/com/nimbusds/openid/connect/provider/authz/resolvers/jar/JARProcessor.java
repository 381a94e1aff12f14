package com.nimbusds.openid.connect.provider.authz.resolvers.jar;

import com.nimbusds.common.log.LogSanitizer;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.KeySourceException;
import com.nimbusds.jose.proc.BadJOSEException;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.proc.BadJWTException;
import com.nimbusds.oauth2.sdk.AuthorizationRequest;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.authz.AuthorizationEndpointConfiguration;
import com.nimbusds.openid.connect.provider.authz.ClientContext;
import com.nimbusds.openid.connect.provider.authz.resolvers.jar.jwt.AcceptingUnsecuredJWTProcessor;
import com.nimbusds.openid.connect.provider.authz.resolvers.jar.jwt.EncryptedJARKeySelector;
import com.nimbusds.openid.connect.provider.authz.resolvers.jar.jwt.JARClaimsSetVerifier;
import com.nimbusds.openid.connect.provider.authz.resolvers.jar.jwt.JARContext;
import com.nimbusds.openid.connect.provider.authz.resolvers.jar.jwt.SignedJARKeySelector;
import com.nimbusds.openid.connect.provider.authz.resolvers.jar.jwt.WrappedOAuth2Exception;
import com.nimbusds.openid.connect.provider.par.PARURI;
import com.nimbusds.openid.connect.provider.reg.resources.jwks.RemoteClientJWKSetSource;
import com.nimbusds.openid.connect.provider.reg.resources.retrieval.RemoteJWTRetriever;
import com.nimbusds.openid.connect.provider.reg.store.RequestJWTClaims;
import com.nimbusds.openid.connect.provider.reg.store.RequestJWTClaimsCache;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.utils.LogUtils;

import java.io.IOException;
import java.net.URI;

import net.jcip.annotations.ThreadSafe;

/**
 * Processor of JWT-secured authorisation requests (JAR) and PAR URIs.
 */
@ThreadSafe
public class JARProcessor {
    
    
    /**
     * The JWT retriever.
     */
    private final RemoteJWTRetriever jwtRetriever;
    
    
    /**
     * The JWT claims cache.
     */
    private final RequestJWTClaimsCache jwtClaimsCache;
    
    
    /**
     * The client JWK set source.
     */
    private final RemoteClientJWKSetSource clientJWKSetSource;
    
    
    /**
     * Creates a new JWT-secured authorisation request (JAR)
     * processor.
     *
     * @param jwtRetriever     The JWT retriever. Must not be
     *                         {@code null}.
     * @param jwtClaimsCache   The JWT claims cache. Must not be
     *                         {@code null}.
     * @param clientJWKSetSource The client JWK set source. Must not be
     *                         {@code null}.
     */
    public JARProcessor(final RemoteJWTRetriever jwtRetriever,
                        final RequestJWTClaimsCache jwtClaimsCache,
                        final RemoteClientJWKSetSource clientJWKSetSource) {
        assert jwtRetriever != null;
        this.jwtRetriever = jwtRetriever;
        assert jwtClaimsCache != null;
        this.jwtClaimsCache = jwtClaimsCache;
        assert clientJWKSetSource != null;
        this.clientJWKSetSource = clientJWKSetSource;
    }
    
    
    /**
     * Creates a new JWT processor for the JWT-secured authorisation
     * requests (JAR).
     *
     * @return The JWT processor.
     */
    private AcceptingUnsecuredJWTProcessor createJWTProcessor() {
        
        // A fresh processor is built for every validate call, so no key selector or verifier state
        // is shared between concurrent requests.
        AcceptingUnsecuredJWTProcessor jwtProcessor = new AcceptingUnsecuredJWTProcessor();
        
        // Signature keys are looked up from the client's JWK set source, with the claims set in
        // view so the key can depend on the client named in it.
        jwtProcessor.setJWTClaimsSetAwareJWSKeySelector(new SignedJARKeySelector(clientJWKSetSource));
        
        jwtProcessor.setJWEKeySelector(new EncryptedJARKeySelector());
        
        jwtProcessor.setJWTClaimsSetVerifier(new JARClaimsSetVerifier());
        
        return jwtProcessor;
    }
    
    
    /**
     * Processes base64url encoded authorisation request JWT (JAR),
     * optionally via pushed authorisation request (PAR) URI.
     *
     * @param authzRequest The authorisation request. Must not be
     *                     {@code null}.
     * @param clientCtx    The client context. Must not be {@code null}.
     * @param tenantCtx    The tenant context. Must not be {@code null}.
     *
     * @return An authorisation request parsed with any additional params
     *         from the JAR claims set included and replaced.
     *
     * @throws GeneralException If JAR processing failed.
     */
    public AuthorizationRequest process(final AuthorizationRequest authzRequest,
                                        final ClientContext clientCtx,
                                        final TenantContext tenantCtx)
        throws GeneralException {
        
        // Without a request or request_uri parameter there is nothing to verify, but tenant and
        // client policy may still demand one, in which case these checks throw.
        if (! authzRequest.specifiesRequestObject()) {
            JARCompliance.ensureJARPresentIfAlwaysRequired(authzRequest, AuthorizationEndpointConfiguration.from(tenantCtx).alwaysRequireSignedRequestJWT);
            // no request JWT
            JARCompliance.ensureSignedJARPresentIfRequired(authzRequest, clientCtx.getOIDCClientInformation().getMetadata());
            return authzRequest;
        }
        
        RetrievedJWTClaimsSet retrievedClaims;

        // Handle and validate the params JWT
        try {
            // A request_uri takes precedence over an inline request object when both are reported;
            // only one source of claims is ever used.
            if (authzRequest.getRequestURI() != null) {
                retrievedClaims = retrieveAndValidate(authzRequest.getRequestURI(), clientCtx, tenantCtx);
            } else {
                retrievedClaims = new RetrievedJWTClaimsSet(
                        validate(authzRequest.getRequestObject(), clientCtx, tenantCtx),
                        RetrievedJWTClaimsSet.Origin.INLINE);
            }
        } catch (JARException e) {
            ProviderLoggers.AUTHZ.info(
                    "[OP2414]{} Invalid request JWT or URI: {}",
                    LogUtils.log(tenantCtx), e.getMessage());
            // JAR failures are logged here once and converted to an error response bound to the
            // original request, so the client gets the proper redirect or error.
            throw e.toGeneralException(authzRequest);
        }
        
        // Perform secure assembly of the final authz request based on the non-secured and secured params
        AuthorizationEndpointConfiguration config = AuthorizationEndpointConfiguration.from(tenantCtx);
        // The secured claims are merged with the plain query parameters according to the separate
        // OAuth and OpenID policies, which decide whether unsecured values may fill gaps or are
        // dropped.
        AuthorizationRequest finalRequest = AuthorizationRequestAssembler.assemble(
                authzRequest,
                retrievedClaims.getJWTClaimsSet(),
                config.oAuthRequestJWTPolicy,
                config.openIDRequestJWTPolicy);
        
        // The check compares the original request, the assembled result and the claims, so it must
        // run after assembly.
        if (config.requireAllParamsInRequestJWT) {
            // Ensure final assembled params match the ones in the JWT claims set
            JARCompliance.ensureAllParametersPresentInJWTClaimsSet(authzRequest,
                    finalRequest,
                    retrievedClaims.getJWTClaimsSet());
        }

        // Only claims freshly fetched from a remote URL are cached; inline claims have no key, and
        // cached claims are already stored. Caching happens last, so a request rejected by
        // assembly or compliance never populates the cache.
        if (RetrievedJWTClaimsSet.Origin.URL.equals(retrievedClaims.getOrigin())) {
            // The JWT was retrieved remotely based on the request URI
            // Cache it to avoid further retrievals
            jwtClaimsCache.cacheRequestJWTClaims(clientCtx.getClientID(),
                    authzRequest.getRequestURI(),
                    retrievedClaims.getJWTClaimsSet(),
                    -1L,
                    tenantCtx);
        }

        return finalRequest;
    }


    /**
     * Retrieves and validates a secured authorisation request (JAR) or
     * returns a cached claims set for a {@code request_uri} parameter.
     *
     * @param requestURI The request URI. Must not be {@code null}.
     * @param clientCtx  The client context. Must not be {@code null}.
     * @param tenantCtx  The tenant context. Must not be {@code null}.
     *
     * @return The retrieved claims set.
     *
     * @throws InvalidRequestURIException    If the {@code request_uri}
     *                                       parameter is invalid over
     *                                       JAR policy or the associated
     *                                       JAR cannot be retrieved or
     *                                       validated.
     * @throws InvalidRequestObjectException If the secured request
     *                                       object can't be validated.
     * @throws GeneralException              If a {@code request_uri}
     *                                       claims set cache error
     *                                       occurs.
     */
    RetrievedJWTClaimsSet retrieveAndValidate(final URI requestURI,
                                              final ClientContext clientCtx,
                                              final TenantContext tenantCtx)
        throws InvalidRequestURIException, InvalidRequestObjectException, GeneralException {
        
        URI keyURI;
        boolean processingPARURI = false;

        // PAR URIs carry an HMAC issued by this server. It is checked before any cache lookup, so
        // a forged or altered URI can never select another request's cached claims.
        if (PARURI.matchesPrefix(requestURI)) {
            // PAR URI
            if (! PARURI.validateHMAC(requestURI, tenantCtx)) {
                ProviderLoggers.AUTHZ.info(
                        "[OP2410]{} PAR URI with invalid HMAC: {}",
                        LogUtils.log(tenantCtx), requestURI);
                throw new InvalidRequestURIException("Invalid PAR URI");
            }
            processingPARURI = true;
            // The cache key is the PAR URI without its HMAC, matching how the pushed request was
            // stored.
            keyURI = PARURI.stripHMAC(requestURI);
        } else {
            // Only request URIs registered for the client are looked up or fetched, and this
            // happens before any outbound network call.
            JARCompliance.ensureRegisteredRequestURI(requestURI, clientCtx.getOIDCClientInformation().getMetadata());
            keyURI = requestURI;
        }

        // Cache hits skip the signature validation, since the claims were validated when first
        // cached; only claims cached for the requesting client count as a hit.
        RequestJWTClaims cachedClaims = jwtClaimsCache.getCachedRequestJWTClaims(keyURI);
        JWTClaimsSet jwtClaimsSet = cachedClaims != null && clientCtx.getClientID().equals(cachedClaims.getClientID()) ? cachedClaims.getClaimsSet() : null;

        if (jwtClaimsSet != null) {
            return new RetrievedJWTClaimsSet(jwtClaimsSet, RetrievedJWTClaimsSet.Origin.CACHE);
        }

        // A PAR URI can only be served from cache; a miss means the pushed request expired or
        // never existed, and it is never fetched remotely.
        if (processingPARURI) {
            ProviderLoggers.AUTHZ.debug(
                    "[OP2411]{} Expired PAR URI: {}",
                    LogUtils.log(tenantCtx), requestURI);
            throw new InvalidRequestURIException("Expired PAR URI");
        }

        JWT requestObject;

        try {
            // Any I/O failure, including a timeout, is reported to the client as an invalid
            // request_uri rather than a server error.
            requestObject = jwtRetriever.retrieveJWT(requestURI);
        } catch (IOException e) {
            ProviderLoggers.AUTHZ.info(
                    "[OP2416]{} Couldn't retrieve request JWT: {}: request_uri={} client_id={}",
                    LogUtils.log(tenantCtx),
                    e.getMessage(),
                    requestURI,
                    LogSanitizer.sanitize(clientCtx.getClientID()));
            throw new InvalidRequestURIException("JWT retrieval failed or timed out: " + requestURI);
        }

        jwtClaimsSet = validate(requestObject, clientCtx, tenantCtx);

        return new RetrievedJWTClaimsSet(jwtClaimsSet, RetrievedJWTClaimsSet.Origin.URL);
    }


    /**
     * Validates a secured authorisation request (JAR) JWT.
     *
     * @param requestObject The request object. Must not be {@code null}.
     * @param clientCtx     The client context. Must not be {@code null}.
     * @param tenantCtx     The tenant context. Must not be {@code null}.
     *
     * @return The validated claims.
     *
     * @throws InvalidRequestObjectException If the secured request
     *                                       object can't be validated.
     * @throws GeneralException              If the JWT processing
     *                                       failed.
     */
    public JWTClaimsSet validate(final JWT requestObject,
                                 final ClientContext clientCtx,
                                 final TenantContext tenantCtx)
        throws InvalidRequestObjectException, GeneralException {
        
        // The JOSE algorithm is checked against tenant configuration before any decryption or key
        // lookup.
        JARCompliance.ensureSupportedJOSEAlgorithm(requestObject,
                JARAlgorithmSupport.from(AuthorizationEndpointConfiguration.from(tenantCtx)));

        // The JAR processing context
        JARContext jarContext = new JARContext(clientCtx, tenantCtx);
        
        // Decrypt and validate the JWT
        
        JWTClaimsSet jarClaims;

        // Catch order matters: BadJWTException must come before BadJOSEException, and
        // KeySourceException before JOSEException, because each is a subclass of the next.
        try {
            // Process the JWT
            jarClaims = createJWTProcessor().process(requestObject, jarContext);

        } catch (BadJWTException e) {
            // Invalid, replayed or expired JWT
            ProviderLoggers.AUTHZ.info(
                    "[OP2423]{} Invalid JAR: {}",
                    LogUtils.log(tenantCtx),
                    e.getMessage());
            throw new InvalidRequestObjectException("JWT claim set rejected: " + e.getMessage(), requestObject);

        } catch (BadJOSEException e) {
            // Invalid JWS, invalid or missing client JWK, unsupported JWS,
            // client not compliant with registered JWS alg
            ProviderLoggers.AUTHZ.info(
                    "[OP2422]{} Invalid JAR: {}",
                    LogUtils.log(tenantCtx),
                    e.getMessage());
            throw new InvalidRequestObjectException("JWT rejected due to bad signature / encryption, " +
                    "incorrect or missing client key, unsupported JWS / JWE algorithm, " +
                    "or client not compliant with registered JWS algorithm", requestObject);

        } catch (WrappedOAuth2Exception e) {

            // JAR authentication error
            ProviderLoggers.AUTHZ.info(
                    "[OP2421]{} {}",
                    LogUtils.log(tenantCtx),
                    e.getMessage());

            // Key selectors and verifiers can only throw JOSE exceptions, so OAuth errors travel
            // wrapped and are unwrapped here to keep their original type.
            if (e.getWrappedException() instanceof InvalidRequestObjectException) {
                throw (InvalidRequestObjectException)e.getWrappedException();
            } else if (e.getWrappedException() instanceof GeneralException) {
                throw (GeneralException)e.getWrappedException();
            } else {
                throw new ProviderException(e.getMessage(), e);
            }

        } catch (KeySourceException e) {
            // Couldn't retrieve client JWK(s)
            ProviderLoggers.AUTHZ.info(
                    "[OP2420]{} Couldn't source client key for JAR: {}",
                    LogUtils.log(tenantCtx),
                    e.getMessage());
            throw new InvalidRequestObjectException("Couldn't source client secret or JWK set", requestObject);

        } catch (JOSEException e) {
            // JWT processing error
            ProviderLoggers.AUTHZ.error(
                    "[OP2415]{} Request JWT processing error: {}",
                    LogUtils.log(tenantCtx),
                    e.getMessage());
            throw new ProviderException(e.getMessage(), e);
        }

        // An unsigned (possibly only encrypted) JWT passes processing, so the tenant-wide
        // signed-JWT requirement is enforced afterwards from the context flag.
        if (AuthorizationEndpointConfiguration.from(tenantCtx).alwaysRequireSignedRequestJWT && ! jarContext.getJWSDetected()) {
            throw new InvalidRequestObjectException("Signed JWT required for all requests", jarClaims);
        }

        return jarClaims;
    }
}
