package com.nimbusds.openid.connect.provider.token;


import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.Date;
import java.util.UUID;

import net.minidev.json.JSONObject;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.openid.connect.provider.Flows;
import com.nimbusds.openid.connect.provider.TestServer;


/**
 * Clients that get tokens with the self-issued JWT bearer grant (the 002
 * plug-in, enabled in test-system.properties), for the token endpoint tests.
 */
public final class JWTBearerClients {


	public static final String GRANT = "urn:ietf:params:oauth:grant-type:jwt-bearer";


	/** Registers a client for the grant; {@code extra} holds more JSON members (",..."), or "". */
	public static JSONObject register(final String extra)
		throws Exception {

		return Flows.registerClient("{\"grant_types\":[\"" + GRANT + "\"],\"scope\":\"openid offline_access email read urn:c2id:introspection_endpoint\"" + extra + "}");
	}


	/** Returns a self-issued assertion for the subject, HMAC'd with the client secret. */
	public static String assertion(final JSONObject client, final String sub, final long expSeconds)
		throws Exception {

		return sign(new MACSigner(((String) client.get("client_secret")).getBytes()), JWSAlgorithm.HS256, (String) client.get("client_id"), sub, expSeconds);
	}


	/** Returns a JWT for the token endpoint, with a fresh jti. */
	public static String sign(final JWSSigner signer, final JWSAlgorithm alg, final String iss, final String sub, final long expSeconds)
		throws Exception {

		Date now = new Date();
		SignedJWT jwt = new SignedJWT(new JWSHeader(alg), new JWTClaimsSet.Builder()
			.issuer(iss).subject(sub).audience(TestServer.uri() + "/token")
			.issueTime(now).expirationTime(new Date(now.getTime() + expSeconds * 1000)).jwtID(UUID.randomUUID().toString())
			.build());
		jwt.sign(signer);
		return jwt.serialize();
	}


	/** The grant form for the subject and scope. */
	public static String form(final JSONObject client, final String sub, final String scope)
		throws Exception {

		return "grant_type=" + Flows.enc(GRANT) + "&scope=" + Flows.enc(scope) + "&assertion=" + assertion(client, sub, 60);
	}


	/** Gets an access token with client_secret_basic, failing on an error. */
	public static String accessToken(final JSONObject client, final String sub, final String scope)
		throws Exception {

		HttpResponse<String> resp = Flows.tokenRequest(client, form(client, sub, scope));
		if (resp.statusCode() != 200) {
			throw new AssertionError(resp.body());
		}
		return (String) Flows.json(resp.body()).get("access_token");
	}


	/** The client_secret_basic header value. */
	public static String basic(final JSONObject client) {

		return "Basic " + Base64.getEncoder().encodeToString((client.get("client_id") + ":" + client.get("client_secret")).getBytes());
	}


	/** Posts a form to the path with the headers (name, value, ...). */
	public static HttpResponse<String> post(final String path, final String form, final String... headers)
		throws Exception {

		return TestServer.send("POST", path, "application/x-www-form-urlencoded", form, headers);
	}


	private JWTBearerClients() {}
}
