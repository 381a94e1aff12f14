/*
 * Tests credential provisioning in ClientCredentialsFactory, master token matching in
 * AuthorizationResolver, and the request size limit, without HTTP. Each configuration is loaded
 * fresh from the webapp's oidcProvider.properties with per-test overrides, so overrides do not
 * leak between assertions. Secret sizes are checked in bits as byte length times 8.
 */
package com.nimbusds.openid.connect.provider.reg;


import java.io.FileReader;
import java.net.URI;
import java.util.Date;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.oauth2.sdk.auth.ClientAuthenticationMethod;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;
import com.nimbusds.oauth2.sdk.token.DPoPAccessToken;
import com.nimbusds.openid.connect.provider.reg.access.Authorization;
import com.nimbusds.openid.connect.provider.reg.access.AuthorizationResolver;
import com.nimbusds.openid.connect.provider.spi.reg.InvalidRegistrationException;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;


public class RegistrationRulesTest {


	static final Issuer ISSUER = new Issuer("https://op.example.com");


	/**
	 * The lambda maps an issuer to its registration endpoint; a client's registration URI is that
	 * endpoint plus "/" plus the client ID, as the first test asserts.
	 */
	static final ClientCredentialsFactory FACTORY = new ClientCredentialsFactory(issuer -> URI.create(issuer + "/clients"));


	/**
	 * Arguments come in key-value pairs, and a null value removes the key; an odd count throws
	 * ArrayIndexOutOfBoundsException. The file path is relative to the working directory.
	 */
	static ClientRegistryConfiguration config(final String... keyValues)
		throws Exception {
		Properties props = new Properties();
		try (FileReader reader = new FileReader("001_provider/src/main/webapp/WEB-INF/oidcProvider.properties")) {
			props.load(reader);
		}
		for (int i = 0; i < keyValues.length; i += 2) {
			if (keyValues[i + 1] == null) {
				props.remove(keyValues[i]);
			} else {
				props.setProperty(keyValues[i], keyValues[i + 1]);
			}
		}
		return new ClientRegistryConfiguration(props);
	}


	/**
	 * A null algorithm leaves the auth JWS algorithm unset, as for client_secret_basic.
	 */
	static OIDCClientMetadata metadata(final ClientAuthenticationMethod method, final JWSAlgorithm alg) {
		OIDCClientMetadata metadata = new OIDCClientMetadata();
		metadata.setTokenEndpointAuthMethod(method);
		metadata.setTokenEndpointAuthJWSAlg(alg);
		return metadata;
	}


	@Test
	public void newClientSecretFitsAuthMethodAndLifetime()
		throws Exception {

		OIDCClientMetadata basic = metadata(ClientAuthenticationMethod.CLIENT_SECRET_BASIC, null);
		ClientCredentials creds = FACTORY.provisionForNewClient(ISSUER, basic, Authorization.FULL, null, null, config());
		assertEquals(URI.create(ISSUER + "/clients/" + creds.getID()), creds.getRegistrationURI());
		assertNotNull(creds.getRegistrationToken());
		// A basic-auth secret is at least 256 bits, and with no lifetime configured it has no
		// expiry date.
		assertTrue(creds.getSecret().getValueBytes().length * 8 >= 256);
		assertNull(creds.getSecret().getExpirationDate());

		long now = System.currentTimeMillis();
		// The lifetime is in hours: 24 gives now + 24 × 3,600,000 = now + 86,400,000 ms, compared
		// with a 5000 ms tolerance.
		creds = FACTORY.provisionForNewClient(ISSUER, basic, Authorization.FULL, new ClientID("t1-id"), null, config("op.reg.clientSecretLifetime", "24"));
		assertEquals(new ClientID("t1-id"), creds.getID());
		assertEquals(now + 24 * 3600_000L, creds.getSecret().getExpirationDate().getTime(), 5000);

		creds = FACTORY.provisionForNewClient(ISSUER, metadata(ClientAuthenticationMethod.CLIENT_SECRET_JWT, JWSAlgorithm.HS512), Authorization.FULL, null, null, config());
		// HS512 with client_secret_jwt needs at least 512 bits, which is 64 bytes.
		assertTrue(creds.getSecret().getValueBytes().length * 8 >= 512);

		// A private_key_jwt client gets no secret.
		assertNull(FACTORY.provisionForNewClient(ISSUER, metadata(ClientAuthenticationMethod.PRIVATE_KEY_JWT, null), Authorization.FULL, null, null, config()).getSecret());

		// A preferred secret must be long enough
		String value = "t1-preferred-secret-0123456789-0123456789";
		creds = FACTORY.provisionForNewClient(ISSUER, basic, Authorization.FULL, null, new PreferredClientSecret(value), config());
		assertEquals(value, creds.getSecret().getValue());
		InvalidRegistrationException e = assertThrows(InvalidRegistrationException.class, () ->
			FACTORY.provisionForNewClient(ISSUER, basic, Authorization.FULL, null, new PreferredClientSecret("short"), config()));
		assertEquals("invalid_client_metadata", e.getErrorObject().getCode());
	}


