package com.nimbusds.openid.connect.provider.reg.validation;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKMatcher;
import com.nimbusds.jose.jwk.JWKSelector;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyType;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.openid.connect.provider.spi.reg.InvalidRegistrationException;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;

import java.util.List;

import net.jcip.annotations.ThreadSafe;

import org.apache.commons.collections4.CollectionUtils;

/**
 * OpenID Connect client registration JOSE parameter validator. Ensures that
 * the registered JWS and JWE parameters are supported by the OpenID Connect
 * provider.
 */
@ThreadSafe
public class JOSEAlgorithmValidator {
	
	
	/**
	 * The OpenID Connect provider metadata.
	 */
	private final OIDCProviderMetadata opMetadata;
	
	
	/**
	 * Creates a new OpenID Connect client registration JOSE parameter
	 * validator.
	 * 
	 * @param opMetadata The OpenID provider metadata (to validate against).
	 *                   Must not be {@code null}.
	 */
	public JOSEAlgorithmValidator(final OIDCProviderMetadata opMetadata) {
	
		// The assert only fires with assertions enabled; otherwise a null metadata fails later, on
		// the first conform call.
		assert opMetadata != null;
		this.opMetadata = opMetadata;
	}
	
	
	/**
	 * Ensures the specified ID Token parameters of the OpenID Connect
	 * client metadata for conformance with the corresponding OpenID
	 * provider metadata.
	 *
	 * @param clientMetadata The OpenID Connect client metadata to
	 *                       check. Not {@code null}.
	 */
	private void conformIDTokenParameters(final OIDCClientMetadata clientMetadata) {
		
		// Ensure the requested ID token JWS algorithm is supported
		if (! opMetadata.getIDTokenJWSAlgs().contains(clientMetadata.getIDTokenJWSAlg()))
			clientMetadata.setIDTokenJWSAlg(opMetadata.getIDTokenJWSAlgs().get(0));
		
		// Runs when either JWE parameter is set, so a client naming only an alg or only an enc
		// ends up with both set or both cleared, never half a pair.
		if (clientMetadata.getIDTokenJWEAlg() != null || clientMetadata.getIDTokenJWEEnc() != null) {
			
			// If either requested ID token JWE parameter is set and the OP does not support JWE then both are removed
			if (CollectionUtils.isEmpty(opMetadata.getIDTokenJWEAlgs())) {
				// Both are cleared together so the client is never left with an alg and no enc, or
				// the reverse.
				clientMetadata.setIDTokenJWEAlg(null);
				clientMetadata.setIDTokenJWEEnc(null);
			} else {
				// JWE is supported
				
				// Ensure requested alg is supported
				if (clientMetadata.getIDTokenJWEAlg() == null)
					clientMetadata.setIDTokenJWEAlg(opMetadata.getIDTokenJWEAlgs().get(0));
				else if (! opMetadata.getIDTokenJWEAlgs().contains(clientMetadata.getIDTokenJWEAlg()))
					clientMetadata.setIDTokenJWEAlg(opMetadata.getIDTokenJWEAlgs().get(0));
				
				// Ensure requested enc is supported
				if (clientMetadata.getIDTokenJWEEnc() == null)
					clientMetadata.setIDTokenJWEEnc(opMetadata.getIDTokenJWEEncs().get(0));
				else if (! opMetadata.getIDTokenJWEEncs().contains(clientMetadata.getIDTokenJWEEnc()))
					clientMetadata.setIDTokenJWEEnc(opMetadata.getIDTokenJWEEncs().get(0));
			}
		}
	}
	
	
	/**
	 * Ensures the specified UserInfo parameters of the OpenID Connect
	 * client metadata for conformance with the corresponding OpenID
	 * provider metadata.
	 *
	 * @param clientMetadata The OpenID Connect client metadata to
	 *                       check. Not {@code null}.
	 */
	private void conformUserInfoParameters(final OIDCClientMetadata clientMetadata) {
		
		// Ensure the requested UserInfoJWS algorithm is supported
		if (clientMetadata.getUserInfoJWSAlg() != null) {
			if (CollectionUtils.isEmpty(opMetadata.getUserInfoJWSAlgs()))
				clientMetadata.setUserInfoJWSAlg(null);
			else if (! opMetadata.getUserInfoJWSAlgs().contains(clientMetadata.getUserInfoJWSAlg()))
				clientMetadata.setUserInfoJWSAlg(opMetadata.getUserInfoJWSAlgs().get(0));
		}
		
		if (clientMetadata.getUserInfoJWEAlg() != null || clientMetadata.getUserInfoJWEEnc() != null) {
			
			// If either requested UserInfo JWE parameter is set and the OP does not support JWE then both are removed
			if (CollectionUtils.isEmpty(opMetadata.getUserInfoJWEAlgs())) {
				clientMetadata.setUserInfoJWEAlg(null);
				clientMetadata.setUserInfoJWEEnc(null);
			} else {
				// JWE is supported
				
				// Ensure requested alg supported
				if (clientMetadata.getUserInfoJWEAlg() == null)
					clientMetadata.setUserInfoJWEAlg(opMetadata.getUserInfoJWEAlgs().get(0));
				else if (! opMetadata.getUserInfoJWEAlgs().contains(clientMetadata.getUserInfoJWEAlg()))
					clientMetadata.setUserInfoJWEAlg(opMetadata.getUserInfoJWEAlgs().get(0));
				
				// Ensure requested enc supported
				if (clientMetadata.getUserInfoJWEEnc() == null)
					clientMetadata.setUserInfoJWEEnc(opMetadata.getUserInfoJWEEncs().get(0));
				else if (! opMetadata.getUserInfoJWEEncs().contains(clientMetadata.getUserInfoJWEEnc()))
					clientMetadata.setUserInfoJWEEnc(opMetadata.getUserInfoJWEEncs().get(0));
			}
		}
	}
	
	
	/**
	 * Ensures the signature and encryption metadata parameters of the
	 * OpenID Connect client metadata are supported by the OpenID
	 * provider, which can be interpreted as required metadata by the
	 * client.
	 *
	 * @param clientMetadata The OpenID Connect client metadata to
	 *                       check. Not {@code null}.
	 */
	public void conformOIDCMetadataParameters(final OIDCClientMetadata clientMetadata) {
		
		// Each conform step may overwrite client values in place with the provider's first listed
		// algorithm; callers see the adjusted metadata, not an error.
		conformIDTokenParameters(clientMetadata);
		conformUserInfoParameters(clientMetadata);
	}
	
	
	/**
	 * Ensures the specified client JWK set is compliant with any of the
	 * asymmetric JWE algorithms (RSA or ECDH) requested by the client
	 * metadata for ID Token or UserInfo encryption.
	 *
	 * @param clientMetadata The OpenID client metadata. Not
	 *                       {@code null}.
	 * @param clientJWKSet   The corresponding client JWK set. May be
	 *                       {@code null}.
	 *
	 * @throws InvalidRegistrationException If no compliant client key is
	 *                                      found.
	 */
	public static void ensureClientJWKSetCompliance(final OIDCClientMetadata clientMetadata,
						 final JWKSet clientJWKSet)
		throws InvalidRegistrationException {
	
		// Family.contains on a null alg is false, so clients without ID token encryption skip this
		// block. Symmetric JWE algs also skip it, since they need no client public key.
		if (JWEAlgorithm.Family.ASYMMETRIC.contains(clientMetadata.getIDTokenJWEAlg())) {
			if (clientJWKSet == null) {
				throw new InvalidRegistrationException(
					"id_token_encrypted_response_alg / jwks / jwks_uri",
					"A client JWK set is required for asymmetric ID token encryption"
				);
			}
			
			// The key type comes from the alg family, so RSA-OAEP-256 seeks an RSA key and ECDH-ES
			// an EC key.
			KeyType soughtKeyType = KeyType.forAlgorithm(clientMetadata.getIDTokenJWEAlg());
			
			// A key with use "enc" or no use at all qualifies; a key marked only for signing is
			// not accepted.
			List<JWK> keys = new JWKSelector(
				new JWKMatcher.Builder()
					.keyType(soughtKeyType)
					.keyUses(KeyUse.ENCRYPTION, null)
					.build())
				.select(clientJWKSet);
			
			if (keys.isEmpty()) {
				throw new InvalidRegistrationException(
					"id_token_encrypted_response_alg / jwks / jwks_uri",
					"No suitable client public " + soughtKeyType + " JWK found for " + clientMetadata.getIDTokenJWEAlg() + " ID token encryption"
				);
			}
		}
		
		// Checked separately from the ID token, so one client JWK set must satisfy both
		// encryptions when both are asymmetric.
		if (JWEAlgorithm.Family.ASYMMETRIC.contains(clientMetadata.getUserInfoJWEAlg())) {
			if (clientJWKSet == null) {
				throw new InvalidRegistrationException(
					"userinfo_encrypted_response_alg / jwks / jwks_uri",
					"A client JWK set is required for asymmetric UserInfo encryption"
				);
			}
			
			KeyType soughtKeyType = KeyType.forAlgorithm(clientMetadata.getUserInfoJWEAlg());
			
			List<JWK> keys = new JWKSelector(
				new JWKMatcher.Builder()
					.keyType(soughtKeyType)
					.keyUses(KeyUse.ENCRYPTION, null)
					.build())
				.select(clientJWKSet);
			
			if (keys.isEmpty()) {
				throw new InvalidRegistrationException(
					"userinfo_encrypted_response_alg / jwks / jwks_uri",
					"No suitable client public " + soughtKeyType + " JWK found for " + clientMetadata.getUserInfoJWEAlg() + " UserInfo encryption"
				);
			}
		}
	}
}
