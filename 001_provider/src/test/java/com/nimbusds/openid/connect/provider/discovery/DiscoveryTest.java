/*
 * Checks the running test server's published metadata and key set. Both well-known metadata paths
 * must name the server's base URI as the issuer and derive each endpoint by appending a path. The
 * JWK set must be non-empty and hold no private or symmetric key material.
 */
package com.nimbusds.openid.connect.provider.discovery;


import java.net.http.HttpResponse;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

import com.nimbusds.openid.connect.provider.TestServer;


public class DiscoveryTest {


	@Test
	public void metadataNamesIssuerAndEndpoints()
		throws Exception {

		// The issuer is the server's base URI, and each endpoint is expected to be the issuer plus
		// a fixed path, e.g. issuer + "/token".
		String issuer = TestServer.uri().toString();

		// The OpenID and OAuth 2.0 discovery paths are checked with the same assertions, so both
		// must serve matching content.
		for (String path: new String[]{"/.well-known/openid-configuration", "/.well-known/oauth-authorization-server"}) {
			HttpResponse<String> resp = TestServer.send("GET", path, null, null);
			assertEquals(200, resp.statusCode());
			JSONObject metadata = (JSONObject) JSONValue.parse(resp.body());
			assertEquals(issuer, metadata.get("issuer"));
			assertEquals(issuer + "/token", metadata.get("token_endpoint"));
			assertEquals(issuer + "/jwks.json", metadata.get("jwks_uri"));
			assertEquals(issuer + "/clients", metadata.get("registration_endpoint"));
			// the configured overlay (test-system.properties) is published
			assertEquals("https://docs.example.com/op", metadata.get("service_documentation"));
		}
	}


	@Test
	public void jwkSetPublishesPublicKeysOnly()
		throws Exception {

		HttpResponse<String> resp = TestServer.send("GET", "/jwks.json", null, null);
		assertEquals(200, resp.statusCode());
		JSONArray keys = (JSONArray) ((JSONObject) JSONValue.parse(resp.body())).get("keys");
		// A non-empty list guarantees the loop below actually checks at least one key.
		assertFalse(keys.isEmpty());
		for (Object key: keys) {
			// In a JWK, "d" carries a private exponent or scalar and "k" a symmetric key value, so
			// neither may appear.
			assertNull(((JSONObject) key).get("d"));
			assertNull(((JSONObject) key).get("k"));
		}
	}
}
