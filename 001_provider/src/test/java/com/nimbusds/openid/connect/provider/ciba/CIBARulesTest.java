/*
 * Checks the CIBA rules against the real classes. A configuration listing any delivery mode
 * besides poll fails and names the property. A callback token created and verified with the
 * provider's JWK set yields its claims back and is rejected once its payload is edited. The
 * request queue, built on a fresh Infinispan cache manager in each block, enforces its per-subject
 * limit, oldest-first order, session binding and expiry. The queue block relies on the order of
 * its add and poll calls, since a poll that returns a request does not return it again.
 */
package com.nimbusds.openid.connect.provider.ciba;


import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Properties;

import org.infinispan.manager.DefaultCacheManager;
import org.junit.jupiter.api.Test;

import com.nimbusds.common.config.ConfigurationException;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.jwt.proc.BadJWTException;
import com.nimbusds.jwt.proc.ExpiredJWTException;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.openid.connect.provider.ciba.codecs.CallbackTokenCodec;
import com.nimbusds.openid.connect.provider.ciba.queue.CIBARequestQueueConfiguration;
import com.nimbusds.openid.connect.provider.ciba.queue.InfinispanCIBARequestQueue;
import com.nimbusds.openid.connect.provider.ciba.queue.PendingCIBARequest;


/**
 * Rules under the CIBA sessions API: callback token claims and binding, the
 * request queue's per-subject limit, order and session binding; the
 * configuration takes the poll delivery mode only.
 */
public class CIBARulesTest {


	@Test
	public void pollIsTheOnlyDeliveryMode() {

		Properties props = new Properties();
		props.setProperty("op.ciba.enable", "true");
		// Two modes separated by a space; the presence of ping alone makes the constructor throw.
		props.setProperty("op.ciba.tokenDeliveryModes", "poll ping");
		ConfigurationException e = assertThrows(ConfigurationException.class, () -> new CIBAConfiguration(props));
		assertTrue(e.getMessage().contains("op.ciba.tokenDeliveryModes"), e.getMessage());
	}


	static final Base64URL SID_A = new Base64URL("c2lkLWE"), SID_B = new Base64URL("c2lkLWI");


	@Test
	public void callbackToken() throws Exception {

		// The path is relative to the working directory, so the test must run from the repository
		// root.
		JWKSet opKeys = JWKSet.parse(Files.readString(Path.of("001_provider/src/main/webapp/WEB-INF/jwkSet.json")));
		Base64URL key = new Base64URL("a2V5");
		Subject alice = new Subject("alice");
		// The token keeps exp at second precision, which is why the claim is compared by epoch
		// second.
		Instant exp = Instant.now().plusSeconds(60);

		CallbackTokenCodec.Claims claims = CallbackTokenCodec.verify(
			CallbackTokenCodec.create(key, new ClientID("c1"), exp, alice, SID_A, opKeys), opKeys);
		assertEquals(key, claims.key());
		assertEquals(new ClientID("c1"), claims.clientID());
		assertEquals(exp.getEpochSecond(), claims.exp().getEpochSecond());
		// The token carries hashes of the subject and session key rather than the values, and
		// isValidHash matches a candidate against them.
		assertTrue(CallbackTokenCodec.isValidHash(alice, claims.subHash()));
		assertFalse(CallbackTokenCodec.isValidHash(new Subject("bob"), claims.subHash()));
		assertTrue(CallbackTokenCodec.isValidHash(SID_A, claims.sidKeyHash()));
		assertFalse(CallbackTokenCodec.isValidHash(SID_B, claims.sidKeyHash()));
		// Without a session key the token carries no session key hash at all.
		assertNull(CallbackTokenCodec.verify(CallbackTokenCodec.create(key, new ClientID("c1"), exp, alice, null, opKeys), opKeys).sidKeyHash());

		// Another client put into a valid token's claims
		SignedJWT valid = CallbackTokenCodec.create(key, new ClientID("c1"), exp, alice, null, opKeys);
		String[] parts = valid.serialize().split("\\.");
		// Swaps the quoted client ID in the decoded payload and re-encodes it, keeping the
		// original header and signature so that they no longer match.
		String otherClaims = Base64URL.encode(new String(new Base64URL(parts[1]).decode()).replace("\"c1\"", "\"c2\"")).toString();
		BadJWTException e = assertThrows(BadJWTException.class, () -> CallbackTokenCodec.verify(SignedJWT.parse(parts[0] + "." + otherClaims + "." + parts[2]), opKeys));
		// The failure must come from the altered content and not from expiry, since exp is a
		// minute ahead.
		assertFalse(e instanceof ExpiredJWTException);
	}


	static PendingCIBARequest request(final String key, final Instant created, final long expiresIn, final Base64URL sidKey) {
		// Fixes client c1 and scope openid, with the remaining optional fields null.
		return new PendingCIBARequest(new Base64URL(key), new ClientID("c1"), created, expiresIn, sidKey, new Scope("openid"), null, null, null, null, null);
	}


	@Test
	public void requestQueue() throws Exception {

		Properties props = new Properties();
		// A limit of two, so a third add for the same subject fails.
		props.setProperty("op.ciba.queue.maxPendingRequestsPerSubject", "2");
		try (DefaultCacheManager cm = new DefaultCacheManager()) {
			InfinispanCIBARequestQueue queue = new InfinispanCIBARequestQueue(new CIBARequestQueueConfiguration(props), cm);
			Subject alice = new Subject("alice"), bob = new Subject("bob");
			Instant now = Instant.now();

			// At most two per subject, others unaffected
			queue.add(alice, request("bmV3", now, 60, null), null);
			// Created five seconds before the first request, so it is the oldest and is polled
			// first even though it was added second.
			queue.add(alice, request("b2xk", now.minusSeconds(5), 60, null), null);
			GeneralException e = assertThrows(GeneralException.class, () -> queue.add(alice, request("eA", now, 60, null), null));
			// Overflow maps to temporarily_unavailable, while bob's add still succeeds because the
			// limit counts per subject.
			assertEquals("temporarily_unavailable", e.getErrorObject().getCode());
			queue.add(bob, request("Ym9i", now, 60, SID_A), null);

			// Oldest first, then empty
			assertEquals("b2xk", queue.poll(alice, null, null).key().toString());
			assertEquals("bmV3", queue.poll(alice, null, null).key().toString());
			assertNull(queue.poll(alice, null, null));

			// Bound to session A: not for session B, for A
			assertNull(queue.poll(bob, SID_B, null));
			// Polling with the bound session returns bob's request, which stayed queued after the
			// poll for the other session.
			assertEquals("Ym9i", queue.poll(bob, SID_A, null).key().toString());

			// Expired requests are not handed out
			queue.add(alice, request("b2xkZXI", now.minusSeconds(120), 60, null), null);
			// Created 120 s ago with a 60 s lifetime, so it expired 60 s ago and the poll returns
			// null.
			assertNull(queue.poll(alice, null, null));
		}

		// Keeps the same limit but disables the queue, so even a first add fails.
		props.setProperty("op.ciba.queue.enable", "false");
		try (DefaultCacheManager cm = new DefaultCacheManager()) {
			InfinispanCIBARequestQueue queue = new InfinispanCIBARequestQueue(new CIBARequestQueueConfiguration(props), cm);
			assertThrows(GeneralException.class, () -> queue.add(new Subject("alice"), request("eA", Instant.now(), 60, null), null));
		}
	}
}
