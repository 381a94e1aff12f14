package com.nimbusds.openid.connect.provider.ciba;


import static com.nimbusds.openid.connect.provider.Flows.enc;
import static com.nimbusds.openid.connect.provider.Flows.json;
import static org.junit.jupiter.api.Assertions.*;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

import net.minidev.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.openid.connect.provider.ciba.codecs.CallbackTokenCodec;
import com.nimbusds.openid.connect.provider.Flows;
import com.nimbusds.openid.connect.provider.TestServer;


/**
 * CIBA in poll mode: the client's back-channel request, the device's queue
 * poll and authorisation through the CIBA sessions API, the token grant.
 */
public class CIBAPollTest {


	static final String GRANT = "urn:openid:params:grant-type:ciba";

	/** The queue poll token, its SHA-256 in WEB-INF/cibaRequestQueue.properties. */
	static final String QUEUE_TOKEN = "dev-ciba-queue-api-token";


	static JSONObject registerCIBAClient() throws Exception {
		return Flows.registerClient("{\"grant_types\":[\"" + GRANT + "\"],\"backchannel_token_delivery_mode\":\"poll\"}");
	}


	static HttpResponse<String> ciba(final JSONObject client, final String form) throws Exception {
		return TestServer.send("POST", "/ciba", "application/x-www-form-urlencoded", form, "Authorization", basic(client));
	}


	static String basic(final JSONObject client) {
		return "Basic " + java.util.Base64.getEncoder().encodeToString((client.get("client_id") + ":" + client.get("client_secret")).getBytes());
	}


	static HttpResponse<String> poll(final String subject) throws Exception {
		return TestServer.send("POST", "/ciba-sessions/v1/queue/poll", "application/x-www-form-urlencoded",
			"subject=" + enc(subject), "Authorization", "Bearer " + QUEUE_TOKEN);
	}


	static HttpResponse<String> authorize(final String callbackToken, final String body) throws Exception {
		return TestServer.send("POST", "/ciba-sessions/v1/authorize", "application/json", body, "Authorization", "Bearer " + callbackToken);
	}


	static HttpResponse<String> token(final JSONObject client, final String authReqID) throws Exception {
		return Flows.tokenRequest(client, "grant_type=" + enc(GRANT) + "&auth_req_id=" + enc(authReqID));
	}


	static String error(final HttpResponse<String> resp) {
		return (String) json(resp.body()).get("error");
	}


	@Test
	public void pollFlow() throws Exception {

		JSONObject client = registerCIBAClient();
		String sub = "ciba-" + UUID.randomUUID();

		HttpResponse<String> resp = ciba(client, "scope=openid&login_hint=" + enc(sub) + "&binding_message=W4RD");
		assertEquals(200, resp.statusCode(), resp.body());
		String authReqID = (String) json(resp.body()).get("auth_req_id");
		assertNotNull(authReqID);
		assertTrue(((Number) json(resp.body()).get("expires_in")).longValue() > 0);

		resp = token(client, authReqID);
		assertEquals(400, resp.statusCode());
		assertEquals("authorization_pending", error(resp));

		// The device polls the queue: one pending request, then none
		resp = poll(sub);
		assertEquals(200, resp.statusCode(), resp.body());
		JSONObject pending = json(resp.body());
		assertEquals(sub, pending.get("sub"));
		assertEquals(client.get("client_id"), pending.get("client_id"));
		assertEquals("W4RD", pending.get("binding_message"));
		assertEquals(List.of("openid"), pending.get("scope"));
		assertEquals(204, poll(sub).statusCode());

		String callbackToken = (String) pending.get("callback_token");
		resp = authorize(callbackToken, "{\"sub\":\"" + sub + "\",\"scope\":[\"openid\"]}");
		assertEquals(204, resp.statusCode(), resp.body());

		resp = token(client, authReqID);
		assertEquals(200, resp.statusCode(), resp.body());
		JSONObject tokens = json(resp.body());
		assertNotNull(tokens.get("access_token"));
		var idToken = SignedJWT.parse((String) tokens.get("id_token")).getJWTClaimsSet();
		assertEquals(sub, idToken.getSubject());
		assertEquals(List.of(client.get("client_id")), idToken.getAudience());
		assertEquals(TestServer.uri().toString(), idToken.getIssuer());

		// Used up, also after the callback token is presented again
		authorize(callbackToken, "{\"sub\":\"" + sub + "\",\"scope\":[\"openid\"]}");
		resp = token(client, authReqID);
		assertEquals(400, resp.statusCode());
		assertEquals("invalid_grant", error(resp));
	}


	@Test
	public void idTokenHint() throws Exception {

		JSONObject client = Flows.registerClient("{\"grant_types\":[\"authorization_code\",\"" + GRANT + "\"],\"redirect_uris\":[\"https://t4.example.com/cb\"]}");
		String sub = "ciba-" + UUID.randomUUID();
		String code = Flows.code("response_type=code&scope=openid&client_id=" + client.get("client_id") + "&redirect_uri=" + enc("https://t4.example.com/cb"), sub);
		String idToken = (String) json(Flows.token(client, code, "https://t4.example.com/cb", null).body()).get("id_token");

		HttpResponse<String> resp = ciba(client, "scope=openid&id_token_hint=" + idToken);
		assertEquals(200, resp.statusCode(), resp.body());
		assertEquals(client.get("client_id"), json(poll(sub).body()).get("client_id"));

		// Not issued to the client
		resp = ciba(registerCIBAClient(), "scope=openid&id_token_hint=" + idToken);
		assertEquals(400, resp.statusCode());
		assertEquals("invalid_request", error(resp));
	}


