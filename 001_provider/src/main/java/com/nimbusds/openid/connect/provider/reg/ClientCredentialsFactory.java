/*
 * Builds the credentials a registered client holds: its ID, ID issue time, registration URI,
 * registration access token and client secret. New registrations go through provisionForNewClient
 * and updates through provisionForUpdatedClient. Both compose the URI from the issuer and the
 * resolver held in the single final field, and both hand secret handling to provisionClientSecret.
 * Secrets are sized by the bit length the client metadata requires. An unexpired current secret
 * can be kept beside a new one in a SecretWithRollover, so the client can still authenticate with
 * the old secret while it switches over.
 */
package com.nimbusds.openid.connect.provider.reg;

import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.client.RegistrationError;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.endpoints.RegistrationEndpointResolver;
import com.nimbusds.openid.connect.provider.reg.access.Authorization;
import com.nimbusds.openid.connect.provider.reg.util.ClientIDGenerator;
import com.nimbusds.openid.connect.provider.reg.util.ClientRegistrationURI;
import com.nimbusds.openid.connect.provider.reg.util.ClientSecretGenerator;
import com.nimbusds.openid.connect.provider.reg.util.ClientSecretLengthSpecs;
import com.nimbusds.openid.connect.provider.spi.reg.InvalidRegistrationException;
import com.nimbusds.openid.connect.provider.spi.secrets.DecodedSecret;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;

import java.net.URI;
import java.time.Instant;
import java.util.Date;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Factory for new and updated client credentials.
 */
@ThreadSafe
class ClientCredentialsFactory implements ClientRegistrationURIComposer {


	/**
	 * The registration endpoint resolver.
	 */
	private final RegistrationEndpointResolver regEndpointResolver;
		

	/**
	 * Creates a new factory for client credentials.
	 *
	 * @param regEndpointResolver The registration endpoint resolver.
	 *                            Must not be {@code null}.
	 */
	ClientCredentialsFactory(final RegistrationEndpointResolver regEndpointResolver) {

		// The null check runs only when JVM assertions are enabled.
		assert regEndpointResolver != null;
		this.regEndpointResolver = regEndpointResolver;
	}


	/**
	 * Returns the registration endpoint resolver.
	 *
	 * @return The registration endpoint resolver.
	 */
	RegistrationEndpointResolver getRegistrationEndpointResolver() {

		return regEndpointResolver;
	}


	// Generates a new secret and keeps the current one for rollover if unexpired
	@Nullable Secret refreshClientSecret(final OIDCClientInformation clientInfo,
					     final ClientRegistryConfiguration config) {

		// A required length of zero or less means the metadata calls for no secret, so none is
		// generated and the current one is not kept.
		int requiredSecretBitLength = ClientSecretLengthSpecs.bitLengthFor(clientInfo.getOIDCMetadata());

		if (requiredSecretBitLength <= 0) {
			// no secret applies
			return null;
		}

		final Instant now = Instant.now();

		Secret newSecret = new ClientSecretGenerator(config.clientSecretLifetime).generate(
			requiredSecretBitLength, Date.from(now));

		ProviderLoggers.REGISTRATION.debug("[OP5303] Refreshed {} bit secret for client {}", requiredSecretBitLength, clientInfo.getID());

		// An unexpired previous secret is kept alongside the new one, so the client can still
		// authenticate with it after the refresh.
		return withRollover(newSecret, clientInfo.getSecret(), now);
	}


	private ClientID provisionClientID(final @Nullable ClientID preferredClientID, final ClientRegistryConfiguration config) {

		// A preferred client ID is returned as it is. Otherwise a random ID of
		// config.clientIDByteLength bytes is generated.
		if (preferredClientID != null) {

			return preferredClientID;
		}

		ClientID clientID = new ClientIDGenerator(config.clientIDByteLength).generate();
		ProviderLoggers.REGISTRATION.debug("[OP5304] Generated new client ID: {}", clientID);
		return clientID;
	}


