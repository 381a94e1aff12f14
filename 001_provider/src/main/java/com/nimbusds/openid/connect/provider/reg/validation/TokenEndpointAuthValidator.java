package com.nimbusds.openid.connect.provider.reg.validation;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKMatcher;
import com.nimbusds.jose.jwk.JWKSelector;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyType;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.oauth2.sdk.auth.ClientAuthenticationMethod;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.common.JOSEConstants;
import com.nimbusds.openid.connect.provider.spi.reg.InvalidRegistrationException;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Token endpoint client authentication method validator.
 */
@ThreadSafe
final class TokenEndpointAuthValidator {
	
	
	/**
	 * The supported token endpoint authentication methods.
	 */
	private final List<ClientAuthenticationMethod> supportedMethods;
	
	
	/**
	 * The default token endpoint authentication method, must be
	 * one of the supported methods.
	 */
	private ClientAuthenticationMethod defaultAuthenticatingMethod;
	
	
	/**
	 * The supported JWS algorithms for signed JWTs at the
	 * token endpoint. Specified for the
	 * {@code client_secret_jwt} and
	 * {@code private_key_jwt} authentication methods.
	 */
	private final List<JWSAlgorithm> supportedJWSAlgs;
	
	
	/**
	 * Creates a new token endpoint auth validator.
	 *
	 * @param supportedMethods The possible client authentication
	 *                         methods for the token endpoint. Must
	 *                         not be {@code null} or empty.
	 * @param supportedJWSAlgs The JWS algorithms for
	 *                         {@code client_secret_jwt} and
	 *                         {@code private_key_jwt} authentication
	 *                         methods, {@code null} if they're not
	 *                         supported.
	 */
	public TokenEndpointAuthValidator(final List<ClientAuthenticationMethod> supportedMethods,
					  @Nullable final List<JWSAlgorithm> supportedJWSAlgs) {
		
		// Fail fast at construction so that adjust() can always fall back to a default method; a
		// null list fails here too, with a NullPointerException.
		if (supportedMethods.isEmpty()) {
			throw new IllegalArgumentException(
				"At least one client authentication method (token_endpoint_auth_method) must be configured, e.g. client_secret_basic");
		}
		
		this.supportedMethods = supportedMethods;
		
		// The default is the first entry in list order that is not none, so reordering the
		// configured methods changes which method unsupported or none registrations get forced to.
		for (ClientAuthenticationMethod method: supportedMethods) {
			if (method != ClientAuthenticationMethod.NONE) {
				defaultAuthenticatingMethod = method;
				break;
			}
		}
		
		// A list holding only none leaves no default, and client_credentials clients could not be
		// forced to authenticate.
		if (defaultAuthenticatingMethod == null) {
			throw new IllegalArgumentException(
				"At least one client authentication method (token_endpoint_auth_method) other than none must be configured, e.g. client_secret_basic");
		}
		
		// Checking the algorithms here is what lets adjust() assume a matching HMAC algorithm
		// exists; an empty list or one with only RSA or EC algorithms is rejected.
		if (supportedMethods.contains(ClientAuthenticationMethod.CLIENT_SECRET_JWT)) {
			if (supportedJWSAlgs == null || supportedJWSAlgs.isEmpty()) {
				throw new IllegalArgumentException("Token endpoint authentication method client_secret_jwt must specify JWS algorithm(s)");
			}
			
			boolean hmacFound = false;
			
			for (JWSAlgorithm alg: supportedJWSAlgs) {
				if (JWSAlgorithm.Family.HMAC_SHA.contains(alg)) {
					hmacFound = true;
					break;
				}
			}
			
			if (! hmacFound) {
				throw new IllegalArgumentException("Token endpoint authentication method client_secret_jwt must specify HMAC JWS algorithm(s)");
			}
		}
		
		// Same guarantee for private_key_jwt: at least one algorithm from the public / private
		// family must be configured, or adjust() could not pick one.
		if (supportedMethods.contains(ClientAuthenticationMethod.PRIVATE_KEY_JWT)) {
			if (supportedJWSAlgs == null || supportedJWSAlgs.isEmpty()) {
				throw new IllegalArgumentException("Token endpoint authentication method private_key_jwt must specify JWS algorithm(s)");
			}
			
			boolean pubPrivJWSFound = false;
			
			for (JWSAlgorithm alg: supportedJWSAlgs) {
				if (JOSEConstants.PUB_PRIV_JWS_ALG_FAMILY.contains(alg)) {
					pubPrivJWSFound = true;
					break;
				}
			}
			
			if (! pubPrivJWSFound) {
				throw new IllegalArgumentException("Token endpoint authentication method private_key_jwt must specify pub/priv JWS algorithm(s)");
			}
		}
		
		// This stays null when neither JWT method is supported; adjust() only reads it for those
		// two methods, so no null dereference follows.
		this.supportedJWSAlgs = supportedJWSAlgs;
	}
	
	
	/**
	 * Gets the default token endpoint authenticating method.
	 *
	 * @return The default authenticating method.
	 */
	public ClientAuthenticationMethod getDefaultAuthenticatingMethod() {
	
		return defaultAuthenticatingMethod;
	}
	
	
	/**
	 * Adjusts the specified token endpoint authentication method for
	 * the registered client grant types and the supported client
	 * authentication methods.
	 *
	 * @param method     The registered token endpoint authentication
	 *                   method.
	 * @param jwsAlg     The registered name of the JWS algorithm for
	 *                   signed JWTs, may be {@code null}.
	 * @param grantTypes The client grant types.
	 *
	 * @return The adjusted token endpoint authentication method and
	 *         JWS algorithm for signed JWTs, {@code null} if not
	 *         applicable.
	 */
	public Pair<ClientAuthenticationMethod, JWSAlgorithm> adjust(final ClientAuthenticationMethod method,
								     @Nullable final JWSAlgorithm jwsAlg,
								     final Set<GrantType> grantTypes) {
		
		ClientAuthenticationMethod adjustedMethod;
		
		// Only an exact set of {implicit} maps to none; implicit mixed with authorization_code,
		// for example, falls through to the checks below.
		if (grantTypes.equals(Collections.singleton(GrantType.IMPLICIT))) {
			// No client auth method if implicit grant only
			adjustedMethod = ClientAuthenticationMethod.NONE;
		
		} else if (grantTypes.contains(GrantType.CLIENT_CREDENTIALS) &&
			ClientAuthenticationMethod.NONE.equals(method)) {
			// client_credentials flow requires authentication
			adjustedMethod = getDefaultAuthenticatingMethod();
		
		} else if (supportedMethods.contains(method)) {
			// The registered method is kept as is, which includes none when it is configured and
			// no client_credentials grant is present.
			adjustedMethod = method;
		} else {
			// Unsupported method, force it to the default one of the supported methods
			adjustedMethod = getDefaultAuthenticatingMethod();
		}
		
		// Select or force JWS alg for signed JWTs
		JWSAlgorithm adjustedJWSAlg = null;
		
		// Every other method returns a null algorithm in the pair.
		if (adjustedMethod.equals(ClientAuthenticationMethod.CLIENT_SECRET_JWT) || adjustedMethod.equals(ClientAuthenticationMethod.PRIVATE_KEY_JWT)) {
			
			// A registered algorithm is kept only if it is configured. It is not checked against
			// the method's family, so an RSA algorithm can be kept with client_secret_jwt.
			if (jwsAlg != null && supportedJWSAlgs.contains(jwsAlg)) {
				adjustedJWSAlg = jwsAlg;
			} else {
				// Force alg to first supported for the client auth method
				if (adjustedMethod.equals(ClientAuthenticationMethod.CLIENT_SECRET_JWT)) {
					// Falls back to the first HMAC algorithm in configured order, for example
					// HS256 when the list is RS256, HS256.
					adjustedJWSAlg = JWASelectors.selectFirstHMAC(supportedJWSAlgs);
					
					// The constructor checks make this unreachable for a validator built through
					// it; the throw covers the case anyway.
					if (adjustedJWSAlg == null) {
						throw new ProviderException("No supported HMAC JWS algorithm found");
					}
					
				} else {
					adjustedJWSAlg = JWASelectors.selectFirstPubPriv(supportedJWSAlgs);
					
					if (adjustedJWSAlg == null) {
						throw new ProviderException("No supported public / private JWS algorithm found");
					}
				}
			}
		}
		
		return new ImmutablePair<>(adjustedMethod, adjustedJWSAlg);
	}
	
	
	/**
	 * Ensures the specified client JWK set is compliant with the
	 * specified token endpoint client authentication method / JWS
	 * algorithm for signed JWTs.
	 *
	 * @param clientJWKSet         The client JWK set, {@code null} if
	 *                             not set.
	 * @param method               The token endpoint client
	 *                             authentication method.
	 * @param jwsAlg               The JWS algorithm for signed JWTs,
	 *                             {@code null} if not applicable.
	 * @param privateKeyJWTWithX5C Specifies if TLS client certificate
	 *                             path is supported.
	 *
	 * @throws InvalidRegistrationException If the JWK set doesn't
	 *                                      match the requirements.
	 */
	public static void ensureJWKSetCompliance(@Nullable final JWKSet clientJWKSet,
						  final ClientAuthenticationMethod method,
						  @Nullable final JWSAlgorithm jwsAlg,
						  final boolean privateKeyJWTWithX5C)
		throws InvalidRegistrationException {
		
		// Other methods, such as client_secret_basic or none, place no requirements on the JWK
		// set.
		if (ClientAuthenticationMethod.PRIVATE_KEY_JWT.equals(method)) {
		
			ensureJWKSetComplianceForPrivateKeyJWTAuth(clientJWKSet, jwsAlg, privateKeyJWTWithX5C);
			
		} else if (ClientAuthenticationMethod.SELF_SIGNED_TLS_CLIENT_AUTH.equals(method)) {
			
			ensureJWKSetComplianceForSelfSignedTLSClientAuth(clientJWKSet);
		}
	}
	
	
	/**
	 * Ensures the specified client JWK set is compliant with private
	 * key JWT authentication at the token endpoint.
	 *
	 * @param clientJWKSet         The client JWK set, {@code null} if
	 *                             not set.
	 * @param jwsAlg               The JWS algorithm for signed JWTs,
	 *                             {@code null} if not applicable.
	 * @param privateKeyJWTWithX5C Specifies if TLS client certificate
	 *                             path is supported.
	 *
	 * @throws InvalidRegistrationException If the JWK set doesn't
	 *                                      match the requirements.
	 */
	public static void ensureJWKSetComplianceForPrivateKeyJWTAuth(@Nullable final JWKSet clientJWKSet,
								      final JWSAlgorithm jwsAlg,
								      final boolean privateKeyJWTWithX5C)
		throws InvalidRegistrationException {
		
		// With a certificate path the signature key comes from the certificate, so even a null JWK
		// set is accepted.
		if (privateKeyJWTWithX5C) {
			// Client certificate path can be used to validate signature, JWK set compliance not needed
			return;
		}
		
		if (clientJWKSet == null) {
			throw new InvalidRegistrationException(
				"token_endpoint_auth_signing_alg / jwks / jwks_uri",
				"A client JWK set is required for private key JWT authentication at the token endpoint");
		}
		
		KeyType soughtKeyType;
		Curve soughtKeyCurve = null;
		
		// A null or HMAC algorithm matches neither family and is rejected below as unsupported.
		if (JWSAlgorithm.Family.RSA.contains(jwsAlg)) {
			soughtKeyType = KeyType.RSA;
		} else if (JWSAlgorithm.Family.EC.contains(jwsAlg)) {
			soughtKeyType = KeyType.EC;
			
			// Curve is fixed per algorithm: ES256 needs P-256, ES384 P-384 and ES512 P-521. Any
			// other EC algorithm leaves the curve null, so keys on any curve match.
			if (JWSAlgorithm.ES256.equals(jwsAlg)) {
				soughtKeyCurve = Curve.P_256;
			} else if (JWSAlgorithm.ES384.equals(jwsAlg)) {
				soughtKeyCurve = Curve.P_384;
			} else if (JWSAlgorithm.ES512.equals(jwsAlg)) {
				soughtKeyCurve = Curve.P_521;
			}
		} else {
			throw new InvalidRegistrationException(
				"token_endpoint_auth_signing_alg",
				"Unsupported JWS algorithm for private key JWT authentication at the token endpoint: " + jwsAlg);
		}
		
		// Keys with use sig or with no use declared both qualify; keys marked for encryption only
		// are skipped.
		List<JWK> matches = new JWKSelector(
			new JWKMatcher.Builder()
				.keyType(soughtKeyType)
				.keyUses(KeyUse.SIGNATURE, null)
				.curve(soughtKeyCurve)
				.build()
		).select(clientJWKSet);
		
		if (matches.isEmpty()) {
			// No match
			throw new InvalidRegistrationException(
				"token_endpoint_auth_signing_alg / jwks / jwks_uri",
				"No client public " + soughtKeyType + " JWK found for " + jwsAlg  + " private key JWT authentication at the token endpoint");
		}
	}
	
	
	/**
	 * Ensures the specified client JWK set is compliant with self-signed
	 * TLS client authentication at the token endpoint.
	 *
	 * @param clientJWKSet The client JWK set, {@code null} if not set.
	 *
	 * @throws InvalidRegistrationException If the JWK set doesn't
	 *                                      match the requirements.
	 */
	public static void ensureJWKSetComplianceForSelfSignedTLSClientAuth(@Nullable final JWKSet clientJWKSet)
		throws InvalidRegistrationException {
		
		if (clientJWKSet == null) {
			throw new InvalidRegistrationException(
				"jwks / jwks_uri",
				"A client JWK set is required for self-signed TLS client authentication at the token endpoint");
		}
		
		// Either RSA or EC keys qualify, with any curve and no algorithm tie, since the TLS
		// certificate is matched against the registered keys.
		List<JWK> matches = new JWKSelector(
			new JWKMatcher.Builder()
				.keyTypes(KeyType.RSA, KeyType.EC)
				.keyUses(KeyUse.SIGNATURE, null)
				.build()
		).select(clientJWKSet);
		
		if (matches.isEmpty()) {
			// No match
			throw new InvalidRegistrationException(
				"jwks / jwks_uri",
				"No client public JWK found for self-signed TLS client authentication at the token endpoint");
		}
	}
}
