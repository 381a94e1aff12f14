/*
 * Runs the logout session API end to end against the test server and checks its effects. Each test
 * registers clients with front- and back-channel logout URIs, logs a subject in to get a subject
 * session and an ID token, then starts a logout with POST and answers the prompt with PUT. The end
 * message, the check-session answer and the back-channel logout tokens are then checked. A local
 * HTTP server, started once for the class, parses each back-channel POST as a form and puts it in
 * a shared bounded queue, which the test drains while filtering by subject.
 */
package com.nimbusds.openid.connect.provider.logout;


import static com.nimbusds.openid.connect.provider.Flows.enc;
import static com.nimbusds.openid.connect.provider.Flows.json;
import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpServer;
import net.minidev.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.nimbusds.common.id.SID;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.openid.connect.provider.Flows;
import com.nimbusds.openid.connect.provider.TestServer;
import com.nimbusds.openid.connect.provider.jwkset.JWKsSpec;
import com.nimbusds.openid.connect.provider.logout.endpoint.LogoutSession;
import com.nimbusds.openid.connect.provider.logout.endpoint.SessionCodec;


/**
 * Logout through the logout session API (RP-initiated with prompt, RP
 * only, OP-initiated), the front- and back-channel logout it sets off, and
 * the check-session back end.
 */
public class LogoutSessionTest {


	/**
	 * Sent as the bearer token by logout(); the tests expect calls with it to be accepted and
	 * calls with any other value, or with no header, to get 401.
	 */
	static final String LOGOUT_TOKEN = "dev-logout-api-token";

	static HttpServer receiver;

	/**
	 * Holds at most ten forms: once ten wait undrained, add() throws, and the handler then never
	 * reaches its 200 reply.
	 */
	static final BlockingQueue<Map<String, String>> RECEIVED = new ArrayBlockingQueue<>(10);