	/**
	 * Checks whether an existing secret is still long enough for the metadata by comparing its
	 * value bytes times 8 with the required bits. For example, a 32-byte secret gives 256 bits,
	 * which passes a 256-bit requirement but fails a 512-bit one.
	 */
	private boolean satisfiesMinRequiredLength(final @Nullable Secret secret, OIDCClientMetadata clientMetadata) {

		int requiredSecretBitLength = ClientSecretLengthSpecs.bitLengthFor(clientMetadata);

		// No secret required and none present
		if (requiredSecretBitLength == 0 && secret == null) {
			return true;
		}

		// A decoded current secret without value bytes is accepted
		if (secret instanceof SecretWithRollover) {
			SecretWithRollover rolloverSecret = (SecretWithRollover)secret;
			// A rollover secret whose current part is a DecodedSecret and exposes no value bytes
			// cannot be measured, so it is accepted instead of forcing a new secret.
			if (rolloverSecret.getCurrent() instanceof DecodedSecret && secret.getValueBytes() == null) {
				return true;
			}
		}

		// This is also reached when a secret is required but absent, or when a secret is present
		// but has no value bytes to measure.
		if (secret == null || secret.getValueBytes() == null) {
			return false;
		}

		// When the required length is 0 and a secret with bytes is present, any length passes.
		return (secret.getValueBytes().length * 8) >= requiredSecretBitLength;
	}


	private @Nullable Secret provisionClientSecret(OIDCClientMetadata clientMetadata, final Date now, final @Nullable Secret currentSecret, final @Nullable PreferredClientSecret preferredSecret, final RefreshClientSecretOnUpdate refreshSecret, final ClientRegistryConfiguration config)
		throws InvalidRegistrationException {

		int requiredSecretBitLength = ClientSecretLengthSpecs.bitLengthFor(clientMetadata);

		if (requiredSecretBitLength <= 0) {
			// no secret applies
			return null;
		}

		if (preferredSecret != null) {
			// A preferred secret shorter than required is rejected as invalid client metadata. For
			// example, a 16-byte preferred secret is 128 bits and fails a 256-bit requirement.
			if ((preferredSecret.getValueBytes().length * 8) < requiredSecretBitLength) {
				String msg = "The preferred secret must be at least " + requiredSecretBitLength + " bits";
				throw new InvalidRegistrationException(RegistrationError.INVALID_CLIENT_METADATA.appendDescription(": " + msg));
			}

			PreferredClientSecret preferredSecretWithExp = new ClientSecretGenerator(config.clientSecretLifetime).provisionWithExpiration(preferredSecret, now);

			if (currentSecret == null) {
				return preferredSecretWithExp;
			}

			// Unlike withRollover, this keeps the current secret for rollover without checking
			// whether it has expired.
			if (currentSecret instanceof SecretWithRollover) {
				return ((SecretWithRollover)currentSecret).rollover(preferredSecretWithExp, now.toInstant());
			}

			return new SecretWithRollover(
				preferredSecretWithExp, currentSecret, now.toInstant());
		}

		// The current secret is reused only if all of these hold: it is present, unexpired, not
		// forced to refresh by the configuration or by the request, and long enough. If any one
		// fails, a new secret is generated.
		if (currentSecret != null
			&& !currentSecret.expired()
			&& !config.alwaysRefreshClientSecretOnUpdate
			&& !refreshSecret.get()
			&& satisfiesMinRequiredLength(currentSecret, clientMetadata)) {

			return currentSecret;
		}

		// else generate a new secret

		Secret newSecret = new ClientSecretGenerator(config.clientSecretLifetime).generate(requiredSecretBitLength, now);
		ProviderLoggers.REGISTRATION.debug("[OP5302] Generated new {} bit secret", requiredSecretBitLength);

		// For a new client the current secret is null, so the result is just the new secret.
		return withRollover(newSecret, currentSecret, now.toInstant());
	}


	// Keeps an unexpired current secret alongside the new one for rollover. An expired current
	// secret is dropped rather than kept for rollover, so the client gets only the new secret.
	private static Secret withRollover(final Secret newSecret, final @Nullable Secret currentSecret, final Instant now) {

		if (currentSecret != null && !currentSecret.expired()) {

			// An existing rollover secret is rolled on with the new secret instead of being nested
			// inside another wrapper.
			if (currentSecret instanceof SecretWithRollover) {
				// rollover
				return ((SecretWithRollover)currentSecret).rollover(newSecret, now);
			}

			return new SecretWithRollover(
				newSecret, currentSecret, now);
		}

		return newSecret;
	}
	

