package com.nimbusds.openid.connect.provider.reg.validation;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.OctetKeyPair;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.openid.connect.provider.ciba.CIBAConfiguration.TokenDeliveryMode;
import com.nimbusds.openid.connect.provider.spi.reg.InvalidRegistrationException;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;

import java.util.List;

import net.jcip.annotations.ThreadSafe;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Validates and conforms the CIBA client metadata parameters during
 * registration or update (CIBA Core 1.0, section 4).
 */
@ThreadSafe
class CIBAValidator {
	
	
	/**
	 * The client metadata names of the CIBA parameters not modelled by
	 * the client metadata class, kept as custom fields.
	 */
	static final String DELIVERY_MODE = "backchannel_token_delivery_mode";
	
	static final String NOTIFICATION_ENDPOINT = "backchannel_client_notification_endpoint";
	
	static final String USER_CODE_PARAM = "backchannel_user_code_parameter";
	
	
	/**
	 * The OpenID Provider metadata.
	 */
	private final OIDCProviderMetadata opMetadata;
	
	
	/**
	 * Creates a new CIBA client metadata validator.
	 *
	 * @param opMetadata The OpenID Provider metadata. Must not be
	 *                   {@code null}.
	 */
	CIBAValidator(final OIDCProviderMetadata opMetadata) {
		assert opMetadata != null;
		this.opMetadata = opMetadata;
	}
	
	
	/**
	 * Validates and conforms the CIBA parameters of the specified client
	 * metadata. Clients not registered for the CIBA grant get them
	 * cleared.
	 *
	 * @param clientMetadata The client metadata. Must not be {@code null}.
	 *
	 * @throws InvalidRegistrationException If a CIBA parameter is
	 *                                      invalid.
	 */
	void validateAndAdjust(final OIDCClientMetadata clientMetadata)
		throws InvalidRegistrationException {
		
		if (clientMetadata.getGrantTypes() == null || ! clientMetadata.getGrantTypes().contains(GrantType.CIBA)) {
			clearAllCIBAParameters(clientMetadata);
			return;
		}
		
		if (opMetadata.getGrantTypes() == null || ! opMetadata.getGrantTypes().contains(GrantType.CIBA)) {
			throw new InvalidRegistrationException("grant_types", "The CIBA grant is not supported");
		}
		
		JSONObject opJSON = opMetadata.toJSONObject();
		List<String> opModes = getStringList(opJSON, "backchannel_token_delivery_modes_supported");
		
		Object modeValue = clientMetadata.getCustomField(DELIVERY_MODE);
		TokenDeliveryMode mode = modeValue instanceof String ? TokenDeliveryMode.parse((String) modeValue) : null;
		if (modeValue == null) {
			if (! opModes.contains(TokenDeliveryMode.POLL.getValue())) {
				throw new InvalidRegistrationException(DELIVERY_MODE, "Missing token delivery mode");
			}
			mode = TokenDeliveryMode.POLL;
			clientMetadata.setCustomField(DELIVERY_MODE, mode.getValue());
		} else if (mode == null || ! opModes.contains(mode.getValue())) {
			throw new InvalidRegistrationException(DELIVERY_MODE, "Unsupported token delivery mode: " + modeValue);
		}
		
		// Poll mode: no notification endpoint
		clientMetadata.setCustomField(NOTIFICATION_ENDPOINT, null);
		
		JWSAlgorithm alg = clientMetadata.getBackChannelAuthRequestJWSAlg();
		if (alg != null && ! getStringList(opJSON, "backchannel_authentication_request_signing_alg_values_supported").contains(alg.getName())) {
			throw new InvalidRegistrationException("backchannel_authentication_request_signing_alg", "Unsupported JWS algorithm: " + alg);
		}
		
		if (Boolean.TRUE.equals(clientMetadata.getCustomField(USER_CODE_PARAM))
			&& ! Boolean.TRUE.equals(opJSON.get("backchannel_user_code_parameter_supported"))) {
			clientMetadata.setCustomField(USER_CODE_PARAM, null);
		}
	}
	
	
	/**
	 * Returns the string list value of the specified OP metadata member,
	 * empty if none.
	 */
	private static List<String> getStringList(final JSONObject o, final String name) {
		Object value = o.get(name);
		if (! (value instanceof List<?> list)) {
			return List.of();
		}
		return list.stream().map(String::valueOf).toList();
	}
	
	
	/**
	 * Ensures the client JWK set has a public key for verifying signed
	 * CIBA requests with the specified JWS algorithm.
	 *
	 * @param clientJWKSet The client JWK set, {@code null} if none.
	 * @param alg          The registered JWS algorithm for signed CIBA
	 *                     requests, {@code null} if none.
	 *
	 * @throws InvalidRegistrationException If no suitable key is found.
	 */
	static void ensureJWKSetCompliance(final @Nullable JWKSet clientJWKSet, final @Nullable JWSAlgorithm alg)
		throws InvalidRegistrationException {
		
		if (alg == null) {
			return;
		}
		
		String field = "backchannel_authentication_request_signing_alg / jwks / jwks_uri";
		
		if (clientJWKSet == null) {
			throw new InvalidRegistrationException(field, "A client JWK set is required for signed CIBA requests");
		}
		
		String name = alg.getName();
		for (JWK jwk: clientJWKSet.getKeys()) {
			if ((name.startsWith("RS") || name.startsWith("PS")) && jwk instanceof RSAKey
				|| name.startsWith("ES") && jwk instanceof ECKey
				|| name.equals("EdDSA") && jwk instanceof OctetKeyPair) {
				return;
			}
		}
		
		throw new InvalidRegistrationException(field, "No suitable client public JWK found for " + alg + " signed CIBA requests");
	}
	
	
	/**
	 * Clears all CIBA parameters from the specified client metadata.
	 *
	 * @param clientMetadata The client metadata. Must not be {@code null}.
	 */
	static void clearAllCIBAParameters(final OIDCClientMetadata clientMetadata) {
		
		clientMetadata.setCustomField(DELIVERY_MODE, null);
		clientMetadata.setCustomField(NOTIFICATION_ENDPOINT, null);
		clientMetadata.setBackChannelAuthRequestJWSAlg(null);
		clientMetadata.setCustomField(USER_CODE_PARAM, null);
	}
}
