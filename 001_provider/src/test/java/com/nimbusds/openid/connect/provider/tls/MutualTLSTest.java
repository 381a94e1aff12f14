/*
 * Tests mutual TLS at the token and userinfo endpoints, with the client certificate passed as a
 * PEM value in a TLS-termination proxy header. newClient makes a fresh P-256 key and a self-signed
 * certificate, and publishes the certificate in the key's x5c chain so registration can pin it.
 * The first test authenticates with self_signed_tls_client_auth, checks the certificate thumbprint
 * bound into the access token through introspection, and uses the token at /userinfo with several
 * header encodings. The second test shows that a secret-authenticated client registered for bound
 * tokens also needs a certificate at /token.
 */
package com.nimbusds.openid.connect.provider.tls;


import java.math.BigInteger;
import java.net.http.HttpResponse;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import net.minidev.json.JSONObject;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.crypto.ECDSASigner;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.openid.connect.provider.Flows;
import com.nimbusds.openid.connect.provider.TestServer;
import com.nimbusds.openid.connect.provider.token.JWTBearerClients;


public class MutualTLSTest {


	/** The header of the TLS termination proxy, see test-system.properties. */
	private static final String CERT_HEADER = "X-SSL-Client-Cert-9f2c4e6a8b1d3f5e7a9c";


	/**
	 * The signing key, its certificate and the certificate as a single-line PEM string.
	 */
	private record Client(ECKey key, X509Certificate cert, String pem) {}


	/**
	 * Subject and issuer are the same name, so the certificate is self-signed; the serial is the
	 * current time in milliseconds, and validity runs from a minute back to an hour ahead so it is
	 * already valid when checked.
	 */
	private static Client newClient()
		throws Exception {

		KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
		gen.initialize(new ECGenParameterSpec("secp256r1"));
		KeyPair pair = gen.generateKeyPair();
		X500Name dn = new X500Name("CN=mtls-client");
		Date now = new Date();
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(
			new JcaX509v3CertificateBuilder(dn, BigInteger.valueOf(now.getTime()), new Date(now.getTime() - 60_000), new Date(now.getTime() + 3_600_000), dn, pair.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withECDSA").build(pair.getPrivate())));
		// x5c takes standard base64 of the DER certificate, not base64url.
		ECKey key = new ECKey.Builder(Curve.P_256, (ECPublicKey) pair.getPublic()).privateKey(pair.getPrivate())
			.x509CertChain(List.of(com.nimbusds.jose.util.Base64.encode(cert.getEncoded()))).build();
		// The PEM has no line breaks; the userinfo checks below add them.
		String pem = "-----BEGIN CERTIFICATE-----" + Base64.getEncoder().encodeToString(cert.getEncoded()) + "-----END CERTIFICATE-----";
		return new Client(key, cert, pem);
	}


	@Test
	public void selfSignedClientAuthAndBoundTokens()
		throws Exception {

		Client c = newClient();
		// The client registers its public JWK with the x5c chain, which the server can match
		// against the presented certificate.
		JSONObject client = Flows.registerClient("{\"grant_types\":[\"" + JWTBearerClients.GRANT + "\"],\"scope\":\"openid offline_access\","
			+ "\"token_endpoint_auth_method\":\"self_signed_tls_client_auth\",\"tls_client_certificate_bound_access_tokens\":true,"
			+ "\"token_endpoint_auth_signing_alg\":\"ES256\",\"jwks\":{\"keys\":[" + c.key().toPublicJWK().toJSONString() + "]}}");
		String id = (String) client.get("client_id");
		// client_id goes in the form because no Authorization header is sent; the ES256 assertion
		// names the client as issuer and lives 60 seconds.
		String form = "client_id=" + id + "&grant_type=" + Flows.enc(JWTBearerClients.GRANT) + "&scope=" + Flows.enc("openid offline_access")
			+ "&assertion=" + JWTBearerClients.sign(new ECDSASigner(c.key()), JWSAlgorithm.ES256, id, "mtls-alice", 60);

		HttpResponse<String> resp = JWTBearerClients.post("/token", form, CERT_HEADER, c.pem());
		assertEquals(200, resp.statusCode(), resp.body());
		String at = (String) Flows.json(resp.body()).get("access_token");

		// The introspecting client gets the introspection scope through the default scope that
		// register builds.
		JSONObject introspector = JWTBearerClients.register("");
		JSONObject info = Flows.json(JWTBearerClients.post("/token/introspect", "token=" + at, "Authorization", JWTBearerClients.basic(introspector)).body());
		// x5t#S256 is the base64url SHA-256 of the DER certificate, so it ties the token to this
		// exact certificate.
		assertEquals(Base64URL.encode(MessageDigest.getInstance("SHA-256").digest(c.cert().getEncoded())).toString(),
			((JSONObject) info.get("cnf")).get("x5t#S256"));

		// The bound token is good only with the same certificate
		assertEquals(200, TestServer.send("GET", "/userinfo", null, null, "Authorization", "Bearer " + at, CERT_HEADER, c.pem()).statusCode());
		// URL-encoded PEM with line breaks, as proxies pass it
		String pem = c.pem().replace("-----BEGIN CERTIFICATE-----", "-----BEGIN CERTIFICATE-----\n").replace("-----END", "\n-----END") + "\n";
		// The URL-encoded form with line breaks is accepted as well as the raw one.
		assertEquals(200, TestServer.send("GET", "/userinfo", null, null, "Authorization", "Bearer " + at, CERT_HEADER, Flows.enc(pem)).statusCode());
		// The space in the PEM armour encodes as +; replacing it with %20 checks the other
		// spelling of a space.
		assertEquals(200, TestServer.send("GET", "/userinfo", null, null, "Authorization", "Bearer " + at, CERT_HEADER, Flows.enc(pem).replace("+", "%20")).statusCode());
		// Without a certificate, or with a different one, the bound token is refused.
		assertEquals(401, TestServer.send("GET", "/userinfo", null, null, "Authorization", "Bearer " + at).statusCode());
		assertEquals(401, TestServer.send("GET", "/userinfo", null, null, "Authorization", "Bearer " + at, CERT_HEADER, newClient().pem()).statusCode());

		// Client authentication fails with another, or no, certificate
		for (String[] headers: new String[][]{{CERT_HEADER, newClient().pem()}, {CERT_HEADER, "(null)"}}) {
			resp = JWTBearerClients.post("/token", form.replace("mtls-alice", "mtls-bob"), headers);
			assertEquals(401, resp.statusCode(), resp.body());
			assertEquals("invalid_client", Flows.json(resp.body()).get("error"));
		}
	}


	@Test
	public void boundTokensNeedACertificate()
		throws Exception {

		// A client_secret_basic client registered for bound tokens
		JSONObject client = JWTBearerClients.register(",\"tls_client_certificate_bound_access_tokens\":true");
		HttpResponse<String> resp = Flows.tokenRequest(client, JWTBearerClients.form(client, "mtls-carol", "read"));
		assertEquals(401, resp.statusCode());
		assertEquals("invalid_client", Flows.json(resp.body()).get("error"));
		// With both the Basic header and some certificate present the grant succeeds; the
		// certificate is not otherwise pinned for this client.
		resp = JWTBearerClients.post("/token", JWTBearerClients.form(client, "mtls-carol", "read"), "Authorization", JWTBearerClients.basic(client), CERT_HEADER, newClient().pem());
		assertEquals(200, resp.statusCode(), resp.body());
	}
}
