package com.nimbusds.openid.connect.provider.par;

import com.nimbusds.oauth2.sdk.PushedAuthorizationRequest;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.openid.connect.provider.clientauth.ClientIDResolver;

import net.jcip.annotations.Immutable;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The PAR endpoint client ID resolver is used for retrieving the client ID
 * from the {@link com.nimbusds.oauth2.sdk.PushedAuthorizationRequest} using
 * its client authentication (if present), or its embedded authorisation
 * request.
 */
@Immutable
public class PAREndpointClientIDResolver implements ClientIDResolver {
    
    
    /**
     * The client ID.
     */
    private final @Nullable ClientID clientID;
    
    
    /**
     * Creates a new PAR endpoint client ID resolver for the specified PAR
     * request.
     *
     * @param request The PAR request. Must not be {@code null}.
     */
    public PAREndpointClientIDResolver(final PushedAuthorizationRequest request) {
        // Client authentication takes priority. Without it, the client ID comes from the embedded
        // authorisation request. The result may be null.
        if (request.getClientAuthentication() != null) {
            clientID = request.getClientAuthentication().getClientID();
        } else {
            clientID = request.getAuthorizationRequest().getClientID();
        }
    }
    
    
    @Override
    public @Nullable ClientID getClientID() {
        return clientID;
    }
}
