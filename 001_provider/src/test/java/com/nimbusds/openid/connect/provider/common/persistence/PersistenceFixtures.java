/*
 * Holds the shared values and builders used by the DynamoDB, SQL and protostream persistence
 * tests, so each store is tested with the same client, authorization request and key set. meta
 * builds the Infinispan metadata that the transformers turn into created time, lifespan and TTL.
 * norm turns client information into a form that can be compared regardless of array order and of
 * false flags.
 */
package com.nimbusds.openid.connect.provider.common.persistence;

import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.infinispan.metadata.InternalMetadata;

import com.nimbusds.infinispan.persistence.common.InternalMetadataBuilder;
import com.nimbusds.oauth2.sdk.AuthorizationRequest;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;


/**
 * Values shared by the persistence transformer tests.
 */
public final class PersistenceFixtures {


	/**
	 * A public P-256 key set, used inside the client JSON and on its own as the cached remote JWK
	 * set.
	 */
	public static final String EC_JWKS = "{\"keys\":[{\"kty\":\"EC\",\"crv\":\"P-256\",\"kid\":\"1\",\"use\":\"sig\"," +
		"\"x\":\"MKBCTNIcKUSDii11ySs3526iDZ8AiTo7Tu6KPAqv7D4\",\"y\":\"4Etl6SRW2YiLUrN5vfvVHuhp7x8PxltmWWlbbM4IFyM\"}]}";


	/** Client JSON with arrays as sets and false flags left out. */
	public static Map<String,Object> norm(final OIDCClientInformation info) throws Exception {
		// The client is serialised and parsed again so both sides hold plain parsed JSON types.
		// Only top-level lists become HashSets, so order and duplicates stop mattering there,
		// while lists inside nested objects stay lists. A value of Boolean.FALSE is dropped, so a
		// stored false and a missing flag compare equal.
		Map<String,Object> m = new HashMap<>();
		JSONObjectUtils.parse(info.toJSONObject().toJSONString()).forEach((k, v) -> {
			if (! Boolean.FALSE.equals(v)) m.put(k, v instanceof List ? new HashSet<>((List<?>) v) : v);
		});
		return m;
	}


	/**
	 * created is epoch milliseconds and lifespan is given in seconds; for example, meta(now, 600)
	 * reads back as lifespan 600000 ms.
	 */
	public static InternalMetadata meta(final long created, final long lifespanSeconds) {
		return new InternalMetadataBuilder().created(created).lifespan(lifespanSeconds, TimeUnit.SECONDS).build();
	}


	/**
	 * Parses a fixed code-flow request with client_id 123 against the given endpoint URI.
	 */
	public static AuthorizationRequest authzRequest() throws Exception {
		return AuthorizationRequest.parse(URI.create("https://op.example.com/login"),
			"response_type=code&client_id=123&redirect_uri=https%3A%2F%2Frp.example.com%2Fcb&scope=openid%20email&state=s1");
	}


	/**
	 * Fills in a broad set of client metadata, including a language-tagged name and a nested data
	 * object, so the store mappings are tested on many columns and attributes. The id is inserted
	 * into the JSON text unescaped, so it must not contain characters that need JSON escaping.
	 */
	public static OIDCClientInformation client(final String id) throws Exception {
		return OIDCClientInformation.parse(JSONObjectUtils.parse("{\"client_id\":\"" + id + "\",\"client_id_issued_at\":1700000000," +
			"\"client_secret\":\"s3cr3t-s3cr3t-s3cr3t-s3cr3t-s3cr3t\",\"client_secret_expires_at\":1900000000," +
			"\"registration_access_token\":\"rat-123\",\"registration_client_uri\":\"https://op.example.com/clients/" + id + "\"," +
			"\"redirect_uris\":[\"https://rp.example.com/cb\",\"https://rp.example.com/cb2\"]," +
			"\"grant_types\":[\"authorization_code\",\"refresh_token\"],\"response_types\":[\"code\"],\"scope\":\"openid email\"," +
			"\"token_endpoint_auth_method\":\"client_secret_basic\",\"contacts\":[\"admin@rp.example.com\"]," +
			"\"client_name\":\"RP\",\"client_name#de\":\"RP auf Deutsch\",\"logo_uri\":\"https://rp.example.com/logo.png\"," +
			"\"jwks\":" + EC_JWKS + ",\"application_type\":\"web\",\"subject_type\":\"pairwise\"," +
			"\"sector_identifier_uri\":\"https://rp.example.com/sector.json\",\"id_token_signed_response_alg\":\"ES256\"," +
			"\"default_max_age\":3600,\"require_auth_time\":true,\"default_acr_values\":[\"1\",\"2\"]," +
			"\"request_uris\":[\"https://rp.example.com/req\"],\"require_pushed_authorization_requests\":true," +
			"\"tls_client_auth_subject_dn\":\"CN=rp\",\"backchannel_logout_uri\":\"https://rp.example.com/bcl\"," +
			"\"backchannel_logout_session_required\":true,\"post_logout_redirect_uris\":[\"https://rp.example.com/bye\"]," +
			"\"data\":{\"tier\":\"gold\",\"n\":1}}"));
	}
}
