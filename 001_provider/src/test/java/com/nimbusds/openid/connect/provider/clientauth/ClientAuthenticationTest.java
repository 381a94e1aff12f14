/*
 * Checks over HTTP how the token endpoint authenticates clients: client_secret_basic,
 * client_secret_post, client_secret_jwt and private_key_jwt, each with a passing request and
 * failing ones. Clients are registered and forms are built through JWTBearerClients, and every
 * request goes through token(). Failures must come back as 401 with error invalid_client. The last
 * test also checks that a failed client authentication at the token endpoint makes the
 * authorization code unusable for the correct client.
 */
package com.nimbusds.openid.connect.provider.clientauth;


import java.net.http.HttpResponse;
import java.security.KeyPairGenerator;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;

import net.minidev.json.JSONObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.crypto.ECDSASigner;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.openid.connect.provider.Flows;
import com.nimbusds.openid.connect.provider.token.JWTBearerClients;


public class ClientAuthenticationTest {


	/**
	 * Suffix added to a grant form; it ends with "&client_assertion=", so the signed client JWT is
	 * appended directly after it.
	 */
	private static final String ASSERTION_TYPE = "&client_assertion_type=" + Flows.enc("urn:ietf:params:oauth:client-assertion-type:jwt-bearer") + "&client_assertion=";


	/**
	 * Makes a new random P-256 key pair on every call, so two calls with the same kid give
	 * different keys; privateKeyJWTWithRegisteredKeys relies on this.
	 */
	static ECKey ecKey(final String kid)
		throws Exception {

		KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
		gen.initialize(new ECGenParameterSpec("secp256r1"));
		var pair = gen.generateKeyPair();
		return new ECKey.Builder(Curve.P_256, (ECPublicKey) pair.getPublic()).privateKey((ECPrivateKey) pair.getPrivate()).keyID(kid).build();
	}


	/**
	 * Posts the form to /token; the extra arguments are header name and value pairs, such as
	 * "Authorization" followed by its value.
	 */
	private static HttpResponse<String> token(final String form, final String... headers)
		throws Exception {

		return JWTBearerClients.post("/token", form, headers);
	}


	private static void assertInvalidClient(final HttpResponse<String> resp) {

		// The response body is passed as the failure message, so a wrong status shows the server's
		// error text.
		assertEquals(401, resp.statusCode(), resp.body());
		assertEquals("invalid_client", Flows.json(resp.body()).get("error"));
	}


	@Test
	public void secretBasicAndPost()
		throws Exception {

		JSONObject basic = JWTBearerClients.register("");
		String grant = JWTBearerClients.form(basic, "auth-alice", "read");
		assertEquals(200, token(grant, "Authorization", JWTBearerClients.basic(basic)).statusCode());
		// Not the registered method
		assertInvalidClient(token(grant + "&client_id=" + basic.get("client_id") + "&client_secret=" + basic.get("client_secret")));
		// Copies the registered client and swaps in a wrong secret, so the Basic header names a
		// real client ID with a bad secret.
		JSONObject bad = new JSONObject(basic);
		bad.put("client_secret", "wrong-secret-wrong-secret-wrong-secret");
		HttpResponse<String> resp = token(grant, "Authorization", JWTBearerClients.basic(bad));
		assertInvalidClient(resp);
		// A failed Basic authentication must also send back a WWW-Authenticate challenge.
		assertTrue(resp.headers().firstValue("WWW-Authenticate").isPresent());

		// This client is registered for client_secret_post, so the ID and secret go in the form
		// body instead of a header.
		JSONObject post = JWTBearerClients.register(",\"token_endpoint_auth_method\":\"client_secret_post\"");
		grant = JWTBearerClients.form(post, "auth-alice", "read");
		assertEquals(200, token(grant + "&client_id=" + post.get("client_id") + "&client_secret=" + post.get("client_secret")).statusCode());
		assertInvalidClient(token(grant + "&client_id=" + post.get("client_id") + "&client_secret=wrong-secret-wrong-secret-wrong"));
	}


