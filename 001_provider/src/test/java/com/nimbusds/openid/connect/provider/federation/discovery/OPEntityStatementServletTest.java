/*
 * Runs OpenID Federation against the test server with an in-process trust anchor on the peer port.
 * The trust anchor serves its own entity configuration and each RP's, and answers /fetch with
 * subordinate statements built from the subordinates map. rp publishes an RP into configs and
 * subordinates, so it must run before the OP is asked to register that RP. The tests check the
 * OP's self-signed entity configuration and signed JWK set, explicit registration by posting an
 * RP's configuration, and automatic registration through a signed request object.
 */
package com.nimbusds.openid.connect.provider.federation.discovery;


import java.net.URI;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpServer;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.openid.connect.provider.Flows;
import com.nimbusds.openid.connect.provider.TestServer;
import com.nimbusds.openid.connect.sdk.federation.entities.EntityID;
import com.nimbusds.openid.connect.sdk.federation.entities.EntityStatement;
import com.nimbusds.openid.connect.sdk.federation.entities.EntityStatementClaimsSet;
import com.nimbusds.openid.connect.sdk.federation.entities.FederationMetadataType;


/**
 * OpenID Federation: the OP's entity configuration, and explicit and
 * automatic registration of RPs under a trust anchor the test runs on the
 * peer port (the RPs' entity configurations are served there too).
 */
public class OPEntityStatementServletTest {


	/**
	 * The trust anchor's HTTP server; it is started before all tests and stopped after them.
	 */
	static HttpServer peer;

	static String ta;

	/**
	 * Signs the trust anchor's own configuration and every subordinate statement it returns from
	 * /fetch.
	 */
	static RSAKey taKey;

	/** Entity configurations (JWT) by path, and the keys the TA states for its subordinates. */
	static final Map<String, String> configs = new ConcurrentHashMap<>();

	/**
	 * Key the trust anchor states for each subordinate entity ID; /fetch looks the sub parameter
	 * up here.
	 */
	static final Map<String, RSAKey> subordinates = new ConcurrentHashMap<>();


