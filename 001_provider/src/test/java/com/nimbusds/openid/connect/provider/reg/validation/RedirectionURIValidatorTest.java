/*
 * Checks which redirect URIs RedirectionURIValidator accepts for web and native clients, across
 * its two constructor flags and two grant sets. The check helper turns each outcome into an error
 * code, or null when the URI is accepted, so each assert compares one string. Judging by the
 * asserts, the first flag makes plain http fail for hosts other than loopback, and the second lets
 * web clients use loopback. The last asserts cover the cases that skip the URI rules entirely, and
 * a missing application type.
 */
package com.nimbusds.openid.connect.provider.reg.validation;


import java.net.URI;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.openid.connect.provider.spi.reg.InvalidRegistrationException;
import com.nimbusds.openid.connect.sdk.rp.ApplicationType;


public class RedirectionURIValidatorTest {


	/**
	 * The code grant redirects, so its URIs go through the scheme and host rules.
	 */
	static final Set<GrantType> CODE = Set.of(GrantType.AUTHORIZATION_CODE);


	/**
	 * The implicit grant redirects too, but it is refused over plain http for both application
	 * types even when TLS is not required.
	 */
	static final Set<GrantType> IMPLICIT = Set.of(GrantType.IMPLICIT);


	/** Returns the error code, {@code null} if the URI is accepted. */
	static String check(final RedirectionURIValidator validator, final ApplicationType type, final Set<GrantType> grants, final String uri) {
		// Passing a one-element set makes each assert test exactly one URI; a rejection surfaces
		// as the exception's error object code.
		try {
			validator.validate(type, grants, Set.of(URI.create(uri)));
			return null;
		} catch (InvalidRegistrationException e) {
			return e.getErrorObject().getCode();
		}
	}


	@Test
	public void webAndNativeRedirectionRules() {

		// With no TLS requirement and no loopback allowance, web clients may use http on real
		// hosts.
		RedirectionURIValidator lax = new RedirectionURIValidator(false, false);
		// The TLS requirement rejects http to a non-loopback host for both application types.
		RedirectionURIValidator tls = new RedirectionURIValidator(true, false);
		// Adding the second flag lets a web client use an http loopback address with a port.
		RedirectionURIValidator localTest = new RedirectionURIValidator(true, true);
		String bad = "invalid_redirect_uri";

		// Web: hosts only, http only without TLS requirement and not for implicit
		assertNull(check(tls, ApplicationType.WEB, CODE, "https://rp.example.com/cb"));
		assertNull(check(lax, ApplicationType.WEB, CODE, "http://rp.example.com/cb"));
		assertEquals(bad, check(tls, ApplicationType.WEB, CODE, "http://rp.example.com/cb"));
		assertEquals(bad, check(lax, ApplicationType.WEB, IMPLICIT, "http://rp.example.com/cb"));
		// A web client may never use localhost, even over https, unless the loopback flag is set.
		assertEquals(bad, check(lax, ApplicationType.WEB, CODE, "https://localhost/cb"));
		assertEquals(bad, check(lax, ApplicationType.WEB, CODE, "http://127.0.0.1:8080/cb"));
		assertNull(check(localTest, ApplicationType.WEB, CODE, "http://127.0.0.1:8080/cb"));
		// A custom scheme, an https URI without a host and a relative path all fail for web
		// clients.
		assertEquals(bad, check(lax, ApplicationType.WEB, CODE, "com.example.app:/cb"));
		assertEquals(bad, check(lax, ApplicationType.WEB, CODE, "https:/cb"));
		assertEquals(bad, check(lax, ApplicationType.WEB, CODE, "/cb"));

		// Native: loopback http, https hosts and custom schemes
		assertNull(check(tls, ApplicationType.NATIVE, CODE, "http://localhost:51004/cb"));
		assertNull(check(tls, ApplicationType.NATIVE, CODE, "http://[::1]/cb"));
		assertNull(check(tls, ApplicationType.NATIVE, CODE, "https://rp.example.com/cb"));
		assertNull(check(tls, ApplicationType.NATIVE, CODE, "com.example.app:/cb"));
		assertEquals(bad, check(tls, ApplicationType.NATIVE, CODE, "http://rp.example.com/cb"));
		assertNull(check(lax, ApplicationType.NATIVE, CODE, "http://rp.example.com/cb"));
		assertEquals(bad, check(lax, ApplicationType.NATIVE, IMPLICIT, "http://rp.example.com/cb"));
		// A native http URI with no host, and a bare relative path, are rejected.
		assertEquals(bad, check(lax, ApplicationType.NATIVE, CODE, "http:/cb"));
		assertEquals(bad, check(lax, ApplicationType.NATIVE, CODE, "cb"));

		// No redirecting grant: nothing to check; missing type is invalid metadata
		assertNull(check(tls, ApplicationType.WEB, Set.of(GrantType.CLIENT_CREDENTIALS), "ftp:x"));
		// For a grant set with no redirecting grant, clearIfNotRequired drops the URIs and returns
		// null.
		assertNull(RedirectionURIValidator.clearIfNotRequired(Set.of(GrantType.CLIENT_CREDENTIALS), Set.of(URI.create("https://rp.example.com/cb"))));
		// A null application type fails as invalid_client_metadata, not as invalid_redirect_uri.
		assertEquals("invalid_client_metadata", check(lax, null, CODE, "https://rp.example.com/cb"));
	}
}