	@Test
	public void clientSecretJWTExpiredAndReplayed()
		throws Exception {

		JSONObject client = JWTBearerClients.register(",\"token_endpoint_auth_method\":\"client_secret_jwt\"");
		String id = (String) client.get("client_id");
		// The HMAC key is the registered client secret's bytes, so the server can check the JWT
		// with the secret it stored.
		JWSSigner signer = new MACSigner(((String) client.get("client_secret")).getBytes());
		String grant = JWTBearerClients.form(client, "auth-bob", "read");

		// As these calls show, the last argument acts as an expiry offset in seconds: 60 is
		// accepted, -120 fails as expired, and 7200 fails as too far ahead.
		String auth = JWTBearerClients.sign(signer, JWSAlgorithm.HS256, id, id, 60);
		assertEquals(200, token(grant + ASSERTION_TYPE + auth).statusCode());
		// Sends the same client assertion a second time with a new grant form; it is rejected as a
		// replay.
		assertInvalidClient(token(JWTBearerClients.form(client, "auth-bob", "read") + ASSERTION_TYPE + auth));
		assertInvalidClient(token(grant + ASSERTION_TYPE + JWTBearerClients.sign(signer, JWSAlgorithm.HS256, id, id, -120)));
		// Expiring further ahead than op.token.authJWTExpMaxAhead (1 h)
		assertInvalidClient(token(grant + ASSERTION_TYPE + JWTBearerClients.sign(signer, JWSAlgorithm.HS256, id, id, 7200)));
		// A correctly formed HS256 assertion signed with a key other than the client's secret must
		// fail.
		assertInvalidClient(token(grant + ASSERTION_TYPE + JWTBearerClients.sign(new MACSigner(new byte[32]), JWSAlgorithm.HS256, id, id, 60)));
	}


	@Test
	public void privateKeyJWTWithRegisteredKeys()
		throws Exception {

		ECKey key = ecKey("k1");
		// The public half of the key is registered inline as jwks, and ES256 is fixed as the only
		// signing algorithm for token endpoint authentication.
		JSONObject client = JWTBearerClients.register(",\"token_endpoint_auth_method\":\"private_key_jwt\",\"token_endpoint_auth_signing_alg\":\"ES256\",\"jwks\":{\"keys\":[" + key.toPublicJWK().toJSONString() + "]}");
		String id = (String) client.get("client_id");
		// The JWT bearer grant assertion is signed with the same registered key; the client
		// assertion added below is a separate JWT.
		String grant = "grant_type=" + Flows.enc(JWTBearerClients.GRANT) + "&scope=read&assertion="
			+ JWTBearerClients.sign(new ECDSASigner(key), JWSAlgorithm.ES256, id, "auth-carol", 60);

		HttpResponse<String> resp = token(grant + ASSERTION_TYPE + JWTBearerClients.sign(new ECDSASigner(key), JWSAlgorithm.ES256, id, id, 60));
		assertEquals(200, resp.statusCode(), resp.body());
		// A new key with the same kid "k1" is not the registered key, so its signature must not
		// verify.
		assertInvalidClient(token(grant + ASSERTION_TYPE + JWTBearerClients.sign(new ECDSASigner(ecKey("k1")), JWSAlgorithm.ES256, id, id, 60)));
	}


	@Test
	public void failedClientAuthenticationRevokesTheCode()
		throws Exception {

		String cb = "https://rp.example.com/auth-cb";
		JSONObject client = Flows.registerCodeClient(cb);
		// Gets an authorization code for the registered redirect URI; the secret check only
		// happens later, at the token endpoint.
		String code = Flows.code("response_type=code&scope=openid&client_id=" + client.get("client_id") + "&redirect_uri=" + Flows.enc(cb), "auth-dave");
		JSONObject bad = new JSONObject(client);
		bad.put("client_secret", "wrong-secret-wrong-secret-wrong-secret");
		// The first redemption uses the wrong secret and fails at client authentication.
		assertInvalidClient(Flows.token(bad, code, cb, null));
		// The correct client then gets invalid_grant, which shows the failed attempt used up or
		// revoked the code.
		HttpResponse<String> resp = Flows.token(client, code, cb, null);
		assertEquals(400, resp.statusCode());
		assertEquals("invalid_grant", Flows.json(resp.body()).get("error"));
	}
}
