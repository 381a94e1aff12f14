package com.nimbusds.openid.connect.provider.token.grants;

import com.nimbusds.oauth2.sdk.token.TokenBindingMethod;
import com.nimbusds.openid.connect.provider.common.request.context.RequestContext;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Token binding method resolver.
 */
public class TokenBindingMethodResolver {
    /**
     * Resolves the requested binding methods for an access token.
     *
     * @param requestCtx The request context. Must not be {@code null}.
     *
     * @return The requested token binding methods for an access token, empty
     *         set if none.
     */
    public static Set<TokenBindingMethod> resolve(final RequestContext requestCtx) {
        
        // A set keeps each method at most once, whatever the request carries.
        Set<TokenBindingMethod> methods = new HashSet<>();
        
        if (requestCtx.getClientX509CertificateConfirmation() != null) {
            // Request to bind with doing mutual TLS
            methods.add(TokenBindingMethod.MTLS);
        }
        
        if (requestCtx.getVerifiedJWKThumbprintConfirmation() != null) {
            // Request to bind with DPoP
            methods.add(TokenBindingMethod.DPOP);
        }
        
        // Both checks are independent, so a request carrying both an mTLS certificate confirmation
        // and a verified DPoP key thumbprint yields both methods. With neither present the result
        // is an empty, unmodifiable set, never null.
        return Collections.unmodifiableSet(methods);
    }
}
