package com.nimbusds.openid.connect.provider.checksession;


import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;

import org.junit.jupiter.api.Test;

import com.nimbusds.common.id.SID;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.State;


/**
 * The session state the check-session iframe recomputes: bound to the
 * client, the origin of its redirect URI and the subject session, salted.
 * (The /check-session/v1 back end is tested with logout, in
 * {@code LogoutSessionTest}.)
 */
public class SessionStateGeneratorTest {


	@Test
	public void sessionState() throws Exception {

		ClientID client = new ClientID("c1");
		SID sid = new SID("s1");
		URI origin = URI.create("https://rp.example.com:8443");
		State state = SessionStateGenerator.generate(client, URI.create("https://rp.example.com:8443/cb?x=1"), sid);

		assertEquals(origin, SessionStateGenerator.deriveOrigin(URI.create("https://rp.example.com:8443/cb?x=1")));
		assertTrue(SessionStateGenerator.checkSessionState(state, client, sid, origin));
		assertFalse(SessionStateGenerator.checkSessionState(state, new ClientID("c2"), sid, origin));
		assertFalse(SessionStateGenerator.checkSessionState(state, client, new SID("s2"), origin));
		assertFalse(SessionStateGenerator.checkSessionState(state, client, sid, URI.create("https://rp.example.com")));

		// Salted: a new value each time, each valid
		State other = SessionStateGenerator.generate(client, origin, sid);
		assertNotEquals(state, other);
		assertTrue(SessionStateGenerator.checkSessionState(other, client, sid, origin));

		assertThrows(ParseException.class, () -> SessionStateGenerator.checkSessionState(new State("nodot"), client, sid, origin));
	}
}
