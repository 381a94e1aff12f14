/*
 * Runs a full code flow for one subject, then checks which ways of presenting the resulting access
 * token the UserInfo endpoint accepts or refuses. It ends by revoking the token at the token
 * endpoint and confirming UserInfo then refuses it. Status codes and the WWW-Authenticate header
 * carry the expected outcomes.
 */
package com.nimbusds.openid.connect.provider.userinfo;


import java.net.http.HttpResponse;

import net.minidev.json.JSONObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

import com.nimbusds.openid.connect.provider.Flows;
import com.nimbusds.openid.connect.provider.TestServer;


/**
 * How UserInfo takes and checks the access token.
 */
public class UserInfoRulesTest {


	@Test
	public void accessTokenSourcesAndChecks()
		throws Exception {

		String cb = "https://t2.example.com/cb";
		JSONObject client = Flows.registerCodeClient(cb);
		// The second argument to Flows.code is the subject, which the UserInfo answer below must
		// echo as "sub".
		String code = Flows.code("response_type=code&scope=openid&client_id=" + client.get("client_id") + "&redirect_uri=" + Flows.enc(cb), "t2-mia");
		JSONObject tokens = Flows.json(Flows.token(client, code, cb, null).body());
		String at = (String) tokens.get("access_token");

		// A form-encoded POST body with access_token is accepted as a token source.
		HttpResponse<String> resp = TestServer.send("POST", "/userinfo", "application/x-www-form-urlencoded", "access_token=" + at);
		assertEquals(200, resp.statusCode());
		assertEquals("t2-mia", Flows.json(resp.body()).get("sub"));

		// not in the URI query (by default), nor the ID token, nor other methods
		assertEquals(400, TestServer.send("GET", "/userinfo?access_token=" + at, null, null).statusCode());
		// An ID token presented as a bearer is refused with 401, and the challenge header names
		// invalid_token.
		resp = TestServer.send("GET", "/userinfo", null, null, "Authorization", "Bearer " + tokens.get("id_token"));
		assertEquals(401, resp.statusCode());
		assertTrue(resp.headers().firstValue("WWW-Authenticate").orElseThrow().contains("invalid_token"));
		// PUT is not an allowed method even with a valid token, giving 405 before any token check
		// matters.
		assertEquals(405, TestServer.send("PUT", "/userinfo", null, null, "Authorization", "Bearer " + at).statusCode());

		// a revoked token is refused
		String basic = java.util.Base64.getEncoder().encodeToString((client.get("client_id") + ":" + client.get("client_secret")).getBytes());
		// Revocation authenticates the client with HTTP Basic built from client_id and
		// client_secret joined by a colon.
		assertEquals(200, TestServer.send("POST", "/token/revoke", "application/x-www-form-urlencoded", "token=" + at, "Authorization", "Basic " + basic).statusCode());
		// The same token that worked at the start now gets 401.
		assertEquals(401, TestServer.send("GET", "/userinfo", null, null, "Authorization", "Bearer " + at).statusCode());
	}
}
