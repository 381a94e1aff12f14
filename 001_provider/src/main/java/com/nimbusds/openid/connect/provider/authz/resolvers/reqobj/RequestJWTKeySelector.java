package com.nimbusds.openid.connect.provider.authz.resolvers.reqobj;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.KeySourceException;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKMatcher;
import com.nimbusds.jose.jwk.JWKSelector;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyType;
import com.nimbusds.jose.proc.JWSKeySelector;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.common.JWKUtils;
import com.nimbusds.openid.connect.provider.reg.resources.jwks.RemoteClientJWKSetSource;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;

import java.io.IOException;
import java.security.Key;
import java.util.Collections;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;

import net.jcip.annotations.ThreadSafe;

/**
 * JSON Web Token (JWT) key selector for symmetric (HMAC) and asymmetric
 * (RSA / EC) OpenID request objects using stored client secrets,
 * pre-registered or remote client JWK sets.
 */
@ThreadSafe
public class RequestJWTKeySelector implements JWSKeySelector<RequestJWTContext> {


	/**
	 * The source of remote client JWK sets.
	 */
	private final RemoteClientJWKSetSource remoteClientJWKSetSource;


	/**
	 * Creates a new request JWT key selector.
	 *
	 * @param remoteClientJWKSetSource The source of remote client JWK
	 *                                 sets. Must not be {@code null}.
	 */
	public RequestJWTKeySelector(final RemoteClientJWKSetSource remoteClientJWKSetSource) {
		assert remoteClientJWKSetSource != null;
		this.remoteClientJWKSetSource = remoteClientJWKSetSource;
	}


	/**
	 * Retrieves the active secret.
	 *
	 * @param clientInfo The OpenID client information. Must not be
	 *                   {@code null}.
	 *
	 * @return The active secret.
	 *
	 * @throws KeySourceException If the client secret couldn't be
	 *                            retrieved from the supplied client
	 *                            information or expired.
	 */
	public static Secret getActiveSecret(final OIDCClientInformation clientInfo)
		throws KeySourceException {

		final Secret registeredSecret = clientInfo.getSecret();

		if (registeredSecret == null) {
			String msg = "Inconsistent client registration: No registered secret for client " + clientInfo.getID();
			ProviderLoggers.AUTHZ_LOG.error("[OP2410] {}", msg);
			throw new KeySourceException(msg);
		}

		// An expired secret is logged at info level, unlike a missing one, which points to an
		// inconsistent registration.
		if (registeredSecret.expired()) {
			String msg = "Expired secret for client " + clientInfo.getID();
			ProviderLoggers.AUTHZ_LOG.info("[OP2411] {}", msg);
			throw new KeySourceException(msg);
		}

		return registeredSecret;
	}


	/**
	 * Creates a new JWK matcher for the given JWS header.
	 *
	 * @param jwsHeader The JWS header. Must not be {@code null}.
	 *
	 * @return The JWK matcher.
	 */
	public static JWKMatcher createJWKMatcher(final JWSHeader jwsHeader) {

		JWKMatcher.Builder builder = new JWKMatcher.Builder();

		// Only RSA and EC keys are selected here; HMAC is handled separately in selectJWSKeys.
		if (JWSAlgorithm.Family.RSA.contains(jwsHeader.getAlgorithm())) {
			builder = builder.keyType(KeyType.RSA);
		} else if (JWSAlgorithm.Family.EC.contains(jwsHeader.getAlgorithm())) {
			builder = builder.keyType(KeyType.EC);
		} else {
			// By library design
			assert false;
		}

		if (jwsHeader.getKeyID() != null) {
			// Narrow further if "kid" is specified
			builder = builder.keyID(jwsHeader.getKeyID());
		}

		return builder.build();
	}


