package com.nimbusds.openid.connect.provider.authz.messages.out;

import com.nimbusds.common.id.SID;
import com.nimbusds.oauth2.sdk.AccessTokenResponse;
import com.nimbusds.openid.connect.sdk.OIDCTokenResponse;

import jakarta.ws.rs.core.Response;

import net.minidev.json.JSONObject;

/**
 * Direct authorisation response to be output by an authorisation endpoint
 * handler.
 */
public final class DirectAuthorizationResponse {


    /**
     * The OpenID Connect token response.
     */
    private final OIDCTokenResponse oidcTokenResponse;


    /**
     * The OAuth 2.0 access token response.
     */
    private final AccessTokenResponse accessTokenResponse;
    
    
    /**
     * The subject SID. Optional, if available will be returned to protect
     * against session lifecycle attacks.
     */
    private final SID subjectSID;
    
    
    /**
     * Creates a new direct authentication response.
     *
     * @param oidcTokenResponse The OpenID Connect token response. May
     *                          optionally contain an ID token. Must not
     *                          be {@code null}.
     * @param subjectSID        The subject SID, {@code null} if not
     *                          available.
     */
    public DirectAuthorizationResponse(final OIDCTokenResponse oidcTokenResponse,
				       final SID subjectSID) {

	// Only one of the two responses is ever set; the serialiser picks the OpenID Connect one first
	// and falls back to the access token response.
	if (oidcTokenResponse == null)
	    throw new IllegalArgumentException("The OpenID Connect token response must not be null");

	this.oidcTokenResponse = oidcTokenResponse;
	// Left null so toJAXRSResponse() can tell which constructor was used.
	this.accessTokenResponse = null;

	this.subjectSID = subjectSID;
    }
    
    
    /**
     * Creates a new direct authentication response.
     *
     * @param accessTokenResponse The OAuth 2.0 access token response.
     *                            Must not be {@code null}.
     * @param subjectSID          The subject SID, {@code null} if not
     *                            available.
     */
    public DirectAuthorizationResponse(final AccessTokenResponse accessTokenResponse,
				       final SID subjectSID) {

	if (accessTokenResponse == null)
	    throw new IllegalArgumentException("The OAuth 2.0 access token response must not be null");

	this.accessTokenResponse = accessTokenResponse;
	// Left null so toJAXRSResponse() takes the OAuth 2.0 branch.
	this.oidcTokenResponse = null;
	
	this.subjectSID = subjectSID;
    }

    
    /**
     * Returns the authentication response for composition in the
     * implicit or hybrid flow response.
     *
     * @return The HTTP response.
     */
    public Response toJAXRSResponse() {

	JSONObject jsonObject;
	
	if (oidcTokenResponse != null)
	    jsonObject = oidcTokenResponse.toJSONObject();
	else
	    jsonObject = accessTokenResponse.toJSONObject();

	// The SID is added as an extra top-level member after the token fields, so a token field named
	// "sub_sid" would be overwritten.
	if (subjectSID != null)
	    jsonObject.put("sub_sid", subjectSID.toString());
	
	// The entity is serialised to a string here, so later changes to the JSON object do not affect
	// the response.
	return Response.status(Response.Status.OK)
		       .type("application/json")
		       .entity(jsonObject.toJSONString())
		       .build();
    }
}
