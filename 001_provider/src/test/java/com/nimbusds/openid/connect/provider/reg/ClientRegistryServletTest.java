/*
 * Runs the client registration endpoint over HTTP through the test server. It covers register,
 * read, update, list and delete, dry runs, what the master token may set that open registration
 * may not, the CIBA delivery mode, metadata errors and token checks. send adds the JSON content
 * type only when there is a body, and the Authorization header only when a token is given, so a
 * null token tests unauthenticated access. Tests delete the clients they store at their end, so a
 * failed assertion earlier leaves them in the store.
 */
package com.nimbusds.openid.connect.provider.reg;


import java.net.http.HttpResponse;
import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

import com.nimbusds.openid.connect.provider.TestServer;


public class ClientRegistryServletTest {


	/**
	 * A full header value, scheme included, as send expects. This token is the one that may list
	 * clients, set preferred IDs and secrets, and get 404 for unknown clients.
	 */
	static final String MASTER = "Bearer dev-registration-api-token";


	static final String JSON = "application/json";


	/**
	 * A JSON member without braces, spliced into request bodies beside other members.
	 */
	static final String REDIRECT = "\"redirect_uris\":[\"https://t1.example.com/cb\"]";


	/**
	 * The token is the whole Authorization header value, not just the token string.
	 */
	static HttpResponse<String> send(final String method, final String path, final String body, final String token)
		throws Exception {
		if (token == null) {
			return TestServer.send(method, path, body != null ? JSON : null, body);
		}
		return TestServer.send(method, path, body != null ? JSON : null, body, "Authorization", token);
	}


	static JSONObject json(final HttpResponse<String> resp) {
		// The cast fails with ClassCastException if the body is a JSON array or not an object.
		return (JSONObject) JSONValue.parse(resp.body());
	}


	static void assertError(final int status, final String error, final HttpResponse<String> resp) {
		// The body is the failure message, so a wrong status shows the server's error.
		assertEquals(status, resp.statusCode(), resp.body());
		assertEquals(error, json(resp).get("error"));
	}


	@Test
	public void registerReadUpdateListDelete()
		throws Exception {

		// Open registration: no token is needed to create a client.
		HttpResponse<String> resp = send("POST", "/clients", "{" + REDIRECT + ",\"client_name\":\"t1\"}", null);
		assertEquals(201, resp.statusCode());
		JSONObject info = json(resp);
		String id = (String) info.get("client_id");
		String regToken = "Bearer " + info.get("registration_access_token");
		// The registration URI is the issuer URI plus /clients/ plus the new client ID.
		assertEquals(TestServer.uri() + "/clients/" + id, info.get("registration_client_uri"));
		assertNotNull(info.get("client_secret"));

		resp = send("GET", "/clients/" + id, null, regToken);
		assertEquals(200, resp.statusCode());
		assertEquals("t1", json(resp).get("client_name"));
		// The secret is returned again on read, and an update without refresh keeps it.
		assertEquals(info.get("client_secret"), json(resp).get("client_secret"));

		// The update body repeats client_id and sets the whole metadata, here a changed redirect
		// URI and name.
		resp = send("PUT", "/clients/" + id,
			"{\"client_id\":\"" + id + "\",\"redirect_uris\":[\"https://t1.example.com/cb2\"],\"client_name\":\"t1b\"}", regToken);
		assertEquals(200, resp.statusCode());
		assertEquals("t1b", json(resp).get("client_name"));
		assertEquals(info.get("client_secret"), json(resp).get("client_secret"));

		resp = send("GET", "/clients", null, MASTER);
		assertEquals(200, resp.statusCode());
		JSONObject listed = null;
		// The list holds every stored client, including those of other tests, so it is searched by
		// ID.
		for (Object o: (JSONArray) JSONValue.parse(resp.body())) {
			if (id.equals(((JSONObject) o).get("client_id"))) {
				listed = (JSONObject) o;
			}
		}
		// The expected text has escaped slashes because the JSON library writes "/" as "\/".
		assertEquals("[\"https:\\/\\/t1.example.com\\/cb2\"]", ((JSONArray) listed.get("redirect_uris")).toJSONString());

		resp = send("DELETE", "/clients/" + id, null, regToken);
		assertEquals(204, resp.statusCode());
		// After deletion, even the master token gets 404 invalid_client_id.
		assertError(404, "invalid_client_id", send("GET", "/clients/" + id, null, MASTER));
	}


