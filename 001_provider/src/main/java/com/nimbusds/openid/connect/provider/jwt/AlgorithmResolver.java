package com.nimbusds.openid.connect.provider.jwt;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;

import org.apache.commons.lang3.tuple.Pair;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Algorithm resolver for JSON Web Signatures (JWS) and JSON Web Encryption 
 * (JWE).
 */
public interface AlgorithmResolver {


	/**
	 * Resolves the JWS algorithm to use for signing the ID Token of the 
	 * specified OpenID client.
	 *
	 * @param clientInfo The client information. Must not be {@code null}.
	 *
	 * @return The algorithm, {@code null} if none.
	 *
	 * @throws ClientMetadataConflictException In case of client metadata 
	 *                                         conflicts.
	 */
	@Nullable
	JWSAlgorithm resolveJWSAlg(final OIDCClientInformation clientInfo)
		throws ClientMetadataConflictException;


	/**
	 * Resolves the JWE algorithms to use for encrypting the ID Token for 
	 * the specified OpenID client.
	 *
	 * @param clientInfo The client information. Must not be {@code null}.
	 *
	 * @return Pair with the JWE algorithm as its left value and the 
	 *         encryption method as its right value, {@code null} if none.
	 *
	 * @throws ClientMetadataConflictException In case of client metadata
	 *                                         conflicts.
	 */
	@Nullable
	Pair<JWEAlgorithm, EncryptionMethod> resolveJWEAlgs(final OIDCClientInformation clientInfo)
		throws ClientMetadataConflictException;
}