	@Override
	public List<? extends Key> selectJWSKeys(final JWSHeader header, final RequestJWTContext context)
		throws KeySourceException {

		final OIDCClientInformation clientInfo = context.getOIDCClientInformation();

		assert clientInfo != null;

		// For HMAC the client secret bytes are the key, so an expired or missing secret fails
		// verification.
		if (JWSAlgorithm.Family.HMAC_SHA.contains(header.getAlgorithm())) {

			// Retrieve the client secret to use as the HMAC key

			final Secret clientSecret = getActiveSecret(clientInfo);
			return Collections.singletonList(new SecretKeySpec(clientSecret.getValueBytes(), "HmacSha"));
		}

		// Asymmetric algos

		assert JWSAlgorithm.Family.RSA.contains(header.getAlgorithm()) || JWSAlgorithm.Family.EC.contains(header.getAlgorithm());

		// Retrieve the JWK set to use as the source of the key

		final boolean jwkSetIsRemote;

		// A registered jwks_uri takes precedence over an inline JWK set.
		if (clientInfo.getMetadata().getJWKSetURI() != null) {
			jwkSetIsRemote = true;

		} else if (clientInfo.getMetadata().getJWKSet() != null) {
			jwkSetIsRemote = false;

		} else {
			String msg = "Inconsistent client registration: No registered JWK set for client " + clientInfo.getID();
			ProviderLoggers.AUTHZ_LOG.error("[OP2412] {}", msg);
			throw new KeySourceException(msg);
		}

		// Get the public JWK specified by the header param

		JWKSet jwkSet;

		if (jwkSetIsRemote) {

			try {
				// The false flag requests a normal, possibly cached, fetch.
				jwkSet = remoteClientJWKSetSource.getRemoteJWKSet(
					clientInfo.getID(),
					clientInfo.getMetadata().getJWKSetURI(),
					false);

			} catch (IOException e) {
				throw new KeySourceException("Couldn't get remote client JWK set: " +
					"client_id=" + clientInfo.getID() + " " +
					"jwks_uri=" + clientInfo.getMetadata().getJWKSetURI() + " " +
					"message=" + e.getMessage());
			}

		} else {

			jwkSet = clientInfo.getMetadata().getJWKSet();
		}

		// Check for empty JWK set
		if (jwkSet.getKeys().isEmpty()) {
			throw new KeySourceException("Empty client JWK set");
		}

		// Extract the key, narrowing further if "kid" is specified

		final JWKMatcher jwkMatcher = createJWKMatcher(header);

		List<JWK> jwkMatches = new JWKSelector(jwkMatcher).select(jwkSet);

		// Get the JWK set again if the "kid" hasn't been found - do that just once
		if (jwkMatches.isEmpty()) {

			// An inline JWK set cannot be refreshed, so a miss fails at once.
			if (! jwkSetIsRemote) {
				throw new KeySourceException("No matching JWK found");
			}

			// A refresh is attempted only when the kid is absent from the set. A kid present but
			// of the wrong key type does not trigger a refetch, which limits refetches to one per
			// request.
			if (jwkSet.getKeyByKeyId(header.getKeyID()) == null) {

				try {
					// The true flag forces a fresh fetch, so key rotation at the client is picked
					// up.
					jwkSet = remoteClientJWKSetSource.getRemoteJWKSet(
						clientInfo.getID(),
						clientInfo.getMetadata().getJWKSetURI(),
						true);

				} catch (IOException e) {
					throw new KeySourceException("Couldn't get remote client JWK set: " +
						"client_id=" + clientInfo.getID() + " " +
						"jwks_uri=" + clientInfo.getMetadata().getJWKSetURI() + " " +
						"message=" + e.getMessage());
				}

				jwkMatches = new JWKSelector(jwkMatcher).select(jwkSet);

				if (jwkMatches.isEmpty()) {
					// Fail with an error even if we have a new remote JWK set
					// to allow client to properly log / alert

					throw new KeySourceException("No matching JWK found");
				}
			}
		}

		try {
			return JWKUtils.convertPublicKeys(jwkMatches);
		} catch (JOSEException e) {
			// This should not occur when the client information is
			// properly parsed during its de-serialisation
			ProviderLoggers.AUTHZ_LOG.error("[OP2413] Bad registered public JWK for client {}: {}", clientInfo.getID(), e.getMessage());
			// A conversion failure points to bad stored registration, so it is a provider error
			// rather than a client one.
			throw new ProviderException("Couldn't convert client JWK: " + e.getMessage());
		}
	}
}