	@Test
	public void masterTokenAndDryRun()
		throws Exception {

		// A dry run returns the client but stores nothing
		HttpResponse<String> resp = send("POST", "/clients?dry_run=true", "{" + REDIRECT + ",\"preferred_client_id\":\"t1-dry\"}", MASTER);
		assertEquals(201, resp.statusCode());
		assertEquals("t1-dry", json(resp).get("client_id"));
		assertError(404, "invalid_client_id", send("GET", "/clients/t1-dry", null, MASTER));

		// The master token may set the ID and the secret
		String secret = "t1-preferred-secret-0123456789-0123456789";
		resp = send("POST", "/clients", "{" + REDIRECT + ",\"preferred_client_id\":\"t1-master\",\"preferred_client_secret\":\"" + secret + "\"}", MASTER);
		assertEquals(201, resp.statusCode());
		assertEquals("t1-master", json(resp).get("client_id"));
		assertEquals(secret, json(resp).get("client_secret"));
		// A second registration asking for an ID already taken is rejected as invalid metadata.
		assertError(400, "invalid_client_metadata", send("POST", "/clients", "{" + REDIRECT + ",\"preferred_client_id\":\"t1-master\"}", MASTER));

		// A dry-run update answers with the change but keeps the stored client
		resp = send("PUT", "/clients/t1-master?dry_run=true", "{\"client_id\":\"t1-master\"," + REDIRECT + ",\"client_name\":\"dry\"}", MASTER);
		assertEquals(200, resp.statusCode());
		assertEquals("dry", json(resp).get("client_name"));
		resp = send("GET", "/clients/t1-master", null, MASTER);
		// The stored client keeps no name, because the dry-run update set client_name only in its
		// answer.
		assertNull(json(resp).get("client_name"));

		// Refresh the secret on update: a new one is issued
		resp = send("PUT", "/clients/t1-master", "{\"client_id\":\"t1-master\"," + REDIRECT + ",\"refresh_client_secret\":true}", MASTER);
		assertEquals(200, resp.statusCode());
		// refresh_client_secret true makes the update issue a different secret.
		assertNotEquals(secret, json(resp).get("client_secret"));

		assertEquals(204, send("DELETE", "/clients/t1-master", null, MASTER).statusCode());
	}


	@Test
	public void cibaClientKeepsItsDeliveryMode()
		throws Exception {

		// CIBA is on in poll mode (test-system.properties)
		String ciba = "\"grant_types\":[\"urn:openid:params:grant-type:ciba\"]";
		// A CIBA-only client needs no redirect URIs.
		HttpResponse<String> resp = send("POST", "/clients", "{" + ciba + "}", MASTER);
		assertEquals(201, resp.statusCode());
		String id = (String) json(resp).get("client_id");
		// The configured poll mode is filled in when the client gives none, and it is stored.
		assertEquals("poll", json(resp).get("backchannel_token_delivery_mode"));
		assertEquals("poll", json(send("GET", "/clients/" + id, null, MASTER)).get("backchannel_token_delivery_mode"));
		// the registration token carries the CIBA grant, so an update through it keeps it
		resp = send("PUT", "/clients/" + id, "{\"client_id\":\"" + id + "\"," + ciba + "}", "Bearer " + json(resp).get("registration_access_token"));
		assertEquals(200, resp.statusCode());
		assertEquals(List.of("urn:openid:params:grant-type:ciba"), json(resp).get("grant_types"));
		assertEquals(204, send("DELETE", "/clients/" + id, null, MASTER).statusCode());

		// Ping mode is rejected, since only poll mode is on.
		assertError(400, "invalid_client_metadata", send("POST", "/clients",
			"{" + ciba + ",\"backchannel_token_delivery_mode\":\"ping\",\"backchannel_client_notification_endpoint\":\"https://t1.example.com/n\"}", MASTER));
		resp = send("POST", "/clients", "{" + REDIRECT + ",\"backchannel_token_delivery_mode\":\"poll\"}", MASTER);
		// A delivery mode sent by a client without the CIBA grant is dropped from the stored
		// metadata.
		assertNull(json(resp).get("backchannel_token_delivery_mode"));
		assertEquals(204, send("DELETE", "/clients/" + json(resp).get("client_id"), null, MASTER).statusCode());
	}