	/**
	 * Makes a 2048-bit RSA key with a private part and the given kid. Equal kids do not mean equal
	 * keys, which the forgery tests rely on.
	 */
	static RSAKey newKey(final String kid) throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		var pair = gen.generateKeyPair();
		return new RSAKey.Builder((RSAPublicKey) pair.getPublic()).privateKey(pair.getPrivate()).keyID(kid).build();
	}


	/**
	 * Builds an entity statement valid for one hour whose jwks holds only subjectKey's public JWK,
	 * and signs it with signer. With iss equal to sub and signer equal to subjectKey, the result
	 * is a self-signed entity configuration. With iss set to ta, it is the trust anchor's
	 * statement about a subordinate.
	 */
	static String statement(final String iss, final String sub, final RSAKey signer, final RSAKey subjectKey,
				final FederationMetadataType type, final JSONObject metadata) throws Exception {
		Date now = new Date();
		EntityStatementClaimsSet claims = new EntityStatementClaimsSet(new Issuer(iss), new Subject(sub), now,
			new Date(now.getTime() + 3600_000L), new JWKSet(List.of(subjectKey.toPublicJWK())));
		// Every entity except the trust anchor names it as its only authority hint, so trust
		// chains end at ta.
		if (! iss.equals(ta)) {
			claims.setAuthorityHints(List.of(new EntityID(ta)));
		}
		// A null type leaves metadata out, as /fetch does for subordinate statements.
		if (type != null) {
			claims.setMetadata(type, metadata);
		}
		return EntityStatement.sign(claims, signer).getSignedStatement().serialize();
	}


	/** Publishes an RP under the TA, returns its entity configuration. */
	static String rp(final String path, final RSAKey key, final String authMethod) throws Exception {
		// RP metadata allows both automatic and explicit registration, declares the given token
		// endpoint auth method and includes the RP's public key as jwks.
		String id = ta + path;
		JSONObject md = Flows.json("{\"redirect_uris\":[\"https://t6-rp.example.com/cb\"],\"response_types\":[\"code\"],"
			+ "\"grant_types\":[\"authorization_code\"],\"token_endpoint_auth_method\":\"" + authMethod + "\","
			+ "\"client_registration_types\":[\"automatic\",\"explicit\"]}");
		md.put("jwks", new JWKSet(List.of(key.toPublicJWK())).toJSONObject());
		// The RP signs its own configuration with the same key the trust anchor will state for it,
		// so the chain verifies.
		String config = statement(id, id, key, key, FederationMetadataType.OPENID_RELYING_PARTY, md);
		subordinates.put(id, key);
		// The key is the path the OP will request: the RP's ID plus
		// /.well-known/openid-federation.
		configs.put(path + "/.well-known/openid-federation", config);
		return config;
	}


	/**
	 * Signs arbitrary claims with RS256 and puts the key's kid in the header so the verifier can
	 * pick the key.
	 */
	static String sign(final JWTClaimsSet claims, final RSAKey key) throws Exception {
		SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(key.getKeyID()).build(), claims);
		jwt.sign(new RSASSASigner(key));
		return jwt.serialize();
	}


	@BeforeAll
	public static void startTrustAnchor() throws Exception {
		// The trust anchor binds to the loopback peer port, so ta is a plain-HTTP URL the OP can
		// reach.
		int port = TestServer.peerPort();
		ta = "http://127.0.0.1:" + port;
		taKey = newKey("ta");
		configs.put("/.well-known/openid-federation", statement(ta, ta, taKey, taKey, FederationMetadataType.FEDERATION_ENTITY,
			Flows.json("{\"federation_fetch_endpoint\":\"" + ta + "/fetch\"}")));
		peer = HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", port), 0);
		// Answers every path from configs, except /fetch, which builds a fresh subordinate
		// statement for the sub query parameter. Unknown paths or subjects give 404 with no body.
		peer.createContext("/", exchange -> {
			URI uri = exchange.getRequestURI();
			String body = configs.get(uri.getPath());
			if ("/fetch".equals(uri.getPath())) {
				String sub = Flows.form(uri.getRawQuery()).get("sub");
				try {
					body = subordinates.containsKey(sub) ? statement(ta, sub, taKey, subordinates.get(sub), null, null) : null;
				} catch (Exception e) {
					// HttpHandler.handle may only throw IOException, so checked signing errors are
					// rethrown unchecked.
					throw new IllegalStateException(e);
				}
			}
			byte[] bytes = body != null ? body.getBytes(StandardCharsets.UTF_8) : new byte[0];
			exchange.getResponseHeaders().set("Content-Type", "application/entity-statement+jwt");
			// A length of -1 tells HttpServer that no body follows, which fits the 404 case.
			exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? bytes.length : -1);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		peer.start();
	}


	@AfterAll
	public static void stopTrustAnchor() {
		if (peer != null) {
			peer.stop(0);
		}
	}


	/** Returns the OP's verified entity configuration claims. */
	static EntityStatement opEntityConfiguration() throws Exception {
		HttpResponse<String> resp = TestServer.send("GET", "/.well-known/openid-federation", null, null);
		assertEquals(200, resp.statusCode(), resp.body());
		EntityStatement stmt = EntityStatement.parse(resp.body());
		stmt.verifySignatureOfSelfStatement();
		return stmt;
	}


	@Test
	public void entityConfigurationIsSignedWithFederationKey() throws Exception {

		EntityStatement stmt = opEntityConfiguration();
		String op = TestServer.uri().toString();
		assertEquals(op, stmt.getClaimsSet().getIssuer().getValue());
		assertEquals(new EntityID(op), stmt.getEntityID());
		assertEquals(List.of(new EntityID(ta)), stmt.getClaimsSet().getAuthorityHints());
		JSONObject opMetadata = stmt.getClaimsSet().getMetadata(FederationMetadataType.OPENID_PROVIDER);
		assertEquals(op, opMetadata.get("issuer"));
		assertNotNull(opMetadata.get("federation_registration_endpoint"), opMetadata.toString());
		assertTrue(stmt.getClaimsSet().getExpirationTime().after(new Date()));
		// the federation key, not an OP key from /jwks.json
		String kid = stmt.getSignedStatement().getHeader().getKeyID();
		// The signing kid must not be found in /jwks.json, which shows the federation key is kept
		// apart from the OP's token keys.
		assertNull(JWKSet.parse(TestServer.send("GET", "/jwks.json", null, null).body()).getKeyByKeyId(kid));
	}


	@Test
	public void signedJWKSetIsSignedWithFederationKey() throws Exception {

		EntityStatement stmt = opEntityConfiguration();
		// Only the path of signed_jwks_uri is used, since TestServer.send takes paths relative to
		// the server.
		String path = URI.create((String) stmt.getClaimsSet().getMetadata(FederationMetadataType.OPENID_PROVIDER).get("signed_jwks_uri")).getPath();
		HttpResponse<String> resp = TestServer.send("GET", path, null, null);
		assertEquals(200, resp.statusCode(), resp.body());
		SignedJWT jwt = SignedJWT.parse(resp.body());
		// The verifying key comes from the OP entity configuration's JWK set, looked up by the kid
		// of the signed JWK set.
		assertTrue(jwt.verify(new RSASSAVerifier((RSAKey) stmt.getClaimsSet().getJWKSet().getKeyByKeyId(jwt.getHeader().getKeyID()))));
		assertEquals(TestServer.uri().toString(), jwt.getJWTClaimsSet().getIssuer());
		// The keys claim must equal the whole /jwks.json document once wrapped as {"keys": ...}.
		assertEquals(JSONValue.parse(TestServer.send("GET", "/jwks.json", null, null).body()), Map.of("keys", jwt.getJWTClaimsSet().getClaim("keys")));
	}


	@Test
	public void explicitRegistration() throws Exception {

		RSAKey key = newKey("rp1");
		String config = rp("/rp1", key, "private_key_jwt");
		String rp1 = ta + "/rp1";

		// an entity configuration signed with a key other than the one the TA states
		RSAKey forgedKey = newKey("rp1");
		String forged = statement(rp1, rp1, forgedKey, forgedKey, FederationMetadataType.OPENID_RELYING_PARTY,
			EntityStatement.parse(config).getClaimsSet().getMetadata(FederationMetadataType.OPENID_RELYING_PARTY));
		HttpResponse<String> resp = TestServer.send("POST", "/federation/clients", "application/entity-statement+jwt", forged);
		// The OP resolves the trust chain, finds the trust anchor's key for rp1 differs from the
		// signer, and refuses with 401.
		assertEquals(401, resp.statusCode(), resp.body());
		assertEquals("unauthorized_client", Flows.json(resp.body()).get("error"));

		// an entity configuration without RP metadata
		resp = TestServer.send("POST", "/federation/clients", "application/entity-statement+jwt", configs.get("/.well-known/openid-federation"));
		assertEquals(400, resp.statusCode(), resp.body());
		assertEquals("invalid_request", Flows.json(resp.body()).get("error"));

		resp = TestServer.send("POST", "/federation/clients", "application/entity-statement+jwt", config);
		assertEquals(200, resp.statusCode(), resp.body());
		EntityStatement reg = EntityStatement.parse(resp.body());
		// The registration response is an entity statement signed with one of the OP's federation
		// keys.
		reg.verifySignature(opEntityConfiguration().getClaimsSet().getJWKSet());
		JWTClaimsSet claims = reg.getSignedStatement().getJWTClaimsSet();
		assertEquals(TestServer.uri().toString(), claims.getIssuer());
		assertEquals(rp1, claims.getSubject());
		assertEquals(List.of(rp1), claims.getAudience());
		// The response names the anchor the chain was resolved to and returns a metadata policy
		// for the RP.
		assertEquals(ta, claims.getClaim("trust_anchor"));
		assertNotNull(claims.getClaim("metadata_policy"));
	}


	@Test
	public void automaticRegistrationWithRequestObject() throws Exception {

		RSAKey key = newKey("rp2");
		rp("/rp2", key, "private_key_jwt");
		String rp2 = ta + "/rp2";

		// aud: the OP's authorisation endpoint (as the OP requires of federation clients)
		String arEndpoint = (String) Flows.json(TestServer.send("GET", "/.well-known/openid-configuration", null, null).body()).get("authorization_endpoint");
		// The request object's issuer and client_id are the RP's entity ID, and its audience is
		// the OP's authorization endpoint. A jti made from nanoTime and an expiry of 60 s keep it
		// unique and short-lived.
		JWTClaimsSet ro = new JWTClaimsSet.Builder().issuer(rp2).audience(arEndpoint)
			.claim("client_id", rp2).claim("response_type", "code").claim("scope", "openid")
			.claim("redirect_uri", "https://t6-rp.example.com/cb").jwtID("t6-" + System.nanoTime())
			.issueTime(new Date()).expirationTime(new Date(System.currentTimeMillis() + 60_000L)).build();
		String jar = sign(ro, key);
		String query = "client_id=" + Flows.enc(rp2) + "&response_type=code&scope=openid&request=" + jar;
		assertNotNull(Flows.code(query, "t6-dave"));
		// now registered under its entity ID
		assertNotNull(Flows.code(query.replace(jar, sign(new JWTClaimsSet.Builder(ro).jwtID("t6-" + System.nanoTime()).build(), key)), "t6-dave"));

		// an RP whose metadata doesn't fit automatic registration (client_secret_basic)
		rp("/rp3", key, "client_secret_basic");
		String query3 = query.replace(Flows.enc(rp2), Flows.enc(ta + "/rp3")).replace(jar,
			sign(new JWTClaimsSet.Builder(ro).issuer(ta + "/rp3").claim("client_id", ta + "/rp3").build(), key));
		JSONObject msg3 = Flows.json(Flows.authzSession("v3", "POST", "", "{\"query\":" + JSONValue.toJSONString(query3) + "}").body());
		assertEquals("error", msg3.get("type"), msg3.toString());

		// a request object the RP didn't sign
		JSONObject msg = Flows.json(Flows.authzSession("v3", "POST", "", "{\"query\":" + JSONValue.toJSONString(
			query.replace(jar, sign(ro, newKey("rp2")))) + "}").body());
		assertEquals("invalid_request_object", Flows.responseParams(msg).get("error"), msg.toString());
	}
}
