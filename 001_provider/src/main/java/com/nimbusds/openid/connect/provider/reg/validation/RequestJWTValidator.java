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

import net.jcip.annotations.ThreadSafe;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Validator of request JWS and JWE parameters to register.
 */
@ThreadSafe
class RequestJWTValidator {

		
	/**
	 * The default JWE content encryption method.
	 */
	static final EncryptionMethod DEFAULT_JWE_ENC = EncryptionMethod.A128CBC_HS256;
	
	
	/**
	 * The OpenID Provider metadata.
	 */
	private final OIDCProviderMetadata opMetadata;

	
	/**
	 * The maximum number of {@code request_uris} to register.
	 */
	private final int requestURIQuota;


	/**
	 * Creates a new request JWT validator.
	 *
	 * @param opMetadata The OpenID Provider metadata. Not
	 *                   {@code null}.
	 */
	RequestJWTValidator(final OIDCProviderMetadata opMetadata) {
		assert opMetadata != null;
		this.opMetadata = opMetadata;

		Object param = opMetadata.getCustomParameter("request_uri_quota");

		if (param == null) {
			// Used when the provider metadata has no request_uri_quota parameter.
			requestURIQuota = 10; // default
		} else {
			// The cast throws ClassCastException if the parameter is set but is not an Integer.
			requestURIQuota = (Integer) param;
		}
	}
	
	
	/**
	 * Checks if the OpenID provider supports signed request objects.
	 *
	 * @return {@code true} if request object JWS algorithms are
	 *         supported, else {@code false}.
	 */
	boolean jwsSupported() {

		return CollectionUtils.isNotEmpty(opMetadata.getRequestObjectJWSAlgs());
	}
	

	/**
	 * Checks if the OpenID provider supports encrypted request objects.
	 *
	 * @return {@code true} if request object JWE algorithms are
	 *         supported, else {@code false}.
	 */
	boolean jweSupported() {

		return CollectionUtils.isNotEmpty(opMetadata.getRequestObjectJWEAlgs());
	}
	
	
	/**
	 * Checks if the client metadata contains a grant type (or types)
	 * that support JAR. Currently these are the authorisation code and
	 * implicit flows.
	 *
	 * @param clientMetadata The client metadata to check. Must be
	 *                       parsed. Not {@code null}.
	 *
	 * @return {@code true} if JAR is supported. {@code false} if not.
	 */
	public static boolean includesGrantTypeSupportingJAR(final ClientMetadata clientMetadata) {

		if (CollectionUtils.isEmpty(clientMetadata.getGrantTypes())) {
			return false;
		}

		return CollectionUtils.containsAny(
			clientMetadata.getGrantTypes(),
			Arrays.asList(GrantType.AUTHORIZATION_CODE, GrantType.IMPLICIT));
	}


	/**
	 * All four are cleared together so no request object setting outlives a provider or grant
	 * setup that cannot use it.
	 */
	private static void clearAllRequestJWTParameters(final OIDCClientMetadata clientMetadata) {

		clientMetadata.setRequestObjectJWSAlg(null);
		clientMetadata.setRequestObjectJWEAlg(null);
		clientMetadata.setRequestObjectJWEEnc(null);
		clientMetadata.setRequestObjectURIs(null);
	}


	void validateAndAdjust(final OIDCClientMetadata clientMetadata)
		throws InvalidRegistrationException {

		// JWS and JWE are checked independently later, so the clearing here applies only when the
		// provider supports neither.
		if (! jwsSupported() && ! jweSupported()) {

			clearAllRequestJWTParameters(clientMetadata);
			return;
		}

		if (! includesGrantTypeSupportingJAR(clientMetadata)) {

			clearAllRequestJWTParameters(clientMetadata);
			return;
		}

		validateAndAdjustJWS(clientMetadata);
		validateAndAdjustJWE(clientMetadata);

		// The quota is checked after adjusting the algorithms, so an over-quota list still throws
		// even if every other setting passed. With the default of 10, eleven URIs fail.
		if (CollectionUtils.isNotEmpty(clientMetadata.getRequestObjectURIs()) &&
			clientMetadata.getRequestObjectURIs().size() > requestURIQuota) {

			throw new InvalidRegistrationException(
				"request_uris",
				"Too many request URIs to register, limit is " + requestURIQuota);
		}
	}


