package com.nimbusds.openid.connect.provider.authz.resolvers.jar;

import com.nimbusds.jwt.JWTClaimsSet;

import net.jcip.annotations.Immutable;

/**
 * Retrieved JWT claims set.
 */
@Immutable
final class RetrievedJWTClaimsSet {
    

    /**
     * The origin of a retrieved JWT claims set.
     */
    enum Origin {


        /**
         * Inline in an JWT-secured authorization request (JAR).
         */
        INLINE,


        /**
         * Resolved from the URL in an JWT-secured authorization request
         * (JAR).
         */
        URL,


        /**
         * Cached on a previous valid initial or pushed authorization
         * request (PAR) using the {@code request_uri} parameter.
         */
        CACHE
    }
    
    
    /**
     * The JWT claims set.
     */
    private final JWTClaimsSet jwtClaimsSet;
    
    
    /**
     * The JWT claims set origin.
     */
    private final Origin origin;
    
    
    /**
     * Creates a new retrieved JWT claims set
     *
     * @param jwtClaimsSet The JWT claims set. Must not be {@code null}.
     * @param origin       The origin of the retrieved JWT claims set.
     *                     Must not be {@code null}.
     */
    public RetrievedJWTClaimsSet(final JWTClaimsSet jwtClaimsSet,
                                 final Origin origin) {
        // Both values are required; the origin decides whether the caller caches the claims.
        assert jwtClaimsSet != null;
        this.jwtClaimsSet = jwtClaimsSet;
        assert origin != null;
        this.origin = origin;
    }
    
    
    public JWTClaimsSet getJWTClaimsSet() {
        return jwtClaimsSet;
    }


    public Origin getOrigin() {
        return origin;
    }
}
