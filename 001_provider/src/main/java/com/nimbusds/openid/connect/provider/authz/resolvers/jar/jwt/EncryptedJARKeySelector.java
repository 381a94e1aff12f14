package com.nimbusds.openid.connect.provider.authz.resolvers.jar.jwt;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.KeySourceException;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKMatcher;
import com.nimbusds.jose.jwk.JWKSelector;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyType;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.proc.JWEKeySelector;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.common.JWKUtils;
import com.nimbusds.tenants.manager.utils.CachingJWKSetLoader;
import com.nimbusds.tenants.manager.utils.LogUtils;

import java.security.Key;
import java.util.Collections;
import java.util.List;

import net.jcip.annotations.ThreadSafe;

/**
 * Encrypted JWT-secured Authorization Request (JAR) decryption key selector.
 *
 * <p>Provides the key (shared / private) for decrypting a JWE Authorization
 * Request.
 */
@ThreadSafe
public class EncryptedJARKeySelector
	implements JWEKeySelector<JARContext> {

	
	/**
	 * Creates a new JSON Web Key (JWK) matcher from the specified JWE
	 * header.
	 *
	 * @param jweHeader The JWE header. Must not be {@code null}.
	 *
	 * @return The JWK matcher.
	 */
	public static JWKMatcher createJWKMatcher(final JWEHeader jweHeader) {

		// No key type is set for algorithms outside the RSA and ECDH-ES families, so the matcher
		// then filters only by use, private part and kid.
		JWKMatcher.Builder builder = new JWKMatcher.Builder();

		if (JWEAlgorithm.Family.RSA.contains(jweHeader.getAlgorithm())) {
			// RSA key
			builder.keyType(KeyType.RSA);
		} else if (JWEAlgorithm.Family.ECDH_ES.contains(jweHeader.getAlgorithm())) {
			// ECDH-ES key
			builder.keyType(KeyType.EC);
		}

		// Require encryption key use
		builder.keyUses(KeyUse.ENCRYPTION);
		
		// Private or symmetric keys only, public keys don't have
		// private fields and are discarded
		builder.privateOnly(true);

		// Must match the kid if set
		if (jweHeader.getKeyID() != null) {
			// With no kid in the header, every encryption key of the matching type is a candidate.
			builder.keyID(jweHeader.getKeyID());
		}
		
		return builder.build();
	}
	
	@Override
	public List<? extends Key> selectJWEKeys(final JWEHeader jweHeader,
						 final JARContext requestCtx)
		throws KeySourceException {
		
		// DIR mode uses the client secret, not an OP key, so it returns before the OP JWK set is
		// loaded.
		if (JWEAlgorithm.DIR.equals(jweHeader.getAlgorithm())) {
			// Direct encryption mode
			// Will check whether JWE matches client secret
			return Collections.singletonList(ClientSecretKeyExtractor.extractAESKey(requestCtx.getClientContext().getOIDCClientInformation(), jweHeader));
		}
		
		if (! (JWEAlgorithm.Family.RSA.contains(jweHeader.getAlgorithm()) ||
			JWEAlgorithm.Family.ECDH_ES.contains(jweHeader.getAlgorithm()))) {
			
			// Any other algorithm yields no keys, and decryption then fails for lack of a
			// candidate key.
			return Collections.emptyList();
		}
		
		// We're looking for a Java key of PrivateKey type
		// unless it's DIR mode
		
		JWKMatcher jwkMatcher = createJWKMatcher(jweHeader);
		
		JWKSet opJWKSet = CachingJWKSetLoader.loadForOP(requestCtx.getTenantContext());
		
		List<JWK> jwkMatches = new JWKSelector(jwkMatcher).select(opJWKSet);
		
		try {
			// A bad OP key is a server-side fault, so it is logged and raised as a provider error
			// rather than a key source error.
			return JWKUtils.convertPrivateKeys(jwkMatches);
			
		} catch (JOSEException e) {
			ProviderLoggers.AUTHZ.error("[OP2413]{} Bad OP / AS JWK: {}", LogUtils.log(requestCtx.getTenantContext()), e.getMessage());
			throw new ProviderException("Couldn't convert OP / AS JWK to Java key: " + e.getMessage());
		}
	}
}