	@Test
	public void requestErrors() throws Exception {

		JSONObject client = registerCIBAClient();
		String sub = "ciba-" + UUID.randomUUID();

		HttpResponse<String> resp = ciba(client, "scope=openid");
		assertEquals(400, resp.statusCode());
		assertEquals("invalid_request", error(resp));

		resp = ciba(client, "scope=openid&login_hint=" + enc(sub) + "&id_token_hint=a.b.c");
		assertEquals(400, resp.statusCode());
		assertEquals("invalid_request", error(resp));

		resp = ciba(client, "scope=openid&login_hint_token=unknown");
		assertEquals(400, resp.statusCode());
		assertEquals("expired_login_hint_token", error(resp));

		resp = ciba(client, "scope=email&login_hint=" + enc(sub));
		assertEquals(400, resp.statusCode());
		assertEquals("invalid_scope", error(resp));

		// A client without the CIBA grant
		JSONObject codeClient = Flows.registerCodeClient("https://t4.example.com/cb");
		resp = ciba(codeClient, "scope=openid&login_hint=" + enc(sub));
		assertEquals(400, resp.statusCode());
		assertEquals("unauthorized_client", error(resp));

		// Unknown auth_req_id, in the form of one and not
		for (String id: List.of("abc.def", "abc")) {
			resp = token(client, id);
			assertEquals(400, resp.statusCode(), id);
			assertEquals("invalid_grant", error(resp), id);
		}

		resp = ciba(client, "scope=openid&login_hint=" + enc(sub) + "&requested_expiry=1801");
		assertEquals(400, resp.statusCode());
		assertEquals("invalid_request", error(resp));

		// Expired before authorisation
		resp = ciba(client, "scope=openid&login_hint=" + enc(sub) + "&requested_expiry=1");
		assertEquals(200, resp.statusCode(), resp.body());
		Thread.sleep(1100);
		resp = token(client, (String) json(resp.body()).get("auth_req_id"));
		assertEquals(400, resp.statusCode());
		assertEquals("expired_token", error(resp));
		assertEquals(204, poll(sub).statusCode());

		// An auth_req_id issued to another client
		String authReqID = (String) json(ciba(client, "scope=openid&login_hint=" + enc(sub)).body()).get("auth_req_id");
		resp = token(registerCIBAClient(), authReqID);
		assertEquals(400, resp.statusCode());
		assertEquals("invalid_grant", error(resp));
	}


	@Test
	public void sessionsAPIErrors() throws Exception {

		JSONObject client = registerCIBAClient();
		String sub = "ciba-" + UUID.randomUUID();
		assertEquals(200, ciba(client, "scope=openid&login_hint=" + enc(sub)).statusCode());

		// Poll: no credentials, a wrong token, no subject
		HttpResponse<String> resp = TestServer.send("POST", "/ciba-sessions/v1/queue/poll", "application/x-www-form-urlencoded", "subject=" + enc(sub));
		assertEquals(401, resp.statusCode());
		assertEquals(List.of("SID", "Bearer"), resp.headers().allValues("WWW-Authenticate"));
		resp = TestServer.send("POST", "/ciba-sessions/v1/queue/poll", "application/x-www-form-urlencoded", "subject=" + enc(sub), "Authorization", "Bearer nope");
		assertEquals(401, resp.statusCode());
		resp = TestServer.send("POST", "/ciba-sessions/v1/queue/poll", "application/x-www-form-urlencoded", "", "Authorization", "Bearer " + QUEUE_TOKEN);
		assertEquals(400, resp.statusCode());
		resp = TestServer.send("POST", "/ciba-sessions/v1/queue/poll", "application/x-www-form-urlencoded", "", "Authorization", "SID nosuchsession");
		assertEquals(401, resp.statusCode());

		String callbackToken = (String) json(poll(sub).body()).get("callback_token");

		// Authorize: no token, a tampered token, another subject
		resp = TestServer.send("POST", "/ciba-sessions/v1/authorize", "application/json", "{\"sub\":\"" + sub + "\"}");
		assertEquals(401, resp.statusCode());
		String[] parts = callbackToken.split("\\.");
		String tampered = parts[0] + "." + parts[1] + "." + new StringBuilder(parts[2]).reverse();
		assertEquals(401, authorize(tampered, "{\"sub\":\"" + sub + "\"}").statusCode());
		JWKSet opKeys = JWKSet.parse(Files.readString(Path.of("001_provider/src/main/webapp/WEB-INF/jwkSet.json")));
		SignedJWT expired = CallbackTokenCodec.create(new Base64URL("a2V5"), new ClientID((String) client.get("client_id")), Instant.now().minusSeconds(1), new Subject(sub), null, opKeys);
		resp = authorize(expired.serialize(), "{\"sub\":\"" + sub + "\"}");
		assertEquals(401, resp.statusCode());
		assertTrue(resp.headers().firstValue("WWW-Authenticate").orElse("").contains("Expired token"));
		resp = authorize(callbackToken, "{\"sub\":\"mallory\",\"scope\":[\"openid\"]}");
		assertEquals(400, resp.statusCode());
		assertEquals("invalid_request", error(resp));
		resp = authorize(callbackToken, "{\"scope\":[\"openid\"]}");
		assertEquals(400, resp.statusCode());
	}
}