	@Test
	public void updateKeepsRefreshesOrRenewsSecret()
		throws Exception {

		OIDCClientMetadata basic = metadata(ClientAuthenticationMethod.CLIENT_SECRET_BASIC, null);
		ClientCredentials orig = FACTORY.provisionForNewClient(ISSUER, basic, Authorization.FULL, null, null, config());

		// Kept, with the ID, its issue date and the registration token
		ClientCredentials updated = FACTORY.provisionForUpdatedClient(ISSUER, orig, basic, Authorization.FULL, null, RefreshClientSecretOnUpdate.DEFAULT, config());
		assertEquals(orig.getSecret(), updated.getSecret());
		assertEquals(orig.getID(), updated.getID());
		assertEquals(orig.getIDIssueDate(), updated.getIDIssueDate());
		assertEquals(orig.getRegistrationToken(), updated.getRegistrationToken());
		// With refreshAccessTokenOnUpdate set, a new registration token is issued.
		assertNotEquals(orig.getRegistrationToken(), FACTORY.provisionForUpdatedClient(ISSUER, orig, basic, Authorization.FULL, null,
			RefreshClientSecretOnUpdate.DEFAULT, config("op.reg.refreshAccessTokenOnUpdate", "true")).getRegistrationToken());

		// Refreshed on request or by config: the old secret stays for rollover
		OIDCClientMetadata refresh = metadata(ClientAuthenticationMethod.CLIENT_SECRET_BASIC, null);
		// The refresh request is read from this custom metadata field by parseFrom.
		refresh.setCustomField(RefreshClientSecretOnUpdate.FIELD_NAME, true);
		for (ClientCredentials c: new ClientCredentials[]{
			FACTORY.provisionForUpdatedClient(ISSUER, orig, basic, Authorization.FULL, null, RefreshClientSecretOnUpdate.parseFrom(refresh), config()),
			FACTORY.provisionForUpdatedClient(ISSUER, orig, basic, Authorization.FULL, null, RefreshClientSecretOnUpdate.DEFAULT, config("op.reg.alwaysRefreshClientSecretOnUpdate", "true"))}) {
			// Both paths yield a rollover secret: a new current value, with the original secret
			// kept as the previous one.
			SecretWithRollover rollover = (SecretWithRollover) c.getSecret();
			assertNotEquals(orig.getSecret().getValue(), rollover.getCurrent().getValue());
			assertEquals(orig.getSecret(), rollover.getPrevious());
		}

		// Too short for the new auth method: renewed
		ClientCredentials hs512 = FACTORY.provisionForUpdatedClient(ISSUER, orig, metadata(ClientAuthenticationMethod.CLIENT_SECRET_JWT, JWSAlgorithm.HS512),
			Authorization.FULL, null, RefreshClientSecretOnUpdate.DEFAULT, config());
		// Switching to HS512 renews a secret that is too short for the new method.
		assertTrue(hs512.getSecret().getValueBytes().length * 8 >= 512);

		// Expired: renewed without rollover
		ClientCredentials expired = new ClientCredentials(orig.getID(), orig.getIDIssueDate(), orig.getRegistrationURI(), orig.getRegistrationToken(),
			new Secret("expired-secret-0123456789-0123456789-0123456789", new Date(System.currentTimeMillis() - 1000)));
		Secret renewed = FACTORY.provisionForUpdatedClient(ISSUER, expired, basic, Authorization.FULL, null, RefreshClientSecretOnUpdate.DEFAULT, config()).getSecret();
		// An expired secret is renewed without rollover, and the new one has not expired.
		assertFalse(renewed instanceof SecretWithRollover);
		assertFalse(renewed.expired());
		// Expired on read: renewed, the expired secret is not kept for rollover
		OIDCClientInformation expiredClient = new OIDCClientInformation(orig.getID(), orig.getIDIssueDate(), basic, expired.getSecret());
		assertFalse(FACTORY.refreshClientSecret(expiredClient, config()) instanceof SecretWithRollover);
	}


	@Test
	public void masterTokenCheck()
		throws Exception {

		ClientRegistryConfiguration config = config("op.reg.secondaryAPIAccessTokenSHA256",
			"9e8368600d4d2715df857a36520888504c5c05e696a40961ec4e8dce49c8e5e5");
		assertTrue(AuthorizationResolver.matchesMasterAccessToken(config.apiAccessTokenSHA256, new BearerAccessToken("dev-registration-api-token")));
		assertTrue(AuthorizationResolver.matchesMasterAccessToken(config.apiAccessTokenSHA256, new BearerAccessToken("t1-secondary-token")));
		// A DPoP token with the same value also matches, so the token type does not matter here.
		assertTrue(AuthorizationResolver.matchesMasterAccessToken(config.apiAccessTokenSHA256, new DPoPAccessToken("dev-registration-api-token")));
		// One changed character is enough to fail the match.
		assertFalse(AuthorizationResolver.matchesMasterAccessToken(config.apiAccessTokenSHA256, new BearerAccessToken("dev-registration-api-tokeN")));
		// A null token never matches.
		assertFalse(AuthorizationResolver.matchesMasterAccessToken(config.apiAccessTokenSHA256, null));

		// Without a configured master token nothing matches
		config = config("op.reg.apiAccessTokenSHA256", null);
		assertNull(config.apiAccessTokenSHA256);
		assertFalse(AuthorizationResolver.matchesMasterAccessToken(config.apiAccessTokenSHA256, new BearerAccessToken("dev-registration-api-token")));
	}


	@Test
	public void requestSizeLimitIsASystemProperty() {

		// The default of 250,000 applies when the system property is unset.
		assertEquals(250_000L, ClientRegistryServlet.resolveConfiguredEntitySizeLimit());
		System.setProperty("op.reg.httpMaxRequestSize", "2000");
		try {
			assertEquals(2000L, ClientRegistryServlet.resolveConfiguredEntitySizeLimit());
		} finally {
			// Cleared in finally so later tests see the default again.
			System.clearProperty("op.reg.httpMaxRequestSize");
		}
	}
}
