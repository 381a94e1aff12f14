/*
 * Tests revocation at /token/revoke and its effect seen through introspection at
 * /token/introspect. The active helper introspects with a client's Basic credentials and reads the
 * active flag. Tokens come either from the JWT bearer grant or from the code flow, for
 * confidential and public clients. The tests check that only the owning client can revoke a token,
 * that revoking a refresh token also deactivates its access token, and that revoking an unknown or
 * foreign token still returns 200.
 */
package com.nimbusds.openid.connect.provider.token;


import java.net.http.HttpResponse;

import net.minidev.json.JSONObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

import com.nimbusds.openid.connect.provider.Flows;


public class TokenRevocationTest {


	private static final String CB = "https://rp.example.com/revoke-cb";


	/**
	 * The cast expects the active member to be present in every introspection response.
	 */
	private static boolean active(final JSONObject introspector, final String token)
		throws Exception {

		return (Boolean) Flows.json(JWTBearerClients.post("/token/introspect", "token=" + token,
			"Authorization", JWTBearerClients.basic(introspector)).body()).get("active");
	}


	@Test
	public void revokedAccessTokenTurnsInactive()
		throws Exception {

		JSONObject client = JWTBearerClients.register("");
		String at = JWTBearerClients.accessToken(client, "revoke-alice", "read");
		// The token client can introspect too, since register gives it the introspection scope.
		assertTrue(active(client, at));

		HttpResponse<String> resp = JWTBearerClients.post("/token/revoke", "token=" + at, "Authorization", JWTBearerClients.basic(client));
		assertEquals(200, resp.statusCode());
		assertFalse(active(client, at));

		// Revocation after introspection
		at = JWTBearerClients.accessToken(client, "revoke-alice", "read");
		// The revoke=true query still reports the token active in that response, and only
		// afterwards is it inactive.
		assertEquals(true, Flows.json(JWTBearerClients.post("/token/introspect?revoke=true", "token=" + at, "Authorization", JWTBearerClients.basic(client)).body()).get("active"));
		assertFalse(active(client, at));

		// RFC 7009: an unknown token is no error
		assertEquals(200, JWTBearerClients.post("/token/revoke", "token=no-such-token", "Authorization", JWTBearerClients.basic(client)).statusCode());
	}


	@Test
	public void revokedRefreshTokenEndsTheAuthorization()
		throws Exception {

		JSONObject client = Flows.registerCodeClient(CB);
		String code = Flows.code("response_type=code&scope=openid&client_id=" + client.get("client_id") + "&redirect_uri=" + Flows.enc(CB), "revoke-bob");
		JSONObject tokens = Flows.json(Flows.token(client, code, CB, null).body());
		// The code flow is used because it yields a refresh token together with the access token.
		String at = (String) tokens.get("access_token"), rt = (String) tokens.get("refresh_token");
		assertNotNull(rt);
		JSONObject introspector = JWTBearerClients.register("");

		// Another client can't revoke them, nor can the client without its secret
		JSONObject other = Flows.registerCodeClient(CB);
		// Another client's revocation answers 200 but changes nothing, so the response does not
		// show whose token it was.
		assertEquals(200, JWTBearerClients.post("/token/revoke", "token=" + rt, "Authorization", JWTBearerClients.basic(other)).statusCode());
		assertTrue(active(introspector, at));
		assertEquals(400, Flows.tokenRequest(other, "grant_type=refresh_token&refresh_token=" + Flows.enc(rt)).statusCode());
		// A confidential client sending only its client_id fails authentication.
		HttpResponse<String> resp = JWTBearerClients.post("/token/revoke", "token=" + rt + "&client_id=" + client.get("client_id"));
		assertEquals(401, resp.statusCode());
		assertEquals("invalid_client", Flows.json(resp.body()).get("error"));

		assertEquals(200, JWTBearerClients.post("/token/revoke", "token=" + rt + "&token_type_hint=refresh_token", "Authorization", JWTBearerClients.basic(client)).statusCode());
		// Revoking the refresh token ends the authorization, so its access token also turns
		// inactive.
		assertFalse(active(introspector, at));
		resp = Flows.tokenRequest(client, "grant_type=refresh_token&refresh_token=" + Flows.enc(rt));
		assertEquals(400, resp.statusCode());
		assertEquals("invalid_grant", Flows.json(resp.body()).get("error"));
	}


	@Test
	public void publicClientRevokesWithItsClientID()
		throws Exception {

		// A native public client with token_endpoint_auth_method none, which identifies itself
		// only by client_id.
		String meta = "{\"redirect_uris\":[\"" + CB + "\"],\"grant_types\":[\"authorization_code\",\"refresh_token\"],\"token_endpoint_auth_method\":\"none\",\"application_type\":\"native\"}";
		String id = (String) Flows.registerClient(meta).get("client_id");
		String code = Flows.code("response_type=code&scope=openid&client_id=" + id + "&redirect_uri=" + Flows.enc(CB), "revoke-erin");
		// The code exchange carries client_id in the form and no credentials.
		HttpResponse<String> resp = JWTBearerClients.post("/token", "grant_type=authorization_code&client_id=" + id + "&code=" + Flows.enc(code) + "&redirect_uri=" + Flows.enc(CB));
		assertEquals(200, resp.statusCode(), resp.body());
		String at = (String) Flows.json(resp.body()).get("access_token"), rt = (String) Flows.json(resp.body()).get("refresh_token");
		JSONObject introspector = JWTBearerClients.register("");
		String refresh = "grant_type=refresh_token&client_id=" + id + "&refresh_token=" + Flows.enc(rt);

		// Another public client's ID doesn't revoke it
		String otherID = (String) Flows.registerClient(meta).get("client_id");
		// Another public client's ID gets 200 yet leaves the token active.
		assertEquals(200, JWTBearerClients.post("/token/revoke", "client_id=" + otherID + "&token=" + Flows.enc(rt)).statusCode());
		assertTrue(active(introspector, at));

		assertEquals(200, JWTBearerClients.post("/token/revoke", "client_id=" + id + "&token=" + Flows.enc(rt)).statusCode());
		assertFalse(active(introspector, at));
		// The revoked refresh token can no longer be used.
		assertEquals(400, JWTBearerClients.post("/token", refresh).statusCode());
	}
}
