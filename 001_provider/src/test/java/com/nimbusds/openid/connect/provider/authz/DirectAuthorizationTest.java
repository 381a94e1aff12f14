package com.nimbusds.openid.connect.provider.authz;


import java.net.http.HttpResponse;

import net.minidev.json.JSONObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

import com.nimbusds.openid.connect.provider.Flows;
import com.nimbusds.openid.connect.provider.TestServer;


/**
 * Direct authorisation (/direct-authz/v2 and the v1 compatibility path).
 */
public class DirectAuthorizationTest {


	static HttpResponse<String> post(final String version, final String json, final String token)
		throws Exception {

		return TestServer.send("POST", "/direct-authz/" + version, "application/json; charset=UTF-8", json, "Authorization", "Bearer " + token);
	}


	@Test
	public void directAuthorizationV2AndV1()
		throws Exception {

		JSONObject client = Flows.registerCodeClient("https://t2.example.com/cb");
		String start = "{\"client_id\":\"" + client.get("client_id") + "\",\"sub\":\"t2-heidi\",\"scope\":[\"openid\"]";

		HttpResponse<String> resp = post("v2", start + "}", Flows.AUTHZ_TOKEN);
		assertEquals(200, resp.statusCode(), resp.body());
		JSONObject tokens = Flows.json(resp.body());
		assertEquals("t2-heidi", Flows.verifyOP((String) tokens.get("access_token")).getSubject());
		assertNull(tokens.get("id_token")); // bare subject: no session, claims for UserInfo
		assertNull(tokens.get("refresh_token"));
		// no subject session and no offline_access: UserInfo refuses the token
		resp = TestServer.send("GET", "/userinfo", null, null, "Authorization", "Bearer " + tokens.get("access_token"));
		assertEquals(403, resp.statusCode());
		assertTrue(resp.headers().firstValue("WWW-Authenticate").orElseThrow().contains("insufficient_scope"));

		// v1: "issue_refresh_token" is rewritten to "refresh_token": {"issue": ...}, also with a charset
		resp = post("v1", start + ",\"long_lived\":true,\"issue_refresh_token\":true}", Flows.AUTHZ_TOKEN);
		assertEquals(200, resp.statusCode(), resp.body());
		assertNotNull(Flows.json(resp.body()).get("refresh_token"));

		// claims named without a scope
		resp = post("v2", "{\"client_id\":\"" + client.get("client_id") + "\",\"sub\":\"t2-heidi\",\"claims\":[\"email\"]}", Flows.AUTHZ_TOKEN);
		assertEquals(200, resp.statusCode(), resp.body());
	}


	@Test
	public void rejectsBadTokenAndUnknownClient()
		throws Exception {

		assertEquals(401, post("v2", "{\"client_id\":\"x\",\"sub\":\"t2-heidi\"}", "wrong-token").statusCode());
		HttpResponse<String> resp = post("v2", "{\"client_id\":\"t2-no-such-client\",\"sub\":\"t2-heidi\",\"scope\":[\"openid\"]}", Flows.AUTHZ_TOKEN);
		assertEquals(400, resp.statusCode(), resp.body());
	}
}
