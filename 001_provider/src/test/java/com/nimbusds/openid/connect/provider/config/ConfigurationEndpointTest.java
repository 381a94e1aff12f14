/*
 * Tests POST /config/v1/check, which validates a posted properties text. A valid file gets 204,
 * and a rejected one gets 400 with a JSON error naming the property, its value and a documentation
 * URI. check posts the text as text/plain, and json asserts the 400 before parsing, so it is only
 * used on requests expected to fail.
 */
package com.nimbusds.openid.connect.provider.config;


import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

import com.nimbusds.openid.connect.provider.TestServer;


public class ConfigurationEndpointTest {


	static HttpResponse<String> check(final String body)
		throws Exception {
		return TestServer.send("POST", "/config/v1/check", "text/plain", body);
	}


	static JSONObject json(final HttpResponse<String> resp) {
		// The response body is passed as the assertion message, so an unexpected status shows the
		// server's error.
		assertEquals(400, resp.statusCode(), resp.body());
		return (JSONObject) JSONValue.parse(resp.body());
	}


	@Test
	public void checkAcceptsValidAndRejectsInvalidProperties()
		throws Exception {

		// The relative path resolves against the process working directory, so the test expects to
		// run from the directory that holds 001_provider.
		String valid = Files.readString(Path.of("001_provider/src/main/webapp/WEB-INF/oidcProvider.properties"));
		assertEquals(204, check(valid).statusCode());
		// Federation trust anchors and authority hints are optional
		assertEquals(204, check(valid + "\nop.federation.enable=true\nop.federation.clientRegistrationTypes=explicit\n").statusCode());

		JSONObject error = json(check(valid + "\nop.reg.clientIDByteLength=4\n"));
		assertEquals("invalid_configuration_property", error.get("error"));
		assertEquals("op.reg.clientIDByteLength", error.get("property_name"));
		assertEquals("4", error.get("property_value"));
		// The fragment is the property name with dots turned into hyphens after the "core#" page:
		// op.reg.clientIDByteLength gives core#op-reg-clientIDByteLength.
		assertEquals(DocumentationURIComposer.BASE_URI + "core#op-reg-clientIDByteLength", error.get("error_uri"));
		// Neither JSON nor Base64URL-encoded JSON
		assertEquals("op.metadataOverlay", json(check(valid + "\nop.metadataOverlay=[1,2]\n")).get("property_name"));

		// The posted properties stand alone, the running server's settings don't fill gaps
		error = json(check("op.reg.allowOpenRegistration=true\n"));
		// With no op.issuer in the posted text, that is the property the error names, even though
		// the running server has an issuer.
		assertEquals("op.issuer", error.get("property_name"));
	}


	@Test
	public void malformedPropertiesAreABadRequest()
		throws Exception {

		JSONObject error = json(check("op.issuer=\\uZZZZ\n"));
		assertEquals("invalid_properties_format", error.get("error"));
		assertNotNull(error.get("error_description"));
	}
}
