package com.nimbusds.openid.connect.provider.jwt;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;

import java.util.List;

import net.jcip.annotations.ThreadSafe;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

/**
 * JOSE algorithm resolver for an OpenID Connect Provider.
 */
@ThreadSafe
public final class JOSEAlgorithmResolver {


	/**
	 * The corresponding OpenID provider metadata.
	 */
	private final OIDCProviderMetadata opMetadata;


	/**
	 * The default JWS algorithm for ID tokens.
	 */
	private final JWSAlgorithm defaultIDTokenJWSAlg;


	/**
	 * Creates a new JOSE algorithm resolver for the specified
	 * OpenID Connect Provider metadata.
	 *
	 * @param opMetadata The OpenID Connect Provider metadata.
	 *                   Must not be {@code null}.
	 */
	public JOSEAlgorithmResolver(final OIDCProviderMetadata opMetadata) {

		// The assertion only runs with assertions enabled; otherwise a null value fails later on
		// first use.
		assert opMetadata != null;

		this.opMetadata = opMetadata;

		// The default is resolved once at construction, so metadata without ID token JWS
		// algorithms fails here and not per request.
		defaultIDTokenJWSAlg = resolveDefaultIDTokenJWSAlg(opMetadata);
	}


	/**
	 * Returns the default ID token JWS algorithm used when a client
	 * hasn't registered one.
	 *
	 * @param opMetadata The OpenID Connect Provider metadata. Must 
	 *                   not be {@code null}.
	 *
	 * @throws IllegalArgumentException If an ID token signing JWS 
	 *                                  algorithm wasn't specified
	 *                                  in the metadata.
	 */
	public static JWSAlgorithm resolveDefaultIDTokenJWSAlg(final OIDCProviderMetadata opMetadata) {

		List<JWSAlgorithm> jwsAlgs = opMetadata.getIDTokenJWSAlgs();

		if (CollectionUtils.isEmpty(jwsAlgs)) {
			throw new IllegalArgumentException("The OpenID provider metadata must specify at least one JWS algorithm for ID tokens");
		}

		// The first listed algorithm is the default; reordering the metadata list changes which
		// algorithm unregistered clients get.
		JWSAlgorithm firstJWSAlg = jwsAlgs.get(0);

		if (firstJWSAlg == null) {
			throw new IllegalArgumentException("The first JWS algorithm must not be null");
		}

		return firstJWSAlg;
	}


	/**
	 * Returns the default ID token JWS algorithm used when the client
	 * hasn't registered one.
	 *
	 * @return The default ID token JWS algorithm.
	 */
	public JWSAlgorithm getDefaultIDTokenJWSAlg() {

		return defaultIDTokenJWSAlg;
	}


	/**
	 * Resolves the ID token JWS algorithm for the specified client.
	 *
	 * @param clientInfo The client information. Must not be 
	 *                   {@code null}.
	 *
	 * @return The JWS algorithm, or the default ID token JWS 
	 *         algorithm if not registered by the client.
	 *
	 * @throws ClientMetadataConflictException If the ID token JWS
	 *                                         algorithm was 
	 *                                         registered but isn't 
	 *                                         supported by the OP.
	 */
	public JWSAlgorithm resolveIDTokenJWSAlg(final OIDCClientInformation clientInfo)
		throws ClientMetadataConflictException {

		JWSAlgorithm jwsAlg = clientInfo.getOIDCMetadata().getIDTokenJWSAlg();

		// A client without a registered algorithm falls back to the default and only a warning is
		// logged.
		if (jwsAlg == null) {
			ProviderLoggers.AUTHZ.warn("[OP4003] Missing registered ID token JWS algorithm: client_id={}", clientInfo.getID());
			return defaultIDTokenJWSAlg;
		}

		// Unlike the other checks, this one needs no null guard, because the constructor already
		// ensured the list is non-empty.
		if (! opMetadata.getIDTokenJWSAlgs().contains(jwsAlg)) {
			throw new ClientMetadataConflictException(
				"The registered ID token JWS algorithm for client " + clientInfo.getID() + " is not supported: " + jwsAlg);
		}

		return jwsAlg;
	}


