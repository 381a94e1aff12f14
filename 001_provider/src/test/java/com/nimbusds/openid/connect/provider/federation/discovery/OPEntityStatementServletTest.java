package com.nimbusds.openid.connect.provider.federation.discovery;


import java.net.http.HttpResponse;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

import com.nimbusds.openid.connect.provider.TestServer;


public class OPEntityStatementServletTest {


	@Test
	public void federationIsOffByDefault()
		throws Exception {

		HttpResponse<String> resp = TestServer.send("GET", "/.well-known/openid-federation", null, null);
		assertEquals(404, resp.statusCode());
		assertTrue(resp.headers().firstValue("Content-Type").orElseThrow().startsWith("application/json"));
		assertEquals("federation_not_enabled", ((JSONObject) JSONValue.parse(resp.body())).get("error"));
	}
}
