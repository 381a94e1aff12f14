/*
 * Drives the token endpoint over HTTP with the JWT bearer grant, through the shared Flows and
 * JWTBearerClients helpers, and checks status codes, error codes and token contents. Each test
 * registers its own client first. It then posts form bodies built either from the GRANT prefix
 * plus a hand-made assertion or from JWTBearerClients.form. Rejections go through assertError,
 * which expects a 400 with a given OAuth error code.
 */
package com.nimbusds.openid.connect.provider.token.grants;


import java.net.http.HttpResponse;

import net.minidev.json.JSONObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.openid.connect.provider.Flows;
import com.nimbusds.openid.connect.provider.token.JWTBearerClients;


public class JWTBearerGrantTest {


	/**
	 * Form prefix with the URL-encoded grant type and scope "read"; callers append the assertion,
	 * so whatever follows "assertion=" is sent as is.
	 */
	private static final String GRANT = "grant_type=" + Flows.enc(JWTBearerClients.GRANT) + "&scope=read&assertion=";


	/**
	 * Passing the body as the failure message means a wrong status shows the server's error
	 * response rather than just the numbers.
	 */
	private static void assertError(final String error, final HttpResponse<String> resp) {

		assertEquals(400, resp.statusCode(), resp.body());
		assertEquals(error, Flows.json(resp.body()).get("error"));
	}


	@Test
	public void selfIssuedAssertionGetsAnAccessTokenInTheRegisteredScope()
		throws Exception {

		JSONObject client = JWTBearerClients.register("");
		// The request asks for "read admin" and the answer below grants only "read", so a
		// requested value outside the client's registration is dropped rather than failing the
		// request.
		HttpResponse<String> resp = Flows.tokenRequest(client, JWTBearerClients.form(client, "grant-alice", "read admin"));
		assertEquals(200, resp.statusCode(), resp.body());
		JSONObject tokens = Flows.json(resp.body());
		assertEquals("read", tokens.get("scope"));
		assertEquals("Bearer", tokens.get("token_type"));
		// This grant is expected to return an access token with no refresh token.
		assertNull(tokens.get("refresh_token"));
		// The same client authenticates with HTTP Basic at introspection to confirm that the
		// assertion's subject became the token subject.
		JSONObject info = Flows.json(JWTBearerClients.post("/token/introspect", "token=" + tokens.get("access_token"), "Authorization", JWTBearerClients.basic(client)).body());
		assertEquals("grant-alice", info.get("sub"));
	}


	@Test
	public void badAssertionsAndClients()
		throws Exception {

		JSONObject client = JWTBearerClients.register("");
		String id = (String) client.get("client_id");
		// The helper is called with -120 where the signing call below uses 60, and the result is
		// refused as invalid_grant.
		assertError("invalid_grant", Flows.tokenRequest(client, GRANT + JWTBearerClients.assertion(client, "grant-bob", -120)));
		assertError("invalid_grant", Flows.tokenRequest(client, GRANT + JWTBearerClients.sign(new MACSigner(new byte[32]), JWSAlgorithm.HS256, id, "grant-bob", 60)));
		// Issued by another party, no third-party handler
		assertError("invalid_grant", Flows.tokenRequest(client, GRANT + JWTBearerClients.sign(new MACSigner(new byte[32]), JWSAlgorithm.HS256, "https://idp.example.com", "grant-bob", 60)));
		// A value that does not parse as a JWT is also reported as invalid_grant rather than
		// invalid_request.
		assertError("invalid_grant", Flows.tokenRequest(client, GRANT + "not.a.jwt"));

		// A client registered for other grants
		JSONObject codeClient = Flows.registerCodeClient("https://rp.example.com/grant-cb");
		// A client registered only for the code flow is refused with unauthorized_client, even
		// with a well-formed assertion naming it.
		assertError("unauthorized_client", Flows.tokenRequest(codeClient, JWTBearerClients.form(codeClient, "grant-bob", "openid")));
		// ... also when it leaves out client authentication, the assertion naming it
		assertError("unauthorized_client", JWTBearerClients.post("/token", JWTBearerClients.form(codeClient, "grant-bob", "openid")));
		// By contrast, the JWT bearer client's own assertion, posted with no Authorization header,
		// gets a 200, so the assertion alone is enough for it.
		assertEquals(200, JWTBearerClients.post("/token", JWTBearerClients.form(client, "grant-bob", "read")).statusCode());
		// The token exchange grant, not enabled and not registered
		assertError("unauthorized_client", Flows.tokenRequest(client, "grant_type=" + Flows.enc("urn:ietf:params:oauth:grant-type:token-exchange")
			+ "&subject_token=abc&subject_token_type=" + Flows.enc("urn:ietf:params:oauth:token-type:access_token")));
	}
}
