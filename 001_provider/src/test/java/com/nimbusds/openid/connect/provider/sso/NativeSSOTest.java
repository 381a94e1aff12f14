/*
 * Runs the Native SSO flow end to end against the test server: native clients are registered, a
 * subject logs in at one client with the device_sso scope, and the resulting ID token and device
 * secret are exchanged at a second client. The exchange helper builds the token exchange form with
 * the ID token as subject token and the device secret as actor token. The first test checks the
 * ds_hash link between the ID token and the secret, and that refresh still works for both clients.
 * The second test maps each kind of mismatched or forbidden exchange to the error code the server
 * must return.
 */
package com.nimbusds.openid.connect.provider.sso;


import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import net.minidev.json.JSONObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.oauth2.sdk.token.TokenTypeURI;
import com.nimbusds.openid.connect.provider.Flows;


/**
 * OpenID Connect Native SSO: a code flow with device_sso gives a device
 * secret, a token exchange by another client of the group gives it tokens.
 */
public class NativeSSOTest {


	/**
	 * A custom-scheme redirect URI, which registration accepts only because every client here is
	 * native.
	 */
	static final String CB = "com.example.t6:/cb";


	/**
	 * The token exchange grant type URI; only clients that list it may do the exchange.
	 */
	static final String TOKEN_EXCHANGE = "urn:ietf:params:oauth:grant-type:token-exchange";


	/**
	 * grantTypes is spliced raw into the JSON array, so callers pass already-quoted,
	 * comma-separated names; every client asks for the device_sso scope.
	 */
	static JSONObject client(final String grantTypes) throws Exception {
		return Flows.registerClient("{\"application_type\":\"native\",\"redirect_uris\":[\"" + CB + "\"],"
			+ "\"grant_types\":[" + grantTypes + "],\"scope\":\"openid device_sso\"}");
	}


	/** Logs the subject in at the client with device_sso, returns the token response. */
	static JSONObject login(final JSONObject client, final String subject) throws Exception {
		// Requesting device_sso in the authorization is what makes the token response carry a
		// device_secret.
		String code = Flows.code("response_type=code&scope=openid%20device_sso&client_id=" + client.get("client_id")
			+ "&redirect_uri=" + Flows.enc(CB), subject);
		// The null verifier means no PKCE, matching the code request, which sends no challenge.
		HttpResponse<String> resp = Flows.token(client, code, CB, null);
		assertEquals(200, resp.statusCode(), resp.body());
		return Flows.json(resp.body());
	}


	/**
	 * Only openid is requested; the ID token names the subject and the device secret acts as the
	 * actor, each tagged with its type URI.
	 */
	static HttpResponse<String> exchange(final JSONObject client, final String idToken, final String deviceSecret) throws Exception {
		return Flows.tokenRequest(client, "grant_type=" + Flows.enc(TOKEN_EXCHANGE) + "&scope=openid"
			+ "&subject_token=" + Flows.enc(idToken) + "&subject_token_type=" + Flows.enc(TokenTypeURI.ID_TOKEN.getValue())
			+ "&actor_token=" + Flows.enc(deviceSecret) + "&actor_token_type=" + Flows.enc(TokenTypeURI.DEVICE_SECRET.getValue()));
	}


	static void assertError(final String error, final HttpResponse<String> resp) {
		assertEquals(400, resp.statusCode(), resp.body());
		assertEquals(error, Flows.json(resp.body()).get("error"), resp.body());
	}