	/**
	 * A null client alg is kept as-is; only a named, unsupported alg is swapped for the provider's
	 * first listed one.
	 */
	private void validateAndAdjustJWS(final OIDCClientMetadata clientMetadata) {

		if (clientMetadata.getRequestObjectJWSAlg() == null) {

			// Client doesn't indicate a default request object signing alg
			return;
		}

		if (CollectionUtils.isEmpty(opMetadata.getRequestObjectJWSAlgs())) {

			// OP doesn't support signed request objects, remove the requested alg
			clientMetadata.setRequestObjectJWSAlg(null);

			return;
		}

		if (! opMetadata.getRequestObjectJWSAlgs().contains(clientMetadata.getRequestObjectJWSAlg())) {

			// OP doesn't support the requested signing alg, hence set to the default value (first in list)
			clientMetadata.setRequestObjectJWSAlg(opMetadata.getRequestObjectJWSAlgs().get(0));
		}
	}


	private void validateAndAdjustJWE(final OIDCClientMetadata clientMetadata) {

		if (! jweSupported()) {

			// OP doesn't support encrypted request objects

			// Remove registered JWE algorithms if any
			clientMetadata.setRequestObjectJWEAlg(null);
			clientMetadata.setRequestObjectJWEEnc(null);

			return;
		}

		// An enc without an alg has no use, so it is dropped.
		if (clientMetadata.getRequestObjectJWEAlg() == null) {

			// OP supports JWE but no alg specified by the client
			clientMetadata.setRequestObjectJWEEnc(null);

			return;
		}

		// The default enc is filled in before the support check, so a provider not listing
		// A128CBC-HS256 replaces it with its first enc.
		if (clientMetadata.getRequestObjectJWEEnc() == null) {

			clientMetadata.setRequestObjectJWEEnc(DEFAULT_JWE_ENC);
		}

		if (! opMetadata.getRequestObjectJWEAlgs().contains(clientMetadata.getRequestObjectJWEAlg())) {

			// Update alg
			clientMetadata.setRequestObjectJWEAlg(opMetadata.getRequestObjectJWEAlgs().get(0));
		}

		if (! opMetadata.getRequestObjectJWEEncs().contains(clientMetadata.getRequestObjectJWEEnc())) {

			// Update enc
			clientMetadata.setRequestObjectJWEEnc(opMetadata.getRequestObjectJWEEncs().get(0));
		}
	}


	/**
	 * Ensures the specified client JWK set is compliant with the
	 * asymmetric JWS algorithms (RSA or EC) requested by the client
	 * metadata for signature of request objects.
	 *
	 * @param clientJWKSet The client JWK set to check. Must contain at
	 *                     least one key. Not {@code null}.
	 * @param jwsAlg       The requested JWS algorithm.
	 *
	 * @throws InvalidRegistrationException If no compliant client key is
	 *                                      found.
	 */
	static void ensureJWKSetCompliance(final JWKSet clientJWKSet, final JWSAlgorithm jwsAlg)
		throws InvalidRegistrationException {

		// HMAC algs use a shared secret, not a client key, so they need no JWK here.
		if (! JWSAlgorithm.Family.SIGNATURE.contains(jwsAlg)) {

			// Skip MAC
			return;
		}

		KeyType soughtKeyType = KeyType.forAlgorithm(jwsAlg);
		Curve soughtKeyCurve = null;

		// Each ES alg is tied to its own curve; for RSA algs the curve stays null, which the
		// matcher takes as no curve constraint.
		if (JWSAlgorithm.ES256.equals(jwsAlg)) {
			soughtKeyCurve = Curve.P_256;
		} else if (JWSAlgorithm.ES384.equals(jwsAlg)) {
			soughtKeyCurve = Curve.P_384;
		} else if (JWSAlgorithm.ES512.equals(jwsAlg)) {
			soughtKeyCurve = Curve.P_521;
		}

		// A key with use "sig" or no use qualifies; encryption-only keys are rejected.
		List<JWK> matches = new JWKSelector(
				new JWKMatcher.Builder()
						.keyType(soughtKeyType)
						.keyUses(KeyUse.SIGNATURE, null)
						.curve(soughtKeyCurve)
						.build())
				.select(clientJWKSet);

		if (matches.isEmpty()) {
			throw new InvalidRegistrationException(
					"request_object_signing_alg / jwks / jwks_uri",
					"No suitable client public " + soughtKeyType + " JWK found for " + jwsAlg + " signed request objects"
			);
		}
	}
}
