package com.nimbusds.openid.connect.provider.authz.resolvers.jar.jwt;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.KeySourceException;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKMatcher;
import com.nimbusds.jose.jwk.JWKSelector;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyType;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.proc.JWTClaimsSetAwareJWSKeySelector;
import com.nimbusds.openid.connect.provider.authz.AuthorizationEndpointConfiguration;
import com.nimbusds.openid.connect.provider.common.JWKUtils;
import com.nimbusds.openid.connect.provider.reg.resources.jwks.RemoteClientJWKSetSource;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;

import java.io.IOException;
import java.security.Key;
import java.util.Collections;
import java.util.List;

import net.jcip.annotations.ThreadSafe;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Signed JWT-secured Authorization Request (JAR) verification key selector.
 *
 * <p>Resolves the key (shared / public) for verifying a signed JAR. Performs
 * basic JWS header checks and interacts with the configured remote client
 * JWKSet sources as needed for retrieving the client keys.
 */
@ThreadSafe
public class SignedJARKeySelector
	implements JWTClaimsSetAwareJWSKeySelector<JARContext> {
	
	
	/**
	 * Remote client JWK set source.
	 */
	private final RemoteClientJWKSetSource remoteClientJWKSetSource;
	
	
	/**
	 * Creates a new signed JWT-secured Authorization Request (JAR)
	 * verification key selector.
	 *
	 * @param remoteClientJWKSetSource The remote client JWK sets.
	 */
	public SignedJARKeySelector(final RemoteClientJWKSetSource remoteClientJWKSetSource) {
		// Only checked when assertions are enabled.
		assert remoteClientJWKSetSource != null;
		this.remoteClientJWKSetSource = remoteClientJWKSetSource;
	}
	
	
	/**
	 * Creates a JSON Web Key (JWK) matcher from the specified JWS header.
	 *
	 * @param jwsHeader The JWS header. Must not be {@code null}.
	 *
	 * @return The JWK matcher.
	 */
	private static JWKMatcher createJWKMatcher(final JWSHeader jwsHeader) {
		
		JWKMatcher.Builder builder = new JWKMatcher.Builder();
		
		if (JWSAlgorithm.Family.RSA.contains(jwsHeader.getAlgorithm())) {
			// RSA key
			builder.keyType(KeyType.RSA);
		} else if (JWSAlgorithm.Family.EC.contains(jwsHeader.getAlgorithm())) {
			// EC key
			builder.keyType(KeyType.EC);
		}
		
		// Must match the kid if set
		if (jwsHeader.getKeyID() != null) {
			// Without a kid, all keys of the matching type are candidates and each may be tried.
			builder.keyID(jwsHeader.getKeyID());
		}
		
		return builder.build();
	}
	
	
	@Override
	public List<? extends Key> selectKeys(final JWSHeader jwsHeader,
					      final JWTClaimsSet jwtClaimsSet,
					      final JARContext requestCtx)
		throws KeySourceException {
		
		// Flag a detected JWS algorithm in the JWS header
		requestCtx.setJWSDetected(true);
		
		// The flag is set before the algorithm checks, so it is recorded even when the JAR is then
		// rejected for its algorithm.
		final AuthorizationEndpointConfiguration config = AuthorizationEndpointConfiguration.from(requestCtx.getTenantContext());
		
		// An empty or missing allow-list rejects every signed JAR.
		if (CollectionUtils.isEmpty(config.requestJWSAlgs) || ! config.requestJWSAlgs.contains(jwsHeader.getAlgorithm())) {
			// No configured or not allowed algorithm
			return Collections.emptyList();
		}
		
		final OIDCClientInformation clientInfo = requestCtx.getClientContext().getOIDCClientInformation();
		
		final JWSAlgorithm registeredJWSAlg = clientInfo.getMetadata().getRequestObjectJWSAlg();
		
		// When the client registered no JWS algorithm, any algorithm on the tenant allow-list is
		// accepted.
		if (registeredJWSAlg != null && ! jwsHeader.getAlgorithm().equals(registeredJWSAlg)) {
			// Client-registered JWS algorithm not matching the JAR header
			return Collections.emptyList();
		}
		
		// HMAC algorithms use the client secret and never consult the client JWK set.
		if (JWSAlgorithm.Family.HMAC_SHA.contains(jwsHeader.getAlgorithm())) {
			
			// Symmetric client secret, use as HMAC key
			return Collections.singletonList(ClientSecretKeyExtractor.extractHMACKey(clientInfo));
		}
		
		// Let's see if we can use the registered asymmetric key(s)
		
		if (! (JWSAlgorithm.Family.RSA.contains(jwsHeader.getAlgorithm()) ||
			JWSAlgorithm.Family.EC.contains(jwsHeader.getAlgorithm()))) {
			// Unsupported algorithm
			return Collections.emptyList();
		}
		
		// Is the client JWK set remotely stored?
		final boolean jwkSetIsRemote;
		
		// A jwks_uri takes precedence over an inline JWK set when both are registered.
		if (clientInfo.getMetadata().getJWKSetURI() != null) {
			jwkSetIsRemote = true;
		} else if (clientInfo.getMetadata().getJWKSet() != null) {
			jwkSetIsRemote = false;
		} else {
			// Should never happen if the registration has
			// been previously validated
			throw new KeySourceException("No registered JWK set for client " + clientInfo.getID());
		}
		
		JWKSet jwkSet;
		
		if (jwkSetIsRemote) {
			// Fetch the client JWK set from the remote URI
			try {
				// The final false argument requests the source without a forced refresh; the
				// refresh is reserved for a kid miss.
				jwkSet = remoteClientJWKSetSource.getRemoteJWKSet(clientInfo.getID(), clientInfo.getMetadata().getJWKSetURI(), false, requestCtx.getTenantContext());
				
			} catch (IOException e) {
				throw new KeySourceException("Couldn't get remote client JWK set: client_id=" + clientInfo.getID() + " jwks_uri=" + clientInfo.getMetadata().getJWKSetURI() + " message=" + e.getMessage());
			}
		} else {
			// One JWK set for the client registered
			jwkSet = clientInfo.getMetadata().getJWKSet();
		}
		
		// An empty set is an error, not an empty result, because no key could ever match.
		if (jwkSet.getKeys().isEmpty()) {
			throw new KeySourceException("Empty client JWK set");
		}
		
		JWKMatcher jwkMatcher = createJWKMatcher(jwsHeader);
		
		// Narrow down to matching keys
		List<JWK> jwkMatches = new JWKSelector(jwkMatcher).select(jwkSet);
		
		if (jwkMatches.isEmpty()) {
			
			// An inline JWK set cannot change, so refetching it would not help.
			if (! jwkSetIsRemote) {
				// Give up, no locally stored keys to double-check for missing
				return Collections.emptyList();
			}
			
			// Has the client already refreshed keys for that request
			// or did we simply fail to find the kid?
			if (jwkSet.getKeyByKeyId(jwsHeader.getKeyID()) == null) {
				// Refresh the JWK set and try once more
				try {
					// Refetching only when the kid is absent from the set covers a client that
					// rotated its keys. When the kid is present but its type or use doesn't match,
					// the remote set is not refetched.
					jwkSet = remoteClientJWKSetSource.getRemoteJWKSet(clientInfo.getID(), clientInfo.getMetadata().getJWKSetURI(), true, requestCtx.getTenantContext());
				} catch (IOException e) {
					throw new KeySourceException("Couldn't get remote client JWK set: client_id=" + clientInfo.getID() + " jwks_uri=" + clientInfo.getMetadata().getJWKSetURI() + " message=" + e.getMessage());
				}
				
				// Try again
				jwkMatches = new JWKSelector(jwkMatcher).select(jwkSet);
				
				if (jwkMatches.isEmpty()) {
					// Nothing found to double check for, give up
					return Collections.emptyList();
				}
			}
		}
		
		// Found suitable JWK(s), convert to key
		try {
			// Reached also when the kid existed but nothing matched, in which case an empty list
			// is converted.
			return JWKUtils.convertPublicKeys(jwkMatches);
			
		} catch (JOSEException e) {
			throw new KeySourceException("Couldn't convert public client JWK to Java key: " + e.getMessage());
		}
	}
}
