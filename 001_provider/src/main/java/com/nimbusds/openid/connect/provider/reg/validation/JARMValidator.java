package com.nimbusds.openid.connect.provider.reg.validation;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKMatcher;
import com.nimbusds.jose.jwk.JWKSelector;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyType;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.oauth2.sdk.client.ClientMetadata;
import com.nimbusds.openid.connect.provider.spi.reg.InvalidRegistrationException;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Validates and conforms JARM (JWT secured authorization response mode)
 * parameters during registration or update.
 */
@ThreadSafe
class JARMValidator {
	
	
	/**
	 * The OpenID Provider metadata. Must not be {@code null}.
	 */
	private final OIDCProviderMetadata opMetadata;
	
	
	/**
	 * The default JWS algorithm for signed authorization responses.
	 */
	static final JWSAlgorithm DEFAULT_JWS_ALG = JWSAlgorithm.RS256;
	
	
	/**
	 * The default JWE encryption method for encrypted authorization
	 * responses.
	 */
	static final EncryptionMethod DEFAULT_JWE_ENC = EncryptionMethod.A128CBC_HS256;
	
	
	/**
	 * Creates a new JARM (JWT secured authorization response mode)
	 * validator.
	 *
	 * @param opMetadata The OpenID Provider metadata. Must not be
	 *                   {@code null}.
	 */
	JARMValidator(final OIDCProviderMetadata opMetadata) {
		
		// Checked only when assertions are enabled; a null otherwise fails later on first use.
		assert opMetadata != null;
		this.opMetadata = opMetadata;
	}
	
	
	/**
	 * Returns {@code true} if JARM is supported by the OpenID Provider
	 * for client authorisation responses secured with JWS signatures.
	 *
	 * @return {@code true} if JWS is supported by the OpenID Provider
	 * for client authorisation responses signed with JWS.
	 */
	boolean jwsSupported() {
		
		// JWS support is inferred solely from the provider advertising at least one authorization
		// signing algorithm.
		return CollectionUtils.isNotEmpty(opMetadata.getAuthorizationJWSAlgs());
	}
	
	
	/**
	 * Returns {@code true} if JARM is supported by the OpenID Provider
	 * for client authorisation responses secured with JWEs.
	 *
	 * @return {@code true} if JWE is supported by the OpenID Provider
	 * for client authorisation responses.
	 */
	boolean jweSupported() {
		
		return CollectionUtils.isNotEmpty(opMetadata.getAuthorizationJWEAlgs());
	}
	
	
	/**
	 * Determines if the specified client metadata includes a grant type
	 * supporting JARM, i.e. the authorization code or implicit grant.
	 *
	 * @param clientMetadata The client metadata. Must not be
	 *                       {@code null}.
	 *
	 * @return {@code true} if JARM is supported by at least one client
	 * grant type, else {@code false}.
	 */
	public static boolean includesGrantTypeSupportingJARM(final ClientMetadata clientMetadata) {
		
		if (CollectionUtils.isEmpty(clientMetadata.getGrantTypes()))
			return false;
		
		return CollectionUtils.containsAny(clientMetadata.getGrantTypes(),
			Arrays.asList(GrantType.AUTHORIZATION_CODE, GrantType.IMPLICIT));
	}


	/**
	 * Clears all JARM parameters.
	 *
	 * @param clientMetadata The OIDC client metadata. Must not be
	 *                       {@code null}.
	 */
	private static void clearAllJARMParameters(final OIDCClientMetadata clientMetadata) {

		clientMetadata.setAuthorizationJWSAlg(null);
		clientMetadata.setAuthorizationJWEAlg(null);
		clientMetadata.setAuthorizationJWEEnc(null);
	}


	/**
	 * Validates the JARM (JWT secured authorization response mode)
	 * parameters in the specified client metadata.
	 *
	 * @param clientMetadata The client metadata to validate. Must not
	 *                       be {@code null}.
	 */
	void validateAndAdjust(final OIDCClientMetadata clientMetadata) {

		// Parameters are cleared rather than rejected, so registration still succeeds without
		// JARM.
		if (! jwsSupported() && ! jweSupported()) {
			// JARM is not supported, clear all parameters and exit
			clearAllJARMParameters(clientMetadata);
			return;
		}

		if (! includesGrantTypeSupportingJARM(clientMetadata)) {
			// JARM is not supported by any client grant type (authorisation code
			// or implicit), ignore and clear all parameters
			clearAllJARMParameters(clientMetadata);
			return;
		}

		// JWS is handled before JWE because a JWE request forces a default JWS algorithm to be set
		// first.
		validateAndAdjustJWS(clientMetadata);
		validateAndAdjustJWE(clientMetadata);
	}


