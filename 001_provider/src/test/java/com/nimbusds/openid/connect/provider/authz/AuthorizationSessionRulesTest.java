package com.nimbusds.openid.connect.provider.authz;


import java.net.http.HttpResponse;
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
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.openid.connect.provider.Flows;
import com.nimbusds.openid.connect.provider.TestServer;


/**
 * The rules and error paths of the authz-session API.
 */
public class AuthorizationSessionRulesTest {


	static final String CB = "https://t2.example.com/cb";


	static JSONObject start(final String query)
		throws Exception {

		HttpResponse<String> resp = Flows.authzSession("v3", "POST", "", "{\"query\":\"" + query + "\"}");
		assertEquals(200, resp.statusCode(), resp.body());
		return Flows.json(resp.body());
	}


	@Test
	public void apiTokenRequired()
		throws Exception {

		String body = "{\"query\":\"response_type=code\"}";
		HttpResponse<String> resp = TestServer.send("POST", "/authz-session/v3", "application/json", body);
		assertEquals(401, resp.statusCode());
		assertEquals("Bearer", resp.headers().firstValue("WWW-Authenticate").orElseThrow());
		resp = TestServer.send("POST", "/authz-session/v3", "application/json", body, "Authorization", "Bearer dev-logout-api-token");
		assertEquals(401, resp.statusCode());
		assertEquals("invalid_token", Flows.json(resp.body()).get("error"));
		for (String method: new String[]{"GET", "DELETE"}) {
			assertEquals(401, TestServer.send(method, "/authz-session/v3/some-sid", null, null, "Authorization", "Bearer x").statusCode());
		}
		assertEquals(401, TestServer.send("PUT", "/authz-session/v3/some-sid", "application/json", "{\"sub\":\"t2-x\"}").statusCode());
	}


	@Test
	public void malformedRequestsAre400()
		throws Exception {

		for (String version: new String[]{"v3", "v1"}) {
			HttpResponse<String> resp = Flows.authzSession(version, "POST", "", "{bad");
			assertEquals(400, resp.statusCode(), version);
			assertEquals("invalid_request", Flows.json(resp.body()).get("error"));
		}
		assertEquals(400, Flows.authzSession("v3", "POST", "", "{}").statusCode());
		assertEquals(400, Flows.authzSession("v3", "DELETE", "/some-sid?error=bad%20code", null).statusCode());
	}


	@Test
	public void sessionDataKeptToTheEnd()
		throws Exception {

		JSONObject client = Flows.registerCodeClient(CB);
		String query = "response_type=code&scope=openid&client_id=" + client.get("client_id") + "&redirect_uri=" + Flows.enc(CB);
		String sid = (String) Flows.json(Flows.authzSession("v3", "POST", "", "{\"query\":\"" + query + "\",\"data\":{\"a\":\"1\"}}").body()).get("sid");
		assertEquals("{\"a\":\"1\"}", Flows.authzSession("v3", "GET", "/" + sid + "/data", null).body());
		// no body removes the data
		assertEquals(204, Flows.authzSession("v3", "PUT", "/" + sid + "/data", null).statusCode());
		assertEquals("{}", Flows.authzSession("v3", "GET", "/" + sid + "/data", null).body());
		assertEquals(204, Flows.authzSession("v3", "PUT", "/" + sid + "/data", "{\"b\":2}").statusCode());
		assertEquals(404, Flows.authzSession("v3", "PUT", "/t2-no-such-sid/data", "{\"b\":2}").statusCode());
		Flows.authzSession("v3", "PUT", "/" + sid, "{\"sub\":\"t2-lee\"}");
		JSONObject msg = Flows.json(Flows.authzSession("v3", "PUT", "/" + sid, "{\"scope\":[\"openid\"]}").body());
		assertEquals("response", msg.get("type"));
		assertEquals(2, ((Number) ((JSONObject) msg.get("data")).get("b")).intValue());
	}


	@Test
	public void unknownClientAndRedirectURIMismatchAreNotRedirected()
		throws Exception {

		JSONObject client = Flows.registerCodeClient(CB);
		JSONObject msg = start("response_type=code&scope=openid&client_id=t2-no-such-client&redirect_uri=" + Flows.enc(CB));
		assertEquals("error", msg.get("type"));
		assertNull(msg.get("parameters"));

		msg = start("response_type=code&scope=openid&client_id=" + client.get("client_id") + "&redirect_uri=" + Flows.enc("https://evil.example.com/cb"));
		assertEquals("error", msg.get("type"));
		assertEquals("invalid_request", msg.get("error"));
		assertFalse(msg.toJSONString().contains("evil.example.com"));
	}