	private URI composeClientRegistrationURI(final Issuer issuer, final ClientID clientID) {

		// Any failure to compose the URI, checked or unchecked, is logged and rethrown as a
		// ProviderException, so callers see only that type.
		try {
			return ClientRegistrationURI.compose(issuer, regEndpointResolver, clientID);

		} catch (Exception e) {
			String msg = "Couldn't compose registration URI for client " + clientID + ": " + e.getMessage();
			ProviderLoggers.REGISTRATION.error("[OP5301] {}", msg);
			throw new ProviderException(msg, e);
		}
	}


	public ClientCredentials provisionForNewClient(final Issuer issuer,
						       final OIDCClientMetadata clientMetadata,
						       final Authorization regAuthz,
						       final @Nullable ClientID preferredClientID,
						       final @Nullable PreferredClientSecret preferredSecret,
						       final ClientRegistryConfiguration config)
		throws InvalidRegistrationException {

		// The client ID is settled first because the registration URI is built from it. The single
		// now value serves both as the ID issue date and as the time the secret is provisioned.
		final ClientID clientID = provisionClientID(preferredClientID, config);
		final Date now = new Date();
		final URI regURI = composeClientRegistrationURI(issuer, clientID);
		final BearerAccessToken regToken = regAuthz.encode(config.accessTokenByteLength);
		// A new client has no current secret and uses the default refresh setting, so the result
		// is either the preferred secret with an expiration or a freshly generated one.
		final Secret clientSecret = provisionClientSecret(clientMetadata, now, null, preferredSecret, RefreshClientSecretOnUpdate.DEFAULT, config);

		return new ClientCredentials(clientID, now, regURI, regToken, clientSecret);
	}


	ClientCredentials provisionForUpdatedClient(final Issuer issuer,
						    final ClientCredentials origCredentials,
						    final OIDCClientMetadata clientMetadata,
						    final Authorization regAuthz,
						    final @Nullable PreferredClientSecret preferredSecret,
						    final RefreshClientSecretOnUpdate refreshSecret,
						    final ClientRegistryConfiguration config)
		throws InvalidRegistrationException {

		// The URI is recomposed on every update, so it follows the issuer passed in rather than
		// the stored one.
		URI clientURI = composeClientRegistrationURI(issuer, origCredentials.getID());

		final BearerAccessToken regAccessToken;
		// When refreshAccessTokenOnUpdate is off, the original token is kept and the authorization
		// passed in is not encoded.
		if (config.refreshAccessTokenOnUpdate) {
			regAccessToken = regAuthz.encode(config.accessTokenByteLength);
		} else {
			regAccessToken = origCredentials.getRegistrationToken();
		}

		// The original secret is passed as the current one, so it can be reused unchanged or kept
		// beside a new secret for rollover.
		final Secret clientSecret = provisionClientSecret(clientMetadata, new Date(), origCredentials.getSecret(), preferredSecret, refreshSecret, config);

		// Keep the client ID and its issue time fixed
		return new ClientCredentials(
			origCredentials.getID(),
			origCredentials.getIDIssueDate(),
			clientURI,
			regAccessToken,
			clientSecret);
	}


	@Override
	public OIDCClientInformation recreateURI(final OIDCClientInformation clientInfo, final Issuer issuer) {

		// A null input returns null instead of throwing.
		if (clientInfo == null) {
			return null;
		}

		// Every field is copied except the registration URI, which is rebuilt for the given
		// issuer.
		return new OIDCClientInformation(
			clientInfo.getID(),
			clientInfo.getIDIssueDate(),
			clientInfo.getOIDCMetadata(),
			clientInfo.getSecret(),
			composeClientRegistrationURI(issuer, clientInfo.getID()),
			clientInfo.getRegistrationAccessToken());
	}
}
