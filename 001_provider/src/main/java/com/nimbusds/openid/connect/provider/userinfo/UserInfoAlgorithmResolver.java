/*
 * Resolves the JWS and JWE algorithms for a client's UserInfo responses by checking the client's
 * registered values against the lists the provider metadata advertises, read from the inherited
 * opMetadata field. Each resolve method returns null when the client registered nothing, and
 * throws ClientMetadataConflictException when a registered value is absent from the provider's
 * list.
 */
package com.nimbusds.openid.connect.provider.userinfo;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.openid.connect.provider.jwt.AbstractAlgorithmResolver;
import com.nimbusds.openid.connect.provider.jwt.ClientMetadataConflictException;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;

import net.jcip.annotations.ThreadSafe;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * UserInfo algorithm resolver.
 */
@ThreadSafe
public class UserInfoAlgorithmResolver extends AbstractAlgorithmResolver {
	
	
	/**
	 * Creates a new UserInfo algorithm resolver.
	 *
	 * @param opMetadata The OpenID provider metadata. Must not be
	 *                   {@code null}.
	 */
	public UserInfoAlgorithmResolver(final OIDCProviderMetadata opMetadata) {
		
		super(opMetadata);
	}
	
	
	@Override
	public @Nullable JWSAlgorithm resolveJWSAlg(final OIDCClientInformation clientInfo)
		throws ClientMetadataConflictException {
	
		JWSAlgorithm jwsAlg = clientInfo.getOIDCMetadata().getUserInfoJWSAlg();
		
		// No registered signing algorithm means unsigned UserInfo; a null provider list rejects
		// any registered algorithm rather than allowing it.
		if (jwsAlg == null) {

			// Signing not required
			return null;

		} else if (opMetadata.getUserInfoJWSAlgs() == null ||
			! opMetadata.getUserInfoJWSAlgs().contains(jwsAlg)) {

			throw new ClientMetadataConflictException("The registered UserInfo JWS algorithm for client " + clientInfo.getID() + " is not supported: " + jwsAlg);
		}
		
		return jwsAlg;
	}
	
	
	@Override
	public Pair<JWEAlgorithm, EncryptionMethod> resolveJWEAlgs(final OIDCClientInformation clientInfo)
		throws ClientMetadataConflictException {
	
		JWEAlgorithm jweAlg = clientInfo.getOIDCMetadata().getUserInfoJWEAlg();
		
		// The same rule as signing: no registered algorithm returns null, and a null or
		// non-matching provider list throws.
		if (jweAlg == null) {

			// Encryption not required
			return null;

		} else if (opMetadata.getUserInfoJWEAlgs() == null ||
			! opMetadata.getUserInfoJWEAlgs().contains(jweAlg)) {

			throw new ClientMetadataConflictException("The registered UserInfo JWE algorithm for client " + clientInfo.getID() + " is not supported: " + jweAlg);
		}

		// User info JWE enc must be set if alg is applied
		EncryptionMethod jweEnc = clientInfo.getOIDCMetadata().getUserInfoJWEEnc();

		// The method is checked only after the algorithm passes, so a client with an algorithm but
		// no method fails even when that algorithm is supported.
		if (jweEnc == null) {
			throw new ClientMetadataConflictException("Inconsistent client registration: Missing UserInfo JWE method for client " + clientInfo.getID());

		} else if (opMetadata.getUserInfoJWEEncs() == null ||
			! opMetadata.getUserInfoJWEEncs().contains(jweEnc)) {

			throw new ClientMetadataConflictException("The registered UserInfo JWE method for client " + clientInfo.getID() + " is not supported: " + jweEnc);
		}

		// Both values have passed their checks, e.g. RSA-OAEP-256 with A128GCM when each appears
		// in the provider's lists.
		return new ImmutablePair<>(jweAlg, jweEnc);
	}
}