	@Test
	public void v2KeepsNonASCIIText()
		throws Exception {

		// v2 passes prompts as they are and rewrites a non-redirectable error to status 220 without "type"
		JSONObject client = Flows.registerClient("{\"redirect_uris\":[\"" + CB + "\"],\"client_name\":\"Caf\u00e9 \u20ac\"}");
		String query = "response_type=code&scope=openid&redirect_uri=" + Flows.enc(CB) + "&client_id=";
		String sid = (String) Flows.json(Flows.authzSession("v2", "POST", "", "{\"query\":\"" + query + client.get("client_id") + "\"}").body()).get("sid");
		HttpResponse<String> resp = Flows.authzSession("v2", "PUT", "/" + sid, "{\"sub\":\"t2-ivan\"}");
		assertEquals(200, resp.statusCode());
		assertEquals("Caf\u00e9 \u20ac", ((JSONObject) Flows.json(resp.body()).get("client")).get("name"));

		resp = Flows.authzSession("v2", "POST", "", "{\"query\":\"" + query + "t2-n%C3%B6-such-client\"}");
		assertEquals(220, resp.statusCode());
		JSONObject error = Flows.json(resp.body());
		assertNull(error.get("type"));
		assertTrue(((String) error.get("error_description")).contains("t2-n\u00f6-such-client"), resp.body());
	}


	@Test
	public void consentDeniedEndsSession()
		throws Exception {

		JSONObject client = Flows.registerCodeClient(CB);
		String sid = (String) start("response_type=code&scope=openid&state=dn&client_id=" + client.get("client_id") + "&redirect_uri=" + Flows.enc(CB)).get("sid");
		assertEquals("consent", Flows.json(Flows.authzSession("v3", "PUT", "/" + sid, "{\"sub\":\"t2-ivan\"}").body()).get("type"));

		HttpResponse<String> resp = Flows.authzSession("v3", "DELETE", "/" + sid + "?error=access_denied&error_description=denied", null);
		assertEquals(200, resp.statusCode());
		Map<String, String> params = Flows.responseParams(Flows.json(resp.body()));
		assertEquals("access_denied", params.get("error"));
		assertEquals("dn", params.get("state"));
		assertNull(params.get("code"));

		// the session is gone
		assertEquals(404, Flows.authzSession("v3", "PUT", "/" + sid, "{\"scope\":[\"openid\"]}").statusCode());
		assertEquals(404, Flows.authzSession("v3", "GET", "/" + sid, null).statusCode());
	}


	@Test
	public void promptNoneWithoutSession()
		throws Exception {

		JSONObject client = Flows.registerCodeClient(CB);
		JSONObject msg = start("response_type=code&scope=openid&prompt=none&state=pn&client_id=" + client.get("client_id") + "&redirect_uri=" + Flows.enc(CB));
		assertEquals("response", msg.get("type"));
		Map<String, String> params = Flows.responseParams(msg);
		assertEquals("login_required", params.get("error"));
		assertEquals("pn", params.get("state"));
	}


	@Test
	public void requestErrorsTakeImpliedResponseMode()
		throws Exception {

		JSONObject client = Flows.registerClient("{\"redirect_uris\":[\"" + CB + "\"],\"grant_types\":[\"implicit\"],\"response_types\":[\"id_token\"]}");
		String base = "scope=openid&state=ie&client_id=" + client.get("client_id") + "&redirect_uri=" + Flows.enc(CB);
		for (String query: new String[]{"response_type=id_token&" + base, "response_type=id_token&nonce=n&prompt=bogus&" + base}) {
			JSONObject msg = start(query);
			assertEquals("fragment", msg.get("mode"), query);
			assertEquals("invalid_request", Flows.responseParams(msg).get("error"));
			assertEquals("ie", Flows.responseParams(msg).get("state"));
		}
	}


	@Test
	public void requestObjectSignatureChecked()
		throws Exception {

		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		RSAKey registered = new RSAKey.Builder((RSAPublicKey) gen.generateKeyPair().getPublic()).keyID("t2-jar").build();
		KeyPair kp = gen.generateKeyPair();
		RSAKey signing = new RSAKey.Builder((RSAPublicKey) kp.getPublic()).privateKey(kp.getPrivate()).keyID("t2-jar").build();
		JSONObject client = Flows.registerClient("{\"redirect_uris\":[\"" + CB + "\"],\"request_object_signing_alg\":\"RS256\","
			+ "\"jwks\":{\"keys\":[" + JSONValue.toJSONString(registered.toJSONObject()) + "]}}");
		String clientID = (String) client.get("client_id");

		SignedJWT jar = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID("t2-jar").build(), new JWTClaimsSet.Builder()
			.issuer(clientID).audience(TestServer.uri().toString()).claim("client_id", clientID).claim("response_type", "code")
			.claim("redirect_uri", CB).claim("scope", "openid").build());
		jar.sign(new RSASSASigner(signing));
		JSONObject msg = start("response_type=code&scope=openid&client_id=" + clientID + "&request=" + jar.serialize());
		Map<String, String> params = Flows.responseParams(msg);
		assertEquals("invalid_request_object", params.get("error"));
		assertNull(params.get("code"));
	}
}
