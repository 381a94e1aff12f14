package com.nimbusds.openid.connect.provider;


import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;


/**
 * Shared client-side steps of the authorisation flows, for job tests. The
 * external login page is played by the test: it starts an authz session
 * with the OAuth query, answers the auth prompt with {@code {"sub":...}}
 * and the consent prompt with the granted scope.
 */
public final class Flows {


	/** Plain values of the development API tokens. */
	public static final String REG_TOKEN = "dev-registration-api-token";
	public static final String AUTHZ_TOKEN = "dev-authz-api-token";


	/**
	 * Registers a client at /clients with the master token.
	 *
	 * @param metadataJSON The client metadata JSON object.
	 *
	 * @return The registered client information (client_id, client_secret, ...).
	 */
	public static JSONObject registerClient(final String metadataJSON)
		throws Exception {

		HttpResponse<String> resp = TestServer.send("POST", "/clients", "application/json", metadataJSON,
			"Authorization", "Bearer " + REG_TOKEN);
		if (resp.statusCode() != 201) {
			throw new AssertionError("Client registration: " + resp.statusCode() + " " + resp.body());
		}
		return json(resp.body());
	}


	/**
	 * Registers a confidential code-flow client with the given redirect URI.
	 */
	public static JSONObject registerCodeClient(final String redirectURI)
		throws Exception {

		return registerClient("{\"redirect_uris\":[\"" + redirectURI + "\"],\"grant_types\":[\"authorization_code\",\"refresh_token\"]}");
	}


	/**
	 * Calls the authz-session API (v3 unless {@code version} says otherwise).
	 *
	 * @param version "v3", "v2" or "v1".
	 * @param method  The HTTP method.
	 * @param subPath "" to start a session, "/" + sid for the next steps
	 *                (with a query for DELETE).
	 * @param body    The JSON body, {@code null} if none.
	 */
	public static HttpResponse<String> authzSession(final String version, final String method, final String subPath, final String body)
		throws Exception {

		return TestServer.send(method, "/authz-session/" + version + subPath, body != null ? "application/json" : null, body,
			"Authorization", "Bearer " + AUTHZ_TOKEN);
	}


	/**
	 * Runs an authorisation through the v3 authz-session API: starts the
	 * session with the query, answers an auth prompt with the subject and a
	 * consent prompt with the given consent JSON (if null: the requested
	 * scope, as the prompt lists it). Returns the last message, normally of
	 * type "response" or "error".
	 *
	 * @param query   The OAuth 2.0 query string.
	 * @param subject The subject that logs in.
	 * @param consent The consent JSON object, {@code null} to grant all.
	 */
	public static JSONObject authorize(final String query, final String subject, final String consent)
		throws Exception {

		JSONObject msg = json(authzSession("v3", "POST", "", "{\"query\":" + JSONValue.toJSONString(query) + "}").body());
		for (int i = 0; i < 2; i++) {
			String sid = (String) msg.get("sid");
			if ("auth".equals(msg.get("type"))) {
				msg = json(authzSession("v3", "PUT", "/" + sid, "{\"sub\":" + JSONValue.toJSONString(subject) + "}").body());
			} else if ("consent".equals(msg.get("type"))) {
				String c = consent;
				if (c == null) {
					JSONObject newClaims = (JSONObject) ((JSONObject) msg.get("claims")).get("new");
					List<Object> claims = new ArrayList<>((List<?>) newClaims.get("essential"));
					claims.addAll((List<?>) newClaims.get("voluntary"));
					c = "{\"scope\":" + JSONValue.toJSONString(((JSONObject) msg.get("scope")).get("new"))
						+ ",\"claims\":" + JSONValue.toJSONString(claims) + "}";
				}
				msg = json(authzSession("v3", "PUT", "/" + sid, c).body());
			}
		}
		return msg;
	}


	/**
	 * Runs a code flow (see {@link #authorize}) and returns the code from the
	 * final response (query or fragment of its redirect URI).
	 */
	public static String code(final String query, final String subject)
		throws Exception {

		JSONObject resp = authorize(query, subject, null);
		String code = responseParams(resp).get("code");
		if (code == null) {
			throw new AssertionError("No code: " + resp);
		}
		return code;
	}


	/**
	 * Returns the parameters of a final "response" message: those of the
	 * redirect URI's query and fragment, or of the form.
	 */
	public static Map<String, String> responseParams(final JSONObject response) {

		JSONObject params = (JSONObject) response.get("parameters");
		Map<String, String> out = new HashMap<>();
		if (params.get("form") instanceof JSONObject form) {
			form.forEach((k, v) -> out.put(k, v.toString()));
		}
		if (params.get("uri") != null) {
			URI uri = URI.create((String) params.get("uri"));
			for (String part: new String[]{uri.getRawQuery(), uri.getRawFragment()}) {
				out.putAll(form(part));
			}
		}
		return out;
	}


	/**
	 * Exchanges a code at /token with client_secret_basic.
	 *
	 * @param client       The registered client information.
	 * @param code         The code.
	 * @param redirectURI  The redirect URI.
	 * @param codeVerifier The PKCE verifier, {@code null} if none.
	 *
	 * @return The HTTP response (token JSON when 200).
	 */
	public static HttpResponse<String> token(final JSONObject client, final String code, final String redirectURI, final String codeVerifier)
		throws Exception {

		String form = "grant_type=authorization_code&code=" + enc(code) + "&redirect_uri=" + enc(redirectURI)
			+ (codeVerifier != null ? "&code_verifier=" + enc(codeVerifier) : "");
		return tokenRequest(client, form);
	}


	/**
	 * Posts a token request form with client_secret_basic.
	 */
	public static HttpResponse<String> tokenRequest(final JSONObject client, final String form)
		throws Exception {

		String basic = Base64.getEncoder().encodeToString((enc((String) client.get("client_id")) + ":" + enc((String) client.get("client_secret"))).getBytes(StandardCharsets.UTF_8));
		return TestServer.send("POST", "/token", "application/x-www-form-urlencoded", form, "Authorization", "Basic " + basic);
	}


	/**
	 * Verifies a JWT signed by the OP against /jwks.json (RSA keys).
	 *
	 * @return The JWT claims.
	 */
	public static JWTClaimsSet verifyOP(final String jwt)
		throws Exception {

		SignedJWT signed = SignedJWT.parse(jwt);
		JWKSet jwks = JWKSet.parse(TestServer.send("GET", "/jwks.json", null, null).body());
		if (! signed.verify(new RSASSAVerifier((RSAKey) jwks.getKeyByKeyId(signed.getHeader().getKeyID())))) {
			throw new AssertionError("Bad JWT signature");
		}
		return signed.getJWTClaimsSet();
	}


	/** URL-encodes a value. */
	public static String enc(final String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}


	/** Parses a JSON object. */
	public static JSONObject json(final String s) {
		return (JSONObject) JSONValue.parse(s);
	}


	/** Parses URL-encoded parameters, {@code null} gives an empty map. */
	public static Map<String, String> form(final String s) {
		Map<String, String> out = new HashMap<>();
		if (s == null || s.isEmpty()) {
			return out;
		}
		for (String pair: s.split("&")) {
			int i = pair.indexOf('=');
			out.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8),
				i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
		}
		return out;
	}


	private Flows() {}
}