	/**
	 * Resolves the ID token JWE algorithm and encryption method for 
	 * the specified client.
	 *
	 * @param clientInfo The client information. Must not be 
	 *                   {@code null}.
	 *
	 * @return The JWE encryption algorithm and method, {@code null}
	 *         if not registered by the client.
	 *
	 * @throws ClientMetadataConflictException If the ID token JWE
	 *                                         algorithm was 
	 *                                         registered but isn't 
	 *                                         supported by the OP.
	 */
	public Pair<JWEAlgorithm,EncryptionMethod> resolveIDTokenJWEAlgs(final OIDCClientInformation clientInfo)
		throws ClientMetadataConflictException {

		final JWEAlgorithm jweAlg = clientInfo.getOIDCMetadata().getIDTokenJWEAlg();

		// No registered JWE algorithm means ID tokens are not encrypted for this client.
		if (jweAlg == null) {
			return null;
		}

		// A provider that lists no JWE algorithms rejects every client that registered one.
		if (opMetadata.getIDTokenJWEAlgs() == null || ! opMetadata.getIDTokenJWEAlgs().contains(jweAlg)) {

			throw new ClientMetadataConflictException(
				"The registered ID token JWE algorithm for client " + clientInfo.getID() + " is not supported: " + jweAlg);
		}

		EncryptionMethod jweEnc = clientInfo.getOIDCMetadata().getIDTokenJWEEnc();

		// The algorithm and method must be registered together; an algorithm alone counts as a
		// conflict and no method is assumed.
		if (jweEnc == null) {
			throw new ClientMetadataConflictException(
				"Inconsistent client registration: Missing ID token JWE method for client " + clientInfo.getID());
		}

		if (opMetadata.getIDTokenJWEEncs() == null || ! opMetadata.getIDTokenJWEEncs().contains(jweEnc)) {

			throw new ClientMetadataConflictException(
				"The registered ID token JWE method for client " + clientInfo.getID() + " is not supported: " + jweEnc);
		}

		return new ImmutablePair<JWEAlgorithm,EncryptionMethod>(jweAlg, jweEnc);
	}


	/**
	 * Resolves the UserInfo JWS algorithm for the specified client.
	 *
	 * @param clientInfo The client information. Must not be 
	 *                   {@code null}.
	 *
	 * @return The JWS algorithm, {@code null} if not registered by 
	 *         the client.
	 *
	 * @throws ClientMetadataConflictException If the UserInfo JWS
	 *                                         algorithm was 
	 *                                         registered but 
	 *                                         isn't supported by 
	 *                                         the OP.
	 */
	public JWSAlgorithm resolveUserInfoJWSAlg(final OIDCClientInformation clientInfo)
		throws ClientMetadataConflictException {

		JWSAlgorithm jwsAlg = clientInfo.getOIDCMetadata().getUserInfoJWSAlg();

		// Unlike ID tokens, UserInfo has no default algorithm; null means the response is not
		// signed.
		if (jwsAlg == null) {
			// OK
			return null;
		}

		// A provider that lists no UserInfo JWS algorithms rejects any client that registered one.
		if (opMetadata.getUserInfoJWSAlgs() == null || ! opMetadata.getUserInfoJWSAlgs().contains(jwsAlg)) {

			throw new ClientMetadataConflictException(
				"The registered UserInfo JWS algorithm for client " + clientInfo.getID() + " is not supported: " + jwsAlg);
		}

		return jwsAlg;
	}


	/**
	 * Resolves the UserInfo JWE algorithm and encryption method for 
	 * the specified client.
	 *
	 * @param clientInfo The client information. Must not be 
	 *                   {@code null}.
	 *
	 * @return The JWE encryption algorithm and method, {@code null}
	 *         if not registered by the client.
	 *
	 * @throws ClientMetadataConflictException If the UserInfo JWE
	 *                                         algorithm was 
	 *                                         registered but isn't 
	 *                                         supported by the OP.
	 */
	public Pair<JWEAlgorithm,EncryptionMethod> resolveUserInfoJWEAlgs(final OIDCClientInformation clientInfo)
		throws ClientMetadataConflictException {

		final JWEAlgorithm jweAlg = clientInfo.getOIDCMetadata().getUserInfoJWEAlg();

		if (jweAlg == null) {
			// OK
			return null;
		}

		if (opMetadata.getUserInfoJWEAlgs() == null || ! opMetadata.getUserInfoJWEAlgs().contains(jweAlg)) {

			throw new ClientMetadataConflictException(
				"The registered UserInfo JWE algorithm for client " + clientInfo.getID() + " is not supported: " + jweAlg);
		}

		EncryptionMethod jweEnc = clientInfo.getOIDCMetadata().getUserInfoJWEEnc();

		// As with ID tokens, a JWE algorithm without a method is a conflict and no method is
		// assumed.
		if (jweEnc == null) {
			throw new ClientMetadataConflictException(
				"Inconsistent client registration: Missing UserInfo JWE method for client " + clientInfo.getID());
		}

		if (opMetadata.getUserInfoJWEEncs() == null || ! opMetadata.getUserInfoJWEEncs().contains(jweEnc)) {

			throw new ClientMetadataConflictException(
				"The registered UserInfo JWE method for client " + clientInfo.getID() + " is not supported: " + jweEnc);
		}

		return new ImmutablePair<JWEAlgorithm,EncryptionMethod>(jweAlg, jweEnc);
	}
}
