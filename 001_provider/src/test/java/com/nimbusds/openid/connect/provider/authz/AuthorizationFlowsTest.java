/*
 * Drives the authorisation flows end to end against the embedded server. Each test registers its
 * own clients through Flows, plays the login page on the authz-session API, and then uses the
 * resulting code or tokens at the token, userinfo and other endpoints. JWTs are checked through
 * Flows.verifyOP against the OP's published keys. The server and its stored state are shared by
 * every test in the run.
 */
package com.nimbusds.openid.connect.provider.authz;


import java.net.http.HttpResponse;
import java.security.MessageDigest;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.Map;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.openid.connect.provider.Flows;
import com.nimbusds.openid.connect.provider.TestServer;


/**
 * The authorisation flows through the authz-session API, as a login page and
 * a client would drive them.
 */
public class AuthorizationFlowsTest {


	/**
	 * This is the only redirect URI the clients here register. It is never followed: the tests
	 * read the code and other parameters from the session API messages or from the Location
	 * header.
	 */
	static final String CB = "https://t2.example.com/cb";


	@Test
	public void codeFlowWithPKCEToUserInfo()
		throws Exception {

		// Registering userinfo_signed_response_alg RS256 makes the UserInfo endpoint answer with a
		// signed JWT, which the userinfo checks below depend on.
		JSONObject client = Flows.registerClient("{\"redirect_uris\":[\"" + CB + "\"],\"grant_types\":[\"authorization_code\",\"refresh_token\"],"
			+ "\"userinfo_signed_response_alg\":\"RS256\"}");
		String clientID = (String) client.get("client_id");
		String verifier = "t2-verifier-0123456789-0123456789-0123456789";
		// The S256 challenge is the base64url SHA-256 digest of the ASCII verifier. The token
		// request must send this same verifier for the server to match it against the challenge.
		String challenge = Base64URL.encode(MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII))).toString();

		// Flows.code answers the auth prompt with t2-alice and, given no consent JSON, grants the
		// scope and claims that the consent prompt lists.
		String code = Flows.code("response_type=code&client_id=" + clientID + "&redirect_uri=" + Flows.enc(CB)
			+ "&scope=openid%20email&state=s1&nonce=n1&max_age=0&code_challenge_method=S256&code_challenge=" + challenge, "t2-alice");

		HttpResponse<String> resp = Flows.token(client, code, CB, verifier);
		assertEquals(200, resp.statusCode(), resp.body());
		JSONObject tokens = Flows.json(resp.body());
		assertEquals("Bearer", tokens.get("token_type"));
		assertNotNull(tokens.get("refresh_token"));

		// verifyOP picks the verification key from the JWK set by the header's key ID and checks
		// it as an RSA signature, so the ID token must be RSA-signed and carry a kid.
		JWTClaimsSet idToken = Flows.verifyOP((String) tokens.get("id_token"));
		assertEquals(TestServer.uri().toString(), idToken.getIssuer());
		assertEquals("t2-alice", idToken.getSubject());
		assertEquals(clientID, idToken.getAudience().get(0));
		assertEquals("n1", idToken.getClaim("nonce"));
		assertNotNull(idToken.getClaim("auth_time")); // max_age=0 asks for it

		// The access token from the code exchange goes straight to userinfo as a Bearer token.
		resp = TestServer.send("GET", "/userinfo", null, null, "Authorization", "Bearer " + tokens.get("access_token"));
		assertEquals(200, resp.statusCode(), resp.body());
		// The content type begins with application/jwt, not JSON, because of the signing algorithm
		// registered above.
		assertTrue(resp.headers().firstValue("Content-Type").orElseThrow().startsWith("application/jwt"));
		JWTClaimsSet userInfo = Flows.verifyOP(resp.body());
		assertEquals("t2-alice", userInfo.getSubject());
		assertEquals(clientID, userInfo.getAudience().get(0));
	}


	@Test
	public void refreshTokenGrant()
		throws Exception {

		JSONObject client = Flows.registerCodeClient(CB);
		String code = Flows.code("response_type=code&client_id=" + client.get("client_id") + "&redirect_uri=" + Flows.enc(CB) + "&scope=openid", "t2-bob");
		JSONObject tokens = Flows.json(Flows.token(client, code, CB, null).body());

		// The refresh grant reuses client_secret_basic through Flows.tokenRequest, with the
		// refresh token from the first exchange.
		HttpResponse<String> resp = Flows.tokenRequest(client, "grant_type=refresh_token&refresh_token=" + Flows.enc((String) tokens.get("refresh_token")));
		assertEquals(200, resp.statusCode(), resp.body());
		JSONObject refreshed = Flows.json(resp.body());
		assertNotNull(refreshed.get("access_token"));
		assertNotEquals(tokens.get("access_token"), refreshed.get("access_token"));
		// Parsing the access token with verifyOP shows the expectation that access tokens are
		// OP-signed JWTs naming the subject.
		assertEquals("t2-bob", Flows.verifyOP((String) refreshed.get("access_token")).getSubject());
		// rotated: the store's default (test-system.properties), as the consent doesn't say
		assertNotNull(refreshed.get("refresh_token"));
		assertNotEquals(tokens.get("refresh_token"), refreshed.get("refresh_token"));
	}


	@Test
	public void compatibilityV2AndV1()
		throws Exception {

		JSONObject client = Flows.registerCodeClient(CB);
		String query = "{\"query\":\"response_type=code&client_id=" + client.get("client_id") + "&redirect_uri=" + Flows.enc(CB) + "&scope=openid&state=v\"}";

		// v2: the final response is a 302 to the redirect URI
		String sid = (String) Flows.json(Flows.authzSession("v2", "POST", "", query).body()).get("sid");
		// The v2 session is stepped by hand: the auth step's reply is not inspected, and only the
		// consent step's 302 matters.
		Flows.authzSession("v2", "PUT", "/" + sid, "{\"sub\":\"t2-carol\"}");
		HttpResponse<String> resp = Flows.authzSession("v2", "PUT", "/" + sid, "{\"scope\":[\"openid\"]}");
		assertEquals(302, resp.statusCode(), resp.body());
		String location = resp.headers().firstValue("Location").orElseThrow();
		assertTrue(location.startsWith(CB + "?code="), location);
		// The code travels in the Location query, so it is parsed out with Flows.form before the
		// exchange.
		assertNotNull(Flows.token(client, Flows.form(java.net.URI.create(location).getRawQuery()).get("code"), CB, null));

		// v1: "issue_refresh_token": false is honoured
		sid = (String) Flows.json(Flows.authzSession("v1", "POST", "", query).body()).get("sid");
		Flows.authzSession("v1", "PUT", "/" + sid, "{\"sub\":\"t2-carol\"}");
		// The v1 consent sets issue_refresh_token to false, which the token response must reflect
		// by leaving out refresh_token.
		resp = Flows.authzSession("v1", "PUT", "/" + sid, "{\"scope\":[\"openid\"],\"issue_refresh_token\":false}");
		assertEquals(302, resp.statusCode(), resp.body());
		String code = Flows.form(java.net.URI.create(resp.headers().firstValue("Location").orElseThrow()).getRawQuery()).get("code");
		JSONObject tokens = Flows.json(Flows.token(client, code, CB, null).body());
		assertNotNull(tokens.get("access_token"));
		assertNull(tokens.get("refresh_token"));
	}


	@Test
	public void implicitAndHybrid()
		throws Exception {

		JSONObject client = Flows.registerClient("{\"redirect_uris\":[\"" + CB + "\"],\"grant_types\":[\"authorization_code\",\"implicit\"],"
			+ "\"response_types\":[\"id_token token\",\"code id_token\"]}");
		String base = "client_id=" + client.get("client_id") + "&redirect_uri=" + Flows.enc(CB) + "&scope=openid&nonce=n2&state=s2";

		// With response_type id_token token, the parameters come in the fragment. The ID token
		// carries at_hash to bind it to the access token issued beside it.
		JSONObject resp = Flows.authorize("response_type=id_token%20token&" + base, "t2-dave", null);
		assertEquals("fragment", resp.get("mode"));
		Map<String, String> params = Flows.responseParams(resp);
		assertEquals("s2", params.get("state"));
		JWTClaimsSet idToken = Flows.verifyOP(params.get("id_token"));
		assertEquals("n2", idToken.getClaim("nonce"));
		assertNotNull(idToken.getClaim("at_hash"));
		assertEquals(200, TestServer.send("GET", "/userinfo", null, null, "Authorization", "Bearer " + params.get("access_token")).statusCode());

		// For code id_token, no access token comes from the authorisation step. The ID token
		// carries c_hash for the code, which is then exchanged at /token.
		resp = Flows.authorize("response_type=code%20id_token&" + base, "t2-dave", null);
		params = Flows.responseParams(resp);
		assertNull(params.get("access_token"));
		assertNotNull(Flows.verifyOP(params.get("id_token")).getClaim("c_hash"));
		assertEquals(200, Flows.token(client, params.get("code"), CB, null).statusCode());
	}


	@Test
	public void jarm()
		throws Exception {

		JSONObject client = Flows.registerCodeClient(CB);
		// response_mode=jwt wraps the authorisation response in a single OP-signed JWT in the
		// response parameter. Its claims hold iss, aud, state and the code.
		JSONObject resp = Flows.authorize("response_type=code&response_mode=jwt&client_id=" + client.get("client_id") + "&redirect_uri=" + Flows.enc(CB) + "&scope=openid&state=s3", "t2-erin", null);
		JWTClaimsSet jarm = Flows.verifyOP(Flows.responseParams(resp).get("response"));
		assertEquals(TestServer.uri().toString(), jarm.getIssuer());
		assertEquals(client.get("client_id"), jarm.getAudience().get(0));
		assertEquals("s3", jarm.getClaim("state"));
		assertEquals(200, Flows.token(client, (String) jarm.getClaim("code"), CB, null).statusCode());
	}


	@Test
	public void signedRequestObject()
		throws Exception {

		// A fresh 2048-bit RSA key pair is made for each run. Its public JWK is registered inline
		// under the key ID t2-jar, so the OP can find it from the request object's header.
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		KeyPair kp = gen.generateKeyPair();
		RSAKey key = new RSAKey.Builder((RSAPublicKey) kp.getPublic()).privateKey(kp.getPrivate()).keyID("t2-jar").build();
		JSONObject client = Flows.registerClient("{\"redirect_uris\":[\"" + CB + "\"],\"request_object_signing_alg\":\"RS256\","
			+ "\"jwks\":{\"keys\":[" + JSONValue.toJSONString(key.toPublicJWK().toJSONObject()) + "]}}");
		String clientID = (String) client.get("client_id");

		// The request object names the client as iss and the OP's issuer URI as aud. The state is
		// only inside the JWT, so getting jar-state back shows that the signed request was used.
		SignedJWT jar = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID("t2-jar").build(), new JWTClaimsSet.Builder()
			.issuer(clientID).audience(TestServer.uri().toString()).claim("client_id", clientID).claim("response_type", "code")
			.claim("redirect_uri", CB).claim("scope", "openid").claim("state", "jar-state").build());
		jar.sign(new RSASSASigner(key));

		// The outer query repeats response_type, scope and client_id next to the request JWT, but
		// leaves out redirect_uri and state.
		String query = "response_type=code&scope=openid&client_id=" + clientID + "&request=" + jar.serialize();
		Map<String, String> params = Flows.responseParams(Flows.authorize(query, "t2-frank", null));
		assertEquals("jar-state", params.get("state"));
		assertEquals(200, Flows.token(client, params.get("code"), CB, null).statusCode());
	}


	@Test
	public void pushedAuthorizationRequest()
		throws Exception {

		JSONObject client = Flows.registerCodeClient(CB);
		String clientID = (String) client.get("client_id");
		// The pushed request authenticates with HTTP Basic built here from the raw client ID and
		// secret.
		String basic = java.util.Base64.getEncoder().encodeToString((clientID + ":" + client.get("client_secret")).getBytes(StandardCharsets.UTF_8));
		HttpResponse<String> resp = TestServer.send("POST", "/par", "application/x-www-form-urlencoded",
			"response_type=code&scope=openid&state=par-state&redirect_uri=" + Flows.enc(CB), "Authorization", "Basic " + basic);
		assertEquals(201, resp.statusCode(), resp.body());
		String requestURI = (String) Flows.json(resp.body()).get("request_uri");
		// The returned request_uri is a URN. Authorising with only client_id and that URI must
		// bring back the state from the pushed parameters.
		assertTrue(requestURI.startsWith("urn:ietf:params:oauth:request_uri:"), requestURI);

		Map<String, String> params = Flows.responseParams(Flows.authorize("client_id=" + clientID + "&request_uri=" + Flows.enc(requestURI), "t2-grace", null));
		assertEquals("par-state", params.get("state"));
		assertEquals(200, Flows.token(client, params.get("code"), CB, null).statusCode());
	}


	@Test
	public void singleSignOnWithSubjectSession()
		throws Exception {

		JSONObject client = Flows.registerCodeClient(CB);
		String query = "response_type=code&scope=openid&client_id=" + client.get("client_id") + "&redirect_uri=" + Flows.enc(CB);
		// The session is driven by hand rather than through Flows.authorize, so that the
		// sub_session ID in the consent prompt can be captured. The query is embedded in the JSON
		// string without escaping, which works only while it contains no quotes.
		String sid = (String) Flows.json(Flows.authzSession("v3", "POST", "", "{\"query\":\"" + query + "\"}").body()).get("sid");
		JSONObject consentPrompt = Flows.json(Flows.authzSession("v3", "PUT", "/" + sid, "{\"sub\":\"t2-kim\"}").body());
		String subSID = (String) ((JSONObject) consentPrompt.get("sub_session")).get("sid");
		// The consent grants the openid scope and the sub claim, and the token exchange that
		// follows completes the first login.
		String code = Flows.responseParams(Flows.json(Flows.authzSession("v3", "PUT", "/" + sid, "{\"scope\":[\"openid\"],\"claims\":[\"sub\"]}").body())).get("code");
		assertEquals(200, Flows.token(client, code, CB, null).statusCode()); // the consent is recorded with the tokens

		// the login page passes the subject session: no prompts
		JSONObject msg = Flows.json(Flows.authzSession("v3", "POST", "", "{\"query\":\"" + query + "&prompt=none\",\"sub_sid\":\"" + subSID + "\"}").body());
		// With prompt=none and the captured subject session, the first message is already the
		// final response, because both login and consent exist for this client.
		assertEquals("response", msg.get("type"), msg.toJSONString());
		code = Flows.responseParams(msg).get("code");
		assertNotNull(code, msg.toJSONString());
		assertEquals("t2-kim", Flows.verifyOP((String) Flows.json(Flows.token(client, code, CB, null).body()).get("id_token")).getSubject());

		// another client has no consent yet
		String otherQuery = "response_type=code&scope=openid&client_id=" + Flows.registerCodeClient(CB).get("client_id") + "&redirect_uri=" + Flows.enc(CB);
		// A second client has the same subject session but no consent. prompt=none then yields a
		// consent_required error in the response parameters instead of a consent prompt.
		msg = Flows.json(Flows.authzSession("v3", "POST", "", "{\"query\":\"" + otherQuery + "&prompt=none\",\"sub_sid\":\"" + subSID + "\"}").body());
		assertEquals("consent_required", Flows.responseParams(msg).get("error"), msg.toJSONString());
	}
}