	@Test
	public void deviceSecretGivesTokensToSecondApp() throws Exception {

		// app1 can only log in; app2 can also redeem the device secret through token exchange.
		JSONObject app1 = client("\"authorization_code\",\"refresh_token\"");
		JSONObject app2 = client("\"authorization_code\",\"refresh_token\",\"" + TOKEN_EXCHANGE + "\"");

		JSONObject tokens = login(app1, "t6-alice");
		String deviceSecret = (String) tokens.get("device_secret");
		assertNotNull(deviceSecret, tokens.toString());
		String idToken = (String) tokens.get("id_token");
		JWTClaimsSet claims = Flows.verifyOP(idToken);
		// ds_hash is the first 16 of the 32 SHA-256 bytes of the ASCII secret, base64url-encoded
		// without padding, so 22 characters.
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(deviceSecret.getBytes(StandardCharsets.US_ASCII));
		assertEquals(Base64URL.encode(Arrays.copyOf(hash, 16)).toString(), claims.getClaim("ds_hash"));
		assertNotNull(claims.getClaim("sid"));

		HttpResponse<String> resp = exchange(app2, idToken, deviceSecret);
		assertEquals(200, resp.statusCode(), resp.body());
		JSONObject tokens2 = Flows.json(resp.body());
		assertNotNull(tokens2.get("access_token"));
		JWTClaimsSet claims2 = Flows.verifyOP((String) tokens2.get("id_token"));
		assertEquals(claims.getSubject(), claims2.getSubject());
		// The new ID token is issued to the exchanging client, not to the client that logged in.
		assertEquals(app2.get("client_id"), claims2.getAudience().get(0));
		// The same device secret backs both ID tokens, so their ds_hash values match.
		assertEquals(claims.getClaim("ds_hash"), claims2.getClaim("ds_hash"));

		// refresh while the native client group session lives
		for (JSONObject[] t: new JSONObject[][]{{app1, tokens}, {app2, tokens2}}) {
			resp = Flows.tokenRequest(t[0], "grant_type=refresh_token&refresh_token=" + Flows.enc((String) t[1].get("refresh_token")));
			assertEquals(200, resp.statusCode(), resp.body());
		}
	}


	@Test
	public void exchangeErrors() throws Exception {

		// Two subjects log in at the same client, giving two unrelated device secrets.
		JSONObject app1 = client("\"authorization_code\"");
		JSONObject app2 = client("\"authorization_code\",\"" + TOKEN_EXCHANGE + "\"");
		JSONObject tokensA = login(app1, "t6-bob");
		JSONObject tokensB = login(app1, "t6-carol");
		String idToken = (String) tokensA.get("id_token");
		String deviceSecret = (String) tokensA.get("device_secret");

		// a device secret that names no session
		assertError("interaction_required", exchange(app2, idToken, deviceSecret + "x"));
		// another subject's device secret, or the same subject's ID token of another device
		assertError("invalid_grant", exchange(app2, idToken, (String) tokensB.get("device_secret")));
		// A second login by the same subject issues a fresh device secret, so the newer ID token's
		// ds_hash no longer matches the first secret.
		JSONObject tokensA2 = login(app1, "t6-bob");
		assertNotEquals(deviceSecret, tokensA2.get("device_secret"));
		assertError("invalid_grant", exchange(app2, (String) tokensA2.get("id_token"), deviceSecret));
		// a tampered ID token, an ID token without ds_hash
		assertError("invalid_grant", exchange(app2, idToken.substring(0, idToken.length() - 4) + "AAAA", deviceSecret));
		// Without device_sso the ID token carries no ds_hash, so it cannot be paired with any
		// device secret.
		String code = Flows.code("response_type=code&scope=openid&client_id=" + app1.get("client_id") + "&redirect_uri=" + Flows.enc(CB), "t6-bob");
		String plainIDToken = (String) Flows.json(Flows.token(app1, code, CB, null).body()).get("id_token");
		assertError("invalid_grant", exchange(app2, plainIDToken, deviceSecret));
		// a client outside the group: not registered for the token exchange grant
		assertError("unauthorized_client", exchange(app1, idToken, deviceSecret));
		// a client whose logins may never be reused (default_max_age 0)
		JSONObject app3 = Flows.registerClient("{\"application_type\":\"native\",\"redirect_uris\":[\"" + CB + "\"],\"default_max_age\":0,"
			+ "\"grant_types\":[\"" + TOKEN_EXCHANGE + "\"],\"scope\":\"openid device_sso\"}");
		// A default_max_age of 0 forbids reusing the earlier authentication, so a new interaction
		// is required.
		assertError("interaction_required", exchange(app3, idToken, deviceSecret));
		// still good
		assertEquals(200, exchange(app2, idToken, deviceSecret).statusCode());
	}
}
