/*
 * Exercises the code and refresh token grants at /token through Flows, each test registering fresh
 * code clients on one https redirect URI. query builds the authorization request for a client; the
 * PKCE test appends challenge parameters to it. assertInvalidGrant expects a 400 with
 * invalid_grant, which covers a code used by the wrong client, with the wrong redirect URI, a
 * second time, or with a mismatched PKCE verifier.
 */
package com.nimbusds.openid.connect.provider.token;


import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import net.minidev.json.JSONObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.openid.connect.provider.Flows;


/**
 * The rules of the code and refresh token grants at /token.
 */
public class TokenGrantRulesTest {


	static final String CB = "https://t2.example.com/cb";


	static void assertInvalidGrant(final HttpResponse<String> resp) {
		assertEquals(400, resp.statusCode(), resp.body());
		assertEquals("invalid_grant", Flows.json(resp.body()).get("error"));
	}


	/**
	 * No PKCE challenge is added here, so a later verifier has nothing to match.
	 */
	static String query(final JSONObject client) {
		return "response_type=code&scope=openid&client_id=" + client.get("client_id") + "&redirect_uri=" + Flows.enc(CB);
	}


	@Test
	public void codeIsSingleUseAndBoundToClientAndRedirectURI()
		throws Exception {

		JSONObject client = Flows.registerCodeClient(CB);
		JSONObject other = Flows.registerCodeClient(CB);

		String code = Flows.code(query(client), "t2-judy");
		// The other client has the same redirect URI, so only the client binding makes this fail.
		assertInvalidGrant(Flows.token(other, code, CB, null));
		// Even the failed attempt by the other client consumes the code.
		assertInvalidGrant(Flows.token(client, code, CB, null)); // spent by the failed attempt

		// A fresh code fails when the token request names a redirect URI other than the one in the
		// authorization request.
		assertInvalidGrant(Flows.token(client, Flows.code(query(client), "t2-judy"), "https://t2.example.com/other", null));

		code = Flows.code(query(client), "t2-judy");
		assertEquals(200, Flows.token(client, code, CB, null).statusCode());
		assertInvalidGrant(Flows.token(client, code, CB, null));
	}


	@Test
	public void pkceVerifierMustMatch()
		throws Exception {

		JSONObject client = Flows.registerCodeClient(CB);
		String verifier = "t2-pkce-verifier-0123456789-0123456789-0123456789";
		// The S256 challenge is the base64url SHA-256 of the ASCII verifier.
		String s256 = Base64URL.encode(MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII))).toString();

		String code = Flows.code(query(client) + "&code_challenge_method=S256&code_challenge=" + s256, "t2-judy");
		assertInvalidGrant(Flows.token(client, code, CB, verifier + "x"));

		code = Flows.code(query(client) + "&code_challenge_method=S256&code_challenge=" + s256, "t2-judy");
		// Leaving out the verifier fails when the code was issued with a challenge.
		assertInvalidGrant(Flows.token(client, code, CB, null));

		// the plain method compares the verifier as is
		code = Flows.code(query(client) + "&code_challenge_method=plain&code_challenge=" + verifier, "t2-judy");
		// With plain, sending the hashed value fails, because the server compares the verifier to
		// the challenge as is.
		assertInvalidGrant(Flows.token(client, code, CB, s256));

		// a verifier without a challenge in the request
		code = Flows.code(query(client), "t2-judy");
		assertInvalidGrant(Flows.token(client, code, CB, verifier));
	}


	@Test
	public void refreshTokenBoundToClientAndSecret()
		throws Exception {

		JSONObject client = Flows.registerCodeClient(CB);
		JSONObject other = Flows.registerCodeClient(CB);
		JSONObject tokens = Flows.json(Flows.token(client, Flows.code(query(client), "t2-judy"), CB, null).body());
		String form = "grant_type=refresh_token&refresh_token=" + Flows.enc((String) tokens.get("refresh_token"));

		assertInvalidGrant(Flows.tokenRequest(other, form));
		// The copy keeps the client ID and changes only the secret.
		JSONObject badSecret = new JSONObject(client);
		badSecret.put("client_secret", "t2-wrong-secret");
		HttpResponse<String> resp = Flows.tokenRequest(badSecret, form);
		// A wrong secret fails client authentication with 401 before the refresh token is checked.
		assertEquals(401, resp.statusCode());
		assertEquals("invalid_client", Flows.json(resp.body()).get("error"));
		// The failed attempts did not revoke the refresh token.
		assertEquals(200, Flows.tokenRequest(client, form).statusCode());
	}
}
