/*
 * Runs DPoP end to end against the test server. A client obtains DPoP-bound tokens at the token
 * endpoint, and the userinfo endpoint accepts them only with a matching proof. Introspection
 * reports the key binding. The tests also expect replayed, mismatched and missing proofs to be
 * rejected, and refresh tokens issued to a public client to stay bound to the original key. proof
 * builds each DPoP JWT from a fresh P-256 key made by newKey.
 */
package com.nimbusds.openid.connect.provider.dpop;


import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Date;
import java.util.UUID;

import net.minidev.json.JSONObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.ECDSASigner;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.openid.connect.provider.Flows;
import com.nimbusds.openid.connect.provider.TestServer;
import com.nimbusds.openid.connect.provider.token.JWTBearerClients;


public class DPoPTest {


	/**
	 * Generates a fresh P-256 key pair and keeps the private part, so the same ECKey can both sign
	 * proofs and supply the public JWK for the header.
	 */
	private static ECKey newKey()
		throws Exception {

		var gen = java.security.KeyPairGenerator.getInstance("EC");
		gen.initialize(new java.security.spec.ECGenParameterSpec("secp256r1"));
		var pair = gen.generateKeyPair();
		return new ECKey.Builder(Curve.P_256, (java.security.interfaces.ECPublicKey) pair.getPublic()).privateKey(pair.getPrivate()).build();
	}


