package com.nimbusds.openid.connect.provider.reg.util;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.oauth2.sdk.auth.ClientAuthenticationMethod;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;

/**
 * Utilities for defining client secret lengths for different types of
 * clients and client authentication.
 */
public final class ClientSecretLengthSpecs {
	
	
	/**
	 * The minimum required client secret bit length.
	 */
	public static final int MIN_CLIENT_SECRET_BIT_LENGTH = 256;
	
	
	/**
	 * Returns the minimum bit length for the specified JWS algorithm.
	 *
	 * @param jwsAlg The JWS algorithm. May be {@code null}.
	 *
	 * @return The minimum bit length, zero if unknown.
	 */
	private static int bitLengthFor(final JWSAlgorithm jwsAlg) {
		
		// No algorithm registered imposes no minimum.
		if (jwsAlg == null)
			return 0;
		
		try {
			// HMAC needs a secret at least as long as its hash output, for example 256 bits for
			// HS256 and 512 for HS512.
			return MACSigner.getMinRequiredSecretLength(jwsAlg);
			
		} catch (JOSEException e) {
			// Unsupported algorithm, return zero
			return 0;
		}
	}
	
	
	/**
	 * Returns the minimum bit length for the specified JWE algorithm.
	 *
	 * @param jweAlg The JWE algorithm. May be {@code null}.
	 *
	 * @return The minimum bit length, zero if unknown.
	 */
	private static int bitLengthFor(final JWEAlgorithm jweAlg) {
		
		if (jweAlg == null)
			return 0;
		
		// Symmetric JWE keys are derived from the client secret, so it must be at least 256 bits.
		if (JWEAlgorithm.Family.SYMMETRIC.contains(jweAlg)) {
			// A 256-bit secret is required for all symmetric
			// algorithms
			return 256;
		}
		
		return 0;
	}
	
	
	/**
	 * Returns the required bit length for the specified client
	 * metadata.
	 *
	 * @param clientMetadata The client metadata. Must not be
	 *                       {@code null}.
	 *
	 * @return The required client secret bit length.
	 */
	public static int bitLengthFor(final OIDCClientMetadata clientMetadata) {
		
		// Stays zero for clients that authenticate without a shared secret, unless a later HMAC or
		// symmetric JWE algorithm raises it.
		int secretBitSize = 0;
		
		final ClientAuthenticationMethod authMethod = clientMetadata.getTokenEndpointAuthMethod();
		
		if ( ClientAuthenticationMethod.CLIENT_SECRET_BASIC.equals(authMethod) ) {
			
			secretBitSize = 256;
			
		} else if ( ClientAuthenticationMethod.CLIENT_SECRET_POST.equals(authMethod) ) {
			
			secretBitSize = 256;
			
		} else if ( ClientAuthenticationMethod.CLIENT_SECRET_JWT.equals(authMethod) ) {
			
			JWSAlgorithm hmacAlg = clientMetadata.getTokenEndpointAuthJWSAlg();
			
			// Matches the HS256 default assumed for client_secret_jwt when no algorithm is
			// registered, giving 256 bits.
			if (hmacAlg == null) {
				// HS256 is default if not specified
				hmacAlg = JWSAlgorithm.HS256;
			}
			
			try {
				secretBitSize = MACSigner.getMinRequiredSecretLength(hmacAlg);
				
			} catch (JOSEException e) {
				// Unlike the private helper, an unsupported algorithm here is an error because the
				// client would otherwise get a secret unusable for its authentication method.
				throw new ProviderException(e.getMessage(), e);
			}
		}
		
		int minSize;
		
		// Each following check raises the size to the largest requirement among the client's JOSE
		// algorithms; the result is the maximum, never a sum.
		minSize = bitLengthFor(clientMetadata.getIDTokenJWSAlg());
		if (minSize > secretBitSize) {
			secretBitSize = minSize;
		}
		
		minSize = bitLengthFor(clientMetadata.getIDTokenJWEAlg());
		if (minSize > secretBitSize) {
			secretBitSize = minSize;
		}
		
		minSize = bitLengthFor(clientMetadata.getUserInfoJWSAlg());
		if (minSize > secretBitSize) {
			secretBitSize = minSize;
		}
		
		minSize = bitLengthFor(clientMetadata.getUserInfoJWEAlg());
		if (minSize > secretBitSize) {
			secretBitSize = minSize;
		}
		
		minSize = bitLengthFor(clientMetadata.getRequestObjectJWSAlg());
		if (minSize > secretBitSize) {
			secretBitSize = minSize;
		}
		
		minSize = bitLengthFor(clientMetadata.getRequestObjectJWEAlg());
		if (minSize > secretBitSize) {
			secretBitSize = minSize;
		}
		
		return secretBitSize;
	}
	
	
	/**
	 * Private constructor (prevents instancing).
	 */
	private ClientSecretLengthSpecs() { }
}
