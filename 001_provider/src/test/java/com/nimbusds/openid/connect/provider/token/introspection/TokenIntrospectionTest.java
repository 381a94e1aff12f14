/*
 * Exercises the token introspection endpoint over HTTP. Tokens are minted with
 * JWTBearerClients.accessToken for a freshly registered client, then posted to /token/introspect
 * through the introspect helper with whatever header pairs a test supplies. The tests cover the
 * plain JSON answer, the signed JWT answer chosen by the Accept header, the reply for an unknown
 * token, and the checks on the caller's Basic or Bearer credentials.
 */
package com.nimbusds.openid.connect.provider.token.introspection;


import java.net.http.HttpResponse;

import net.minidev.json.JSONObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.openid.connect.provider.Flows;
import com.nimbusds.openid.connect.provider.TestServer;
import com.nimbusds.openid.connect.provider.token.JWTBearerClients;


public class TokenIntrospectionTest {


	/**
	 * Header names and values alternate in the varargs, e.g. "Authorization", "Basic ..." and then
	 * "Accept", "...", and are passed through unchanged.
	 */
	private static HttpResponse<String> introspect(final String token, final String... headers)
		throws Exception {

		return JWTBearerClients.post("/token/introspect", "token=" + token, headers);
	}


	@Test
	public void activeTokenAsJSONAndAsSignedJWT()
		throws Exception {

		JSONObject client = JWTBearerClients.register("");
		String at = JWTBearerClients.accessToken(client, "intro-alice", "read");

		// The same client that owns the token introspects it with HTTP Basic, so its credentials
		// serve as caller authentication.
		JSONObject info = Flows.json(introspect(at, "Authorization", JWTBearerClients.basic(client)).body());
		assertEquals(true, info.get("active"));
		assertEquals("intro-alice", info.get("sub"));
		assertEquals("read", info.get("scope"));
		assertEquals(client.get("client_id"), info.get("client_id"));
		assertEquals("Bearer", info.get("token_type"));

		// Only the Accept header differs from the call above, so it alone selects the signed JWT
		// response.
		HttpResponse<String> resp = introspect(at, "Authorization", JWTBearerClients.basic(client), "Accept", "application/token-introspection+jwt");
		assertEquals(200, resp.statusCode());
		assertTrue(resp.headers().firstValue("Content-Type").orElse("").startsWith("application/token-introspection+jwt"));
		SignedJWT jwt = SignedJWT.parse(resp.body());
		assertEquals("token-introspection+jwt", jwt.getHeader().getType().toString());
		JWKSet jwks = JWKSet.parse(TestServer.send("GET", "/jwks.json", null, null).body());
		// The verification key is picked from the provider's /jwks.json by the JWT's key ID; the
		// cast expects that key to be RSA.
		assertTrue(jwt.verify(new RSASSAVerifier((RSAKey) jwks.getKeyByKeyId(jwt.getHeader().getKeyID()))));
		assertEquals(TestServer.uri().toString(), jwt.getJWTClaimsSet().getIssuer());
		// The JWT is addressed to the calling client, not to the token's audience.
		assertEquals(client.get("client_id"), jwt.getJWTClaimsSet().getAudience().get(0));
		// The token_introspection claim must equal, member for member, the plain JSON answer from
		// the first call.
		assertEquals(info, new JSONObject(jwt.getJWTClaimsSet().getJSONObjectClaim("token_introspection")));
	}


	@Test
	public void inactiveTokenDisclosesNothing()
		throws Exception {

		JSONObject client = JWTBearerClients.register("");
		HttpResponse<String> resp = introspect("no-such-token", "Authorization", JWTBearerClients.basic(client));
		assertEquals(200, resp.statusCode());
		// An unknown token is still a 200, and the exact body check proves that no other member
		// besides active=false is returned.
		assertEquals("{\"active\":false}", resp.body());
	}


	@Test
	public void callerMustAuthenticateAndHoldTheIntrospectionScope()
		throws Exception {

		JSONObject client = JWTBearerClients.register("");
		String at = JWTBearerClients.accessToken(client, "intro-bob", "read");

		// With no Authorization header at all the request is rejected as invalid_request (400),
		// not as invalid_client.
		HttpResponse<String> resp = introspect(at);
		assertEquals(400, resp.statusCode());
		assertEquals("invalid_request", Flows.json(resp.body()).get("error"));

		// The copy keeps the real client_id and changes only the secret, so the 401 below comes
		// from the secret check alone.
		JSONObject badSecret = new JSONObject(client);
		badSecret.put("client_secret", "bad-secret-bad-secret-bad-secret-bad");
		resp = introspect(at, "Authorization", JWTBearerClients.basic(badSecret));
		assertEquals(401, resp.statusCode());
		assertEquals("invalid_client", Flows.json(resp.body()).get("error"));

		// Registered without the introspection scope
		JSONObject other = Flows.registerClient("{\"grant_types\":[\"" + JWTBearerClients.GRANT + "\"],\"scope\":\"read\"}");
		// This client authenticates correctly but its registered scope holds only "read", so it is
		// denied with 403 access_denied.
		resp = introspect(at, "Authorization", JWTBearerClients.basic(other));
		assertEquals(403, resp.statusCode());
		assertEquals("access_denied", Flows.json(resp.body()).get("error"));

		// Bearer authorisation: a token with the introspection scope is let in, one without not
		String reader = JWTBearerClients.accessToken(client, "intro-rs", "urn:c2id:introspection_endpoint");
		// A bearer token whose scope is the introspection endpoint value may introspect another
		// token and sees it as active.
		assertEquals(true, Flows.json(introspect(at, "Authorization", "Bearer " + reader).body()).get("active"));
		// The token being introspected carries only "read", so using it as the bearer credential
		// gives 403 insufficient_scope.
		resp = introspect(at, "Authorization", "Bearer " + at);
		assertEquals(403, resp.statusCode());
		assertEquals("insufficient_scope", Flows.json(resp.body()).get("error"));
		// An unknown bearer token is treated as failed authentication (401), not as missing scope.
		assertEquals(401, introspect(at, "Authorization", "Bearer no-such-token").statusCode());
	}
}