	@BeforeAll
	static void startReceiver() throws Exception {
		// Port 0 lets the system pick a free port; registerClient reads the real port back into
		// each client's backchannel_logout_uri.
		receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		receiver.createContext("/bcl", exchange -> {
			try (InputStream in = exchange.getRequestBody()) {
				// The whole body is read and decoded as a form before any reply is sent, so the
				// logout_token field is available to the test.
				RECEIVED.add(Flows.form(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
			}
			// A length of -1 sends the status with no response body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		receiver.start();
	}


	@AfterAll
	static void stopReceiver() {
		receiver.stop(0);
	}


	/**
	 * The subPath is empty to start a logout session, or "/" plus the logout session ID to answer
	 * its prompt; the header value is "Bearer " plus the given token.
	 */
	static HttpResponse<String> logout(final String method, final String subPath, final String body, final String token) throws Exception {
		return TestServer.send(method, "/logout-session/v1" + subPath, "application/json", body, "Authorization", "Bearer " + token);
	}


	static String checkSession(final String sid) throws Exception {
		// The sid is form-encoded, and a non-200 status fails the test here; callers compare the
		// returned body with "unchanged" or "changed".
		HttpResponse<String> resp = TestServer.send("POST", "/check-session/v1", "application/x-www-form-urlencoded", "sid=" + enc(sid));
		assertEquals(200, resp.statusCode());
		return resp.body();
	}


	/**
	 * Logs the subject in at the client, in the given subject session if
	 * not null; returns the subject session ID and the ID token.
	 */
	static String[] login(final JSONObject client, final String sub, final String subSID) throws Exception {
		String query = "response_type=code&scope=openid&client_id=" + client.get("client_id") + "&redirect_uri=" + enc("https://rp.example.com/cb");
		// The sub_sid member is added only when a subject session is given, so the authorization
		// can join that existing session instead of opening a new one.
		JSONObject msg = json(Flows.authzSession("v3", "POST", "", "{\"query\":\"" + query + "\""
			+ (subSID != null ? ",\"sub_sid\":\"" + subSID + "\"" : "") + "}").body());
		// The subject is submitted only when the answer asks for authentication; a joined subject
		// session can skip that step.
		if ("auth".equals(msg.get("type"))) {
			msg = json(Flows.authzSession("v3", "PUT", "/" + msg.get("sid"), "{\"sub\":\"" + sub + "\"}").body());
		}
		// The subject session ID is taken before the consent step, from the message that names the
		// sub_session.
		String sid = (String) ((JSONObject) msg.get("sub_session")).get("sid");
		// Consenting to the openid scope yields the final response, from which responseParams
		// extracts the authorization code.
		JSONObject resp = json(Flows.authzSession("v3", "PUT", "/" + msg.get("sid"), "{\"scope\":[\"openid\"]}").body());
		// The code is redeemed with the same redirect URI it was issued for; a failure shows the
		// token response body.
		HttpResponse<String> tokens = Flows.token(client, Flows.responseParams(resp).get("code"), "https://rp.example.com/cb", null);
		assertEquals(200, tokens.statusCode(), tokens.body());
		return new String[]{sid, (String) json(tokens.body()).get("id_token")};
	}


	/**
	 * The flag sets both *_session_required values and also picks the front-channel path: /fcl
	 * when true and /fcl2 when false, so the test can tell the two clients' URIs apart by path.
	 */
	static JSONObject registerClient(final boolean sidRequired) throws Exception {
		return Flows.registerClient("{\"redirect_uris\":[\"https://rp.example.com/cb\"],"
			+ "\"post_logout_redirect_uris\":[\"https://rp.example.com/bye\"],"
			+ "\"backchannel_logout_uri\":\"http://127.0.0.1:" + receiver.getAddress().getPort() + "/bcl\","
			+ "\"backchannel_logout_session_required\":" + sidRequired + ","
			+ "\"frontchannel_logout_uri\":\"https://rp.example.com/fcl" + (sidRequired ? "" : "2") + "\","
			+ "\"frontchannel_logout_session_required\":" + sidRequired + "}");
	}


	@Test
	public void rpInitiatedLogout() throws Exception {

		// Two clients in one subject session, one that requires the session ID on logout and one
		// that does not.
		JSONObject client = registerClient(true), otherClient = registerClient(false);
		String sub = "lo-" + UUID.randomUUID();
		String[] login = login(client, sub, null);
		String subSID = login[0];
		JWTClaimsSet idToken = SignedJWT.parse(login[1]).getJWTClaimsSet();
		// The second login joins the first subject session, so one logout must reach both clients.
		assertEquals(subSID, login(otherClient, sub, subSID)[0]);
		assertEquals("unchanged", checkSession(subSID));

		// The state value s1 must come back appended to the registered post-logout redirect URI.
		String query = "id_token_hint=" + login[1] + "&post_logout_redirect_uri=" + enc("https://rp.example.com/bye") + "&state=s1";
		// With an ID token hint and a subject session, the answer is a confirm prompt whose sid
		// names the logout session to answer.
		HttpResponse<String> resp = logout("POST", "", "{\"query\":\"" + query + "\",\"sub_sid\":\"" + subSID + "\"}", LOGOUT_TOKEN);
		assertEquals(200, resp.statusCode(), resp.body());
		JSONObject prompt = json(resp.body());
		assertEquals("confirm", prompt.get("type"), resp.body());
		assertEquals(true, prompt.get("id_token_hint_present"));
		assertEquals(sub, ((JSONObject) prompt.get("sub_session")).get("sub"));

		// Confirming with true closes the subject session; with false, as in
		// otherEndingsAndErrors, only the client is logged out.
		resp = logout("PUT", "/" + prompt.get("sid"), "{\"confirm_logout\":true}", LOGOUT_TOKEN);
		assertEquals(200, resp.statusCode(), resp.body());
		JSONObject end = json(resp.body());
		assertEquals("end", end.get("type"));
		assertEquals(true, end.get("sub_session_closed"));
		assertEquals("https://rp.example.com/bye?state=s1", end.get("post_logout_redirect_uri"));
		// Front-channel: each RP's URI, with iss and the ID token's sid where required
		Map<String, String> fcl = new HashMap<>();
		// The map is keyed by path and stores the raw query, so Flows.form can decode it and
		// compare it in full.
		for (Object uri: (List<?>) end.get("frontchannel_logout_uris")) {
			URI u = URI.create((String) uri);
			fcl.put(u.getPath(), u.getRawQuery());
		}
		// The client that requires a sid gets exactly two parameters: the issuer and the same sid
		// as its ID token.
		assertEquals(Map.of("iss", TestServer.uri().toString(), "sid", idToken.getClaim("sid")), Flows.form(fcl.get("/fcl")));
		assertTrue(fcl.containsKey("/fcl2"));
		// The other client's URI has no query, so getRawQuery returned null and the map holds a
		// null under /fcl2.
		assertNull(fcl.get("/fcl2"));
		assertEquals("changed", checkSession(subSID));

		// A logout token to each RP of the session, signed with the OP's key
		JWKSet opKeys = JWKSet.parse(TestServer.send("GET", "/jwks.json", null, null).body());
		// The loop stops once a logout token for each client has arrived; each poll waits up to 5
		// seconds, and a null from a timeout fails on assertNotNull.
		Map<Object, JWTClaimsSet> byClient = new HashMap<>();
		while (! byClient.containsKey(client.get("client_id")) || ! byClient.containsKey(otherClient.get("client_id"))) {
			Map<String, String> form = RECEIVED.poll(5, TimeUnit.SECONDS);
			assertNotNull(form, "no logout token");
			SignedJWT logoutToken = SignedJWT.parse(form.get("logout_token"));
			// The queue is shared, so tokens for other subjects are skipped rather than failing
			// the test.
			if (! sub.equals(logoutToken.getJWTClaimsSet().getSubject())) {
				continue; // of another test
			}
			// The token header's key ID selects the RSA key from the key set the OP publishes.
			RSAKey key = (RSAKey) opKeys.getKeyByKeyId(logoutToken.getHeader().getKeyID());
			assertTrue(logoutToken.verify(new RSASSAVerifier(key)));
			assertEquals("logout+jwt", logoutToken.getHeader().getType().getType());
			JWTClaimsSet claims = logoutToken.getJWTClaimsSet();
			// Stored by its first audience before the single-audience check, so each entry maps
			// one client ID to its token's claims.
			byClient.put(claims.getAudience().get(0), claims);
			assertEquals(1, claims.getAudience().size());
			assertEquals(TestServer.uri().toString(), claims.getIssuer());
			assertEquals(sub, claims.getSubject());
			assertTrue(((Map<?, ?>) claims.getClaim("events")).containsKey("http://schemas.openid.net/event/backchannel-logout"));
			assertNotNull(claims.getIssueTime());
			assertNotNull(claims.getJWTID());
			assertNull(claims.getClaim("nonce"));
		}
		assertNotNull(idToken.getClaim("sid"));
		// Only the client registered with backchannel_logout_session_required true gets the sid
		// claim, and it equals the ID token's sid.
		assertEquals(idToken.getClaim("sid"), byClient.get(client.get("client_id")).getClaim("sid"));
		assertNull(byClient.get(otherClient.get("client_id")).getClaim("sid"));
	}


	@Test
	public void otherEndingsAndErrors() throws Exception {

		JSONObject client = registerClient(true);
		String[] login = login(client, "lo-" + UUID.randomUUID(), null);
		// The same start body is reused below for the token checks and for the client-only logout.
		String startBody = "{\"query\":\"id_token_hint=" + login[1] + "\",\"sub_sid\":\"" + login[0] + "\"}";

		// API token
		assertEquals(401, TestServer.send("POST", "/logout-session/v1", "application/json", startBody).statusCode());
		assertEquals(401, logout("POST", "", startBody, "nope").statusCode());
		assertEquals(401, logout("PUT", "/abc", "{\"confirm_logout\":true}", "nope").statusCode());

		// The hint of another subject's session, an unregistered post-logout URI, a bad hint
		String[] other = login(client, "lo-" + UUID.randomUUID(), null);
		// A hint issued for another subject, given with the first subject's session, is reported
		// inside a JSON message of type error.
		JSONObject msg = json(logout("POST", "", "{\"query\":\"id_token_hint=" + other[1] + "\",\"sub_sid\":\"" + login[0] + "\"}", LOGOUT_TOKEN).body());
		assertEquals("error", msg.get("type"));
		assertEquals("invalid_id_token_hint", msg.get("error"));
		msg = json(logout("POST", "", "{\"query\":\"id_token_hint=" + login[1] + "&post_logout_redirect_uri=" + enc("https://evil.example.com/") + "\",\"sub_sid\":\"" + login[0] + "\"}", LOGOUT_TOKEN).body());
		assertEquals("post_logout_redirect_uri_not_registered", msg.get("error"));
		// a.b.c has the three-part shape of a JWT but cannot be parsed as one.
		msg = json(logout("POST", "", "{\"query\":\"id_token_hint=a.b.c\",\"sub_sid\":\"" + login[0] + "\"}", LOGOUT_TOKEN).body());
		assertEquals("invalid_id_token_hint", msg.get("error"));
		// Malformed JSON gets a 400 status instead of an error message.
		assertEquals(400, logout("POST", "", "{\"sub_sid\":", LOGOUT_TOKEN).statusCode());

		// Unknown session: a stateless end; an unknown logout session ends nothing
		msg = json(logout("POST", "", "{\"sub_sid\":\"nosuchsession\"}", LOGOUT_TOKEN).body());
		assertEquals("end", msg.get("type"));
		assertEquals(false, msg.get("sub_session_closed"));
		// An unknown logout session ID on PUT ends the same way.
		msg = json(logout("PUT", "/nosuchlogout", "{\"confirm_logout\":true}", LOGOUT_TOKEN).body());
		assertEquals("end", msg.get("type"));
		assertEquals(false, msg.get("sub_session_closed"));

		// Logout from the RP only: the OP session stays
		JSONObject prompt = json(logout("POST", "", startBody, LOGOUT_TOKEN).body());
		// Declining ends with one front-channel URI for this client, while the subject session
		// stays open.
		msg = json(logout("PUT", "/" + prompt.get("sid"), "{\"confirm_logout\":false}", LOGOUT_TOKEN).body());
		assertEquals(false, msg.get("sub_session_closed"));
		assertEquals(1, ((List<?>) msg.get("frontchannel_logout_uris")).size());
		assertEquals("unchanged", checkSession(login[0]));

		// A logout session past its expiry, with the OP's key: ends nothing
		JWKSet opKeys = JWKSet.parse(Files.readString(Path.of("001_provider/src/main/webapp/WEB-INF/jwkSet.json")));
		// The session is encoded with the same HMAC key the server loads from this key set; its
		// expiry is set 1000 ms before now.
		SID expired = SessionCodec.encode(new LogoutSession(new SID(login[0]), null, new Date(System.currentTimeMillis() - 1000)), JWKsSpec.OP.HMAC.loadKey(opKeys));
		msg = json(logout("PUT", "/" + expired, "{\"confirm_logout\":true}", LOGOUT_TOKEN).body());
		assertEquals("end", msg.get("type"));
		assertEquals(false, msg.get("sub_session_closed"));
		assertEquals("unchanged", checkSession(login[0]));
		// An unknown session ID is reported as changed.
		assertEquals("changed", checkSession("nosuchsession"));

		// OP-initiated: ends the session at once, the query is not allowed
		assertEquals(400, logout("POST", "", "{\"initiator\":\"OP\",\"query\":\"state=1\",\"sub_sid\":\"" + login[0] + "\"}", LOGOUT_TOKEN).statusCode());
		msg = json(logout("POST", "", "{\"initiator\":\"OP\",\"sub_sid\":\"" + login[0] + "\"}", LOGOUT_TOKEN).body());
		assertEquals("end", msg.get("type"));
		assertEquals(true, msg.get("sub_session_closed"));
		assertEquals("changed", checkSession(login[0]));
		// A form without a sid gets 400.
		assertEquals(400, TestServer.send("POST", "/check-session/v1", "application/x-www-form-urlencoded", "").statusCode());
	}
}