	@Test
	public void invalidMetadataIsRejected()
		throws Exception {

		// Missing, localhost or relative redirect URIs all fail with invalid_redirect_uri.
		assertError(400, "invalid_redirect_uri", send("POST", "/clients", "{}", null));
		assertError(400, "invalid_redirect_uri", send("POST", "/clients", "{\"redirect_uris\":[\"https://localhost/cb\"]}", null));
		assertError(400, "invalid_redirect_uri", send("POST", "/clients", "{\"redirect_uris\":[\"/cb\"]}", null));
		assertError(400, "invalid_client_metadata", send("POST", "/clients",
			"{" + REDIRECT + ",\"post_logout_redirect_uris\":[\"noscheme\"]}", null));
		// A JWK set holding a symmetric oct key is rejected as client metadata.
		assertError(400, "invalid_client_metadata", send("POST", "/clients",
			"{" + REDIRECT + ",\"jwks\":{\"keys\":[{\"kty\":\"oct\",\"k\":\"AAAA\"}]}}", null));
		// A body that is not JSON gets invalid_request rather than a metadata error.
		assertError(400, "invalid_request", send("POST", "/clients", "not json", null));

		// Open registration may not set the client ID or secret, not even later with the registration token
		assertError(400, "invalid_client_metadata", send("POST", "/clients", "{" + REDIRECT + ",\"preferred_client_id\":\"t1-open\"}", null));
		JSONObject info = json(send("POST", "/clients", "{" + REDIRECT + "}", null));
		String id = (String) info.get("client_id");
		String regToken = "Bearer " + info.get("registration_access_token");
		assertError(400, "invalid_client_metadata", send("PUT", "/clients/" + id,
			"{\"client_id\":\"" + id + "\"," + REDIRECT + ",\"preferred_client_secret\":\"t1-preferred-secret-0123456789-0123456789\"}", regToken));
		// refresh_client_secret must be a JSON boolean; the string "maybe" is rejected.
		assertError(400, "invalid_client_metadata", send("PUT", "/clients/" + id,
			"{\"client_id\":\"" + id + "\"," + REDIRECT + ",\"refresh_client_secret\":\"maybe\"}", regToken));
		assertEquals(204, send("DELETE", "/clients/" + id, null, regToken).statusCode());
	}


	@Test
	public void missingOrWrongTokenIsDenied()
		throws Exception {

		JSONObject info = json(send("POST", "/clients", "{" + REDIRECT + "}", null));
		String id = (String) info.get("client_id");
		String regToken = "Bearer " + info.get("registration_access_token");
		JSONObject other = json(send("POST", "/clients", "{" + REDIRECT + "}", null));
		String otherToken = "Bearer " + other.get("registration_access_token");

		// A sent token is always checked, even with open registration
		HttpResponse<String> resp = send("POST", "/clients", "{" + REDIRECT + "}", "Bearer wrong");
		assertError(401, "invalid_token", resp);
		assertTrue(resp.headers().firstValue("WWW-Authenticate").orElseThrow().startsWith("Bearer"));

		// Listing needs the master token
		assertError(401, "request_denied", send("GET", "/clients", null, null));
		// A client's own registration token cannot list clients.
		assertError(401, "request_denied", send("GET", "/clients", null, regToken));

		// Another client's registration token doesn't open this one
		assertEquals(401, send("GET", "/clients/" + id, null, null).statusCode());
		assertError(401, "invalid_token", send("GET", "/clients/" + id, null, otherToken));
		assertError(401, "invalid_token", send("PUT", "/clients/" + id, "{\"client_id\":\"" + id + "\"," + REDIRECT + "}", otherToken));
		assertError(401, "invalid_token", send("DELETE", "/clients/" + id, null, otherToken));
		assertEquals(200, send("GET", "/clients/" + id, null, regToken).statusCode());

		// An unknown client: 404 only for the master token
		assertEquals(401, send("GET", "/clients/t1-unknown", null, null).statusCode());
		assertError(401, "invalid_token", send("GET", "/clients/t1-unknown", null, regToken));
		assertError(404, "invalid_client_id", send("DELETE", "/clients/t1-unknown", null, MASTER));

		assertEquals(204, send("DELETE", "/clients/" + id, null, regToken).statusCode());
		assertEquals(204, send("DELETE", "/clients/" + other.get("client_id"), null, otherToken).statusCode());
	}
}
