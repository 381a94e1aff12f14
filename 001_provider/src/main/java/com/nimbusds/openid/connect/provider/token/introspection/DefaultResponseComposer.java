/*
 * Turns a resolved access token authorisation into an introspection success response. A null
 * authorisation gives a response with only the inactive flag; otherwise a JSON object is filled
 * member by member from the authorisation, with the context's issuer as a fallback, and then
 * wrapped as the response.
 */
package com.nimbusds.openid.connect.provider.token.introspection;

import com.nimbusds.oauth2.sdk.TokenIntrospectionSuccessResponse;
import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.openid.connect.provider.spi.tokens.AccessTokenAuthorization;
import com.nimbusds.openid.connect.provider.spi.tokens.introspection.TokenIntrospectionContext;
import com.nimbusds.openid.connect.provider.spi.tokens.introspection.TokenIntrospectionResponseComposer;

import net.jcip.annotations.ThreadSafe;
import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The default token introspection response composer (RFC 7662), used when
 * no plug-in composer is enabled. An active token gets the {@code scope},
 * {@code client_id}, {@code token_type}, {@code exp}, {@code sub},
 * {@code iss}, {@code aud} and {@code cnf} members.
 */
@ThreadSafe
public class DefaultResponseComposer implements TokenIntrospectionResponseComposer {
	
	
	@Override
	public TokenIntrospectionSuccessResponse compose(final @Nullable AccessTokenAuthorization tokenAuthz,
							 final TokenIntrospectionContext context) {
		
		// With no authorisation the response holds just active set to false and none of the
		// members built below.
		if (tokenAuthz == null) {
			return new TokenIntrospectionSuccessResponse.Builder(false).build();
		}
		
		JSONObject o = new JSONObject();
		o.put("active", true);
		
		if (tokenAuthz.getScope() != null) {
			o.put("scope", tokenAuthz.getScope().toString());
		}
		
		o.put("client_id", tokenAuthz.getClientID().getValue());
		// The token type follows the key binding: a JWK thumbprint confirmation makes it DPoP,
		// otherwise it is Bearer, even when the token is bound to a client certificate.
		o.put("token_type", tokenAuthz.getJWKThumbprintConfirmation() != null ? "DPoP" : "Bearer");
		
		if (tokenAuthz.getExpirationTime() != null) {
			o.put("exp", tokenAuthz.getExpirationTime().getEpochSecond());
		}
		
		o.put("sub", tokenAuthz.getSubject().getValue());
		
		// The issuer stored with the token wins; the context's issuer is used only when the token
		// has none, and when both are null the iss member is left out.
		if (tokenAuthz.getIssuer() != null) {
			o.put("iss", tokenAuthz.getIssuer().getValue());
		} else if (context.getIssuer() != null) {
			o.put("iss", context.getIssuer().getValue());
		}
		
		// A null or empty audience list leaves aud out; otherwise each value is copied in list
		// order into a JSON array, so even a single audience appears as an array.
		if (tokenAuthz.getAudienceList() != null && ! tokenAuthz.getAudienceList().isEmpty()) {
			JSONArray aud = new JSONArray();
			for (Audience a: tokenAuthz.getAudienceList()) {
				aud.add(a.getValue());
			}
			o.put("aud", aud);
		}
		
		// Both bindings can be present together, giving cnf both x5t#S256 and jkt; cnf is added
		// only when at least one of them is set.
		JSONObject cnf = new JSONObject();
		if (tokenAuthz.getClientCertificateConfirmation() != null) {
			cnf.put("x5t#S256", tokenAuthz.getClientCertificateConfirmation().getValue().toString());
		}
		if (tokenAuthz.getJWKThumbprintConfirmation() != null) {
			cnf.put("jkt", tokenAuthz.getJWKThumbprintConfirmation().getValue().toString());
		}
		if (! cnf.isEmpty()) {
			o.put("cnf", cnf);
		}
		
		return new TokenIntrospectionSuccessResponse(o);
	}
}
