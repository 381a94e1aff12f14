/*
 * Resolves the JWS algorithm, and the optional JWE algorithm and method pair, for a client's JARM
 * responses by checking the client's registered values against the provider metadata held by the
 * superclass. Each resolution either returns a value the provider lists or throws
 * ClientMetadataConflictException. Encryption is resolved only when the client registered a JWE
 * algorithm, and then its encryption method must be registered and supported too.
 */
package com.nimbusds.openid.connect.provider.authz.jarm;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.openid.connect.provider.jwt.AbstractAlgorithmResolver;
import com.nimbusds.openid.connect.provider.jwt.ClientMetadataConflictException;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;

import net.jcip.annotations.ThreadSafe;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * JARM algorithm resolver.
 */
@ThreadSafe
public class JARMAlgorithmResolver extends AbstractAlgorithmResolver {
	
	
	/**
	 * Creates a new JARM algorithm resolver.
	 *
	 * @param opMetadata The OpenID Provider metadata. Must not be
	 *                   {@code null}.
	 */
	public JARMAlgorithmResolver(final OIDCProviderMetadata opMetadata) {
		super(opMetadata);
	}
	
	
	@Override
	public JWSAlgorithm resolveJWSAlg(final OIDCClientInformation clientInfo)
		throws ClientMetadataConflictException {
		
		JWSAlgorithm jwsAlg = clientInfo.getMetadata().getAuthorizationJWSAlg();
		
		// With no registered algorithm, RS256 is used if the provider lists it; this path requires
		// a non-empty provider list, checked only by the assert.
		if (jwsAlg == null) {
			// Default to RS256
			jwsAlg = JWSAlgorithm.RS256;
			assert ! CollectionUtils.isEmpty(opMetadata.getAuthorizationJWSAlgs());
			
			// E.g. a provider list of [ES256, PS256] yields ES256, the first entry.
			if (opMetadata.getAuthorizationJWSAlgs().contains(jwsAlg))
				return jwsAlg; // RS256
			else
				return opMetadata.getAuthorizationJWSAlgs().get(0);
		}
		else if (opMetadata.getAuthorizationJWSAlgs() != null &&
			opMetadata.getAuthorizationJWSAlgs().contains(jwsAlg)) {
			
			return jwsAlg;
		}
		
		// A registered algorithm that the provider does not list, or any registered algorithm when
		// the provider list is null, is a conflict.
		throw new ClientMetadataConflictException("The registered JARM JWS algorithm for client " + clientInfo.getID() + " is not supported: " + jwsAlg);
	}
	
	
	@Override
	public @Nullable Pair<JWEAlgorithm, EncryptionMethod> resolveJWEAlgs(final OIDCClientInformation clientInfo)
		throws ClientMetadataConflictException {
		
		JWEAlgorithm jweAlg = clientInfo.getMetadata().getAuthorizationJWEAlg();
		
		// A null result means the JARM response is signed only.
		if (jweAlg == null) {
			return null; // No JWE algorithms set
		}
		
		if (opMetadata.getAuthorizationJWEAlgs() == null ||
			! opMetadata.getAuthorizationJWEAlgs().contains(jweAlg)) {
			
			throw new ClientMetadataConflictException("The registered JARM JWE algorithm for client " + clientInfo.getID() + " is not supported: " + jweAlg);
		}
		
		EncryptionMethod jweEnc = clientInfo.getMetadata().getAuthorizationJWEEnc();
		
		// A JWE algorithm without an encryption method is rejected rather than given a default.
		if (jweEnc == null) {
			throw new ClientMetadataConflictException("Inconsistent client registration: Missing JARM JWE method for client " + clientInfo.getID());
		}
		
		if (opMetadata.getAuthorizationJWEEncs() == null ||
			! opMetadata.getAuthorizationJWEEncs().contains(jweEnc)) {
			
			throw new ClientMetadataConflictException("The registered JARM JWE method for client " + clientInfo.getID() + " is not supported: " + jweEnc);
		}
		
		// E.g. RSA-OAEP-256 with A128GCM, both listed by the provider, returns that pair.
		return new ImmutablePair<>(jweAlg, jweEnc);
	}
}
