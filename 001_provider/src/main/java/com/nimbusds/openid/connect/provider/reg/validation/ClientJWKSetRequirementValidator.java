package com.nimbusds.openid.connect.provider.reg.validation;

import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.oauth2.sdk.auth.ClientAuthenticationMethod;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;

import net.jcip.annotations.ThreadSafe;

/**
 * The JSON Web Key (JWK) set requirement validator.
 */
@ThreadSafe
public class ClientJWKSetRequirementValidator {


	/**
	 * Determines if a JWK set is needed for the registered parameters
	 * of an OpenID Connect client.
	 *
	 * @param metadata The set of registered client OpenID Connect
	 *                 metadata. Must not be {@code null}.
	 *
	 * @return {@code true} if a JWK set is required, {@code false}
	 *         otherwise.
	 */
	public static boolean jwkSetIsRequired(final OIDCClientMetadata metadata) {

		// JWT or SAML 2.0 bearer grant?
		if (metadata.getGrantTypes() != null) {
			// Bearer grants on the JWT and SAML paths require the client's keys, so either one
			// needs a JWK set.
			if (metadata.getGrantTypes().contains(GrantType.JWT_BEARER)) {
				return true;
			}
			if (metadata.getGrantTypes().contains(GrantType.SAML2_BEARER)) {
				return true;
			}
		}

		// Authentication at token endpoint?
		if (ClientAuthenticationMethod.PRIVATE_KEY_JWT.equals(metadata.getTokenEndpointAuthMethod())) {
			return true;
		}
		// Self-signed TLS authentication takes the client certificate from its JWK set.
		if (ClientAuthenticationMethod.SELF_SIGNED_TLS_CLIENT_AUTH.equals(metadata.getTokenEndpointAuthMethod())) {
			return true;
		}

		// Signs JAR?
		if (metadata.getRequestObjectJWSAlg() != null && JWSAlgorithm.Family.SIGNATURE.contains(metadata.getRequestObjectJWSAlg())) {
			return true;
		}

		// Asymmetric ID token or UserInfo encryption?
		if (metadata.getIDTokenJWEAlg() != null && JWEAlgorithm.Family.ASYMMETRIC.contains(metadata.getIDTokenJWEAlg())) {
			return true;
		}
		if (metadata.getUserInfoJWEAlg() != null && JWEAlgorithm.Family.ASYMMETRIC.contains(metadata.getUserInfoJWEAlg())) {
			return true;
		}

		return false;
	}


	/**
	 * Removes the JWK set of a registered OpenID Connect client if it
	 * is not required.
	 *
	 * @param metadata The set of registered client OpenID Connect
	 *                 metadata. Must not be {@code null}.
	 */
	public static void removeJWKSetIfNotRequired(final OIDCClientMetadata metadata) {

		if (! jwkSetIsRequired(metadata)) {
			// Both the URI and the inline set are cleared, so neither is retrieved or validated
			// later.
			metadata.setJWKSetURI(null);
			metadata.setJWKSet(null);
		}
	}
}