	/**
	 * Builds a signed DPoP proof. A random UUID jti makes every call unique, htm and htu bind it
	 * to one method and absolute URI, and iat is now. The header is typed dpop+jwt and embeds only
	 * the public key. Pass accessToken only for resource requests, where the proof must carry ath.
	 */
	static String proof(final ECKey key, final String htm, final String path, final String accessToken)
		throws Exception {

		JWTClaimsSet.Builder claims = new JWTClaimsSet.Builder().jwtID(UUID.randomUUID().toString())
			.claim("htm", htm).claim("htu", TestServer.uri() + path).issueTime(new Date());
		if (accessToken != null) {
			// ath is the base64url SHA-256 of the access token's ASCII bytes, which ties the proof
			// to one token.
			claims.claim("ath", Base64URL.encode(MessageDigest.getInstance("SHA-256").digest(accessToken.getBytes(StandardCharsets.US_ASCII))).toString());
		}
		SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.ES256).type(new JOSEObjectType("dpop+jwt")).jwk(key.toPublicJWK()).build(), claims.build());
		jwt.sign(new ECDSASigner(key));
		return jwt.serialize();
	}


	/**
	 * Expects the given status and the OAuth "error" code in the JSON body.
	 */
	private static void assertError(final int status, final String error, final HttpResponse<String> resp) {

		assertEquals(status, resp.statusCode(), resp.body());
		assertEquals(error, Flows.json(resp.body()).get("error"));
	}


	@Test
	public void boundTokenAtTokenEndpointAndUserInfo()
		throws Exception {

		// The empty string adds no extra metadata, so this client is not required to use DPoP.
		JSONObject client = JWTBearerClients.register("");
		ECKey key = newKey();
		HttpResponse<String> resp = JWTBearerClients.post("/token", JWTBearerClients.form(client, "dpop-alice", "openid offline_access"),
			"Authorization", JWTBearerClients.basic(client), "DPoP", proof(key, "POST", "/token", null));
		assertEquals(200, resp.statusCode(), resp.body());
		JSONObject tokens = Flows.json(resp.body());
		assertEquals("DPoP", tokens.get("token_type"));
		// This access token is bound to key's thumbprint and serves for all the userinfo checks
		// below.
		String at = (String) tokens.get("access_token");

		JSONObject info = Flows.json(JWTBearerClients.post("/token/introspect", "token=" + at, "Authorization", JWTBearerClients.basic(client)).body());
		assertEquals("DPoP", info.get("token_type"));
		// cnf.jkt must equal the key's RFC 7638 thumbprint, which is SHA-256 based, so the binding
		// points to exactly this key.
		assertEquals(key.computeThumbprint().toString(), ((JSONObject) info.get("cnf")).get("jkt"));

		resp = TestServer.send("GET", "/userinfo", null, null, "Authorization", "DPoP " + at, "DPoP", proof(key, "GET", "/userinfo", at));
		assertEquals(200, resp.statusCode(), resp.body());
		assertEquals("dpop-alice", Flows.json(resp.body()).get("sub"));

		// The bound token without a proof, as a bearer token, with another key's proof, without ath, for another
		// method, and a replayed proof
		assertEquals(401, TestServer.send("GET", "/userinfo", null, null, "Authorization", "DPoP " + at).statusCode());
		assertEquals(401, TestServer.send("GET", "/userinfo", null, null, "Authorization", "Bearer " + at).statusCode());
		assertEquals(401, TestServer.send("GET", "/userinfo", null, null, "Authorization", "DPoP " + at, "DPoP", proof(newKey(), "GET", "/userinfo", at)).statusCode());
		assertEquals(401, TestServer.send("GET", "/userinfo", null, null, "Authorization", "DPoP " + at, "DPoP", proof(key, "GET", "/userinfo", null)).statusCode());
		assertEquals(401, TestServer.send("GET", "/userinfo", null, null, "Authorization", "DPoP " + at, "DPoP", proof(key, "POST", "/userinfo", at)).statusCode());
		// The same proof is sent twice: the first use succeeds and the second is rejected by the
		// jti single-use check.
		String used = proof(key, "GET", "/userinfo", at);
		assertEquals(200, TestServer.send("GET", "/userinfo", null, null, "Authorization", "DPoP " + at, "DPoP", used).statusCode());
		assertEquals(401, TestServer.send("GET", "/userinfo", null, null, "Authorization", "DPoP " + at, "DPoP", used).statusCode());
	}


	@Test
	public void tokenEndpointRejectsBadProofs()
		throws Exception {

		JSONObject client = JWTBearerClients.register("");
		ECKey key = newKey();
		String used = proof(key, "POST", "/token", null);
		assertEquals(200, JWTBearerClients.post("/token", JWTBearerClients.form(client, "dpop-bob", "read"), "Authorization", JWTBearerClients.basic(client), "DPoP", used).statusCode());
		// Each rejected proof is one of: the proof already spent on the successful request, a GET
		// proof, a proof for /userinfo, and text that does not parse as a JWT.
		for (String bad: new String[]{used, proof(key, "GET", "/token", null), proof(key, "POST", "/userinfo", null), "not-a-jwt"}) {
			assertError(400, "invalid_dpop_proof", JWTBearerClients.post("/token", JWTBearerClients.form(client, "dpop-bob", "read"),
				"Authorization", JWTBearerClients.basic(client), "DPoP", bad));
		}

		// A client registered for DPoP-bound tokens must send a proof
		JSONObject bound = JWTBearerClients.register(",\"dpop_bound_access_tokens\":true");
		assertError(401, "invalid_client", Flows.tokenRequest(bound, JWTBearerClients.form(bound, "dpop-bob", "read")));
	}


	/**
	 * A public native client gets its code and tokens with a proof from key. Its refresh token
	 * must then be refused without a proof or with another key's proof, and accepted only with
	 * key.
	 */
	@Test
	public void publicClientRefreshTokenIsBoundToTheKey()
		throws Exception {

		String cb = "https://app.example.com/dpop-cb";
		String id = (String) Flows.registerClient("{\"redirect_uris\":[\"" + cb + "\"],\"grant_types\":[\"authorization_code\",\"refresh_token\"],\"token_endpoint_auth_method\":\"none\",\"application_type\":\"native\"}").get("client_id");
		String code = Flows.code("response_type=code&scope=openid&client_id=" + id + "&redirect_uri=" + Flows.enc(cb), "dpop-carol");
		ECKey key = newKey();
		// With token_endpoint_auth_method none, there is no Authorization header, and the DPoP
		// header alone binds the tokens.
		HttpResponse<String> resp = JWTBearerClients.post("/token", "grant_type=authorization_code&client_id=" + id + "&code=" + Flows.enc(code) + "&redirect_uri=" + Flows.enc(cb),
			"DPoP", proof(key, "POST", "/token", null));
		assertEquals(200, resp.statusCode(), resp.body());
		String refresh = "grant_type=refresh_token&client_id=" + id + "&refresh_token=" + Flows.enc((String) Flows.json(resp.body()).get("refresh_token"));

		// Sending no proof gives invalid_grant rather than a client error, since the refresh token
		// itself is bound to the key.
		assertError(400, "invalid_grant", JWTBearerClients.post("/token", refresh));
		assertError(400, "invalid_grant", JWTBearerClients.post("/token", refresh, "DPoP", proof(newKey(), "POST", "/token", null)));
		resp = JWTBearerClients.post("/token", refresh, "DPoP", proof(key, "POST", "/token", null));
		assertEquals(200, resp.statusCode(), resp.body());
		assertEquals("DPoP", Flows.json(resp.body()).get("token_type"));
	}
}