	/**
	 * Validates the JWS parameters in the specified client metadata.
	 *
	 * @param clientMetadata The client metadata to update. Must not
	 *                       be {@code null}.
	 */
	private void validateAndAdjustJWS(final OIDCClientMetadata clientMetadata) {

		if (clientMetadata.getAuthorizationJWSAlg() == null) {
			// No JARM JWS algorithm registered

			if (clientMetadata.getAuthorizationJWEAlg() == null &&
				clientMetadata.getAuthorizationJWEEnc() == null) {
				// No JARM JWE encryption specified either, nothing to adjust
				return;
			}

			// JARM JWS algorithm must be specified for JWT encryption
			// Set to default if absent
			clientMetadata.setAuthorizationJWSAlg(DEFAULT_JWS_ALG);
		}

		// Reached only when JWE is supported but JWS is not; the JWS algorithm is then removed
		// even if it was defaulted above.
		if (CollectionUtils.isEmpty(opMetadata.getAuthorizationJWSAlgs())) {
			// Provider metadata does not advertise authorization_signing_alg_values_supported
			clientMetadata.setAuthorizationJWSAlg(null);
			return;
		}

		// An unsupported choice is silently replaced with the provider's first listed algorithm
		// instead of being rejected.
		if (! opMetadata.getAuthorizationJWSAlgs().contains(clientMetadata.getAuthorizationJWSAlg())) {
			// Replace client metadata JWS algorithm with first supported one from
			// provider metadata authorization_signing_alg_values_supported
			clientMetadata.setAuthorizationJWSAlg(opMetadata.getAuthorizationJWSAlgs().get(0));
		}
	}
	
	
	/**
	 * Validates the JWE parameters in the specified client metadata.
	 * 
	 * @param clientMetadata The client metadata to update. Must not
	 *                       be {@code null}.
	 */
	private void validateAndAdjustJWE(final OIDCClientMetadata clientMetadata) {

		// JWE settings are cleared when the provider advertises no encryption algorithms, even if
		// the client asked for them.
		if (! jweSupported()) {
			// Clear JWE parameters
			clientMetadata.setAuthorizationJWEAlg(null);
			clientMetadata.setAuthorizationJWEEnc(null);
			return;
		}

		// An encryption method without an algorithm is meaningless, so it is cleared.
		if (clientMetadata.getAuthorizationJWEAlg() == null) {
			// No JARM JWE algorithm registered
			clientMetadata.setAuthorizationJWEEnc(null);
			return;
		}

		// The default A128CBC-HS256 is applied before the support check below, so it may still be
		// replaced by the provider's first method.
		if (clientMetadata.getAuthorizationJWEEnc() == null) {
			// JWE encryption method must be specified for JWT encryption
			// Set to default if absent
			clientMetadata.setAuthorizationJWEEnc(DEFAULT_JWE_ENC);
		}

		// Assumes the provider lists encryption methods whenever it lists algorithms, since get(0)
		// is called on both lists.
		if (! opMetadata.getAuthorizationJWEAlgs().contains(clientMetadata.getAuthorizationJWEAlg())) {
			// Replace client metadata JWE algorithm with first supported one from
			// provider metadata authorization_encryption_alg_values_supported
			clientMetadata.setAuthorizationJWEAlg(opMetadata.getAuthorizationJWEAlgs().get(0));
		}
		
		if (! opMetadata.getAuthorizationJWEEncs().contains(clientMetadata.getAuthorizationJWEEnc())) {
			// Replace client metadata JWE encryption method with first supported one from
			// provider metadata authorization_encryption_enc_values_supported
			clientMetadata.setAuthorizationJWEEnc(opMetadata.getAuthorizationJWEEncs().get(0));
		}
	}


	/**
	 * Checks if the specified JWK set conforms to the specified JWE
	 * algorithm restrictions as necessary.
	 *
	 * @param jwkSet The public JWK set. May be {@code null}.
	 * @param jweAlg The JWE algorithm. May be {@code null}.
	 *
	 * @throws InvalidRegistrationException If there are no suitable
	 *                                      client-provided JWKs for
	 *                                      asymmetric encryption.
	 */
	static void ensureJWKSetCompliance(final JWKSet jwkSet, final JWEAlgorithm jweAlg)
		throws InvalidRegistrationException {

		// Direct and symmetric algorithms, and a null algorithm, use no client key, so no JWK
		// check is needed.
		if (! JWEAlgorithm.Family.ASYMMETRIC.contains(jweAlg)) {
			// No compliance issues
			return;
		}

		// Require client provided suitable asymmetric encryption keys that
		// the server can use to encrypt its authorization responses
		KeyType soughtKeyType = KeyType.forAlgorithm(jweAlg);

		Set<Curve> soughtKeyCurves = null;

		// EC keys must use one of the three NIST curves; other curves do not match.
		if (KeyType.EC.equals(soughtKeyType)) {
			// NIST curves for JWK / JWE / JWS
			soughtKeyCurves = Set.of(
				Curve.P_256,
				Curve.P_384,
				Curve.P_521
			);
		}

		// Keys marked for signing are excluded; keys with no use set still match.
		List<JWK> matches = new JWKSelector(
			new JWKMatcher.Builder()
				.keyType(soughtKeyType)
				.keyUses(KeyUse.ENCRYPTION, null) // key use may be left undefined
				.curves(soughtKeyCurves)
				.build()).select(jwkSet);

		// A null or empty JWK set yields no matches and fails here when asymmetric encryption is
		// requested.
		if (matches.isEmpty()) {
			throw new InvalidRegistrationException(
				"authorization_encrypted_response_alg / jwks / jwks_uri",
				"No suitable client public " + soughtKeyType + " JWK found for " + jweAlg + " asymmetrically encrypted authorization responses");
		}
	}
}
