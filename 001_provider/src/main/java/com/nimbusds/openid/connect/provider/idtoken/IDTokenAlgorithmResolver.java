package com.nimbusds.openid.connect.provider.idtoken;

import com.nimbusds.common.log.LogSanitizer;
import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.jwt.AbstractAlgorithmResolver;
import com.nimbusds.openid.connect.provider.jwt.ClientMetadataConflictException;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;

import java.util.List;

import net.jcip.annotations.ThreadSafe;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Thread-safe ID token algorithm resolver. Determines preferred algorithms
 * for signing / encrypting OpenID ID tokens.
 */
@ThreadSafe
public class IDTokenAlgorithmResolver extends AbstractAlgorithmResolver {
	
	
	/**
	 * Resolves the default OpenID ID token JWS algorithm from the
	 * specified OpenID provider metadata.
	 *
	 * @param opMetadata The OpenID Provider metadata. Must specify at
	 *                   least one JWS algorithm for ID tokens and the
	 *                   first one on the list should be the preferred
	 *                   one. Must not be {@code null}.
	 *
	 * @return The default ID token JWS algorithm.
	 *
	 * @throws IllegalArgumentException if no JWS algorithms for ID tokens
	 *                                  were specified in the provider
	 *                                  metadata, or the result was
	 *                                  {@code null}.
	 */
	public static JWSAlgorithm resolveDefaultIDTokenJWSAlg(final OIDCProviderMetadata opMetadata) {
		
		// The list order matters: the first entry is taken as the default, so callers must put the
		// preferred algorithm first.
		List<JWSAlgorithm> jwsAlgs = opMetadata.getIDTokenJWSAlgs();
		
		if (CollectionUtils.isEmpty(jwsAlgs)) {
			throw new IllegalArgumentException("The OpenID provider metadata must specify at least one JWS algorithm for ID tokens");
		}
		
		// Only the first element is checked for null; later entries are not inspected here.
		JWSAlgorithm firstJWSAlg = jwsAlgs.get(0);
		
		if (firstJWSAlg == null) {
			throw new IllegalArgumentException("The first JWS algorithm must not be null");
		}
		
		return firstJWSAlg;
	}
	
	
	/**
	 * The default ID token JWS algorithm, always specified.
	 */
	private final JWSAlgorithm defaultIDTokenJWSAlg;
	
	
	/**
	 * Creates a new OpenID Connect ID token algorithm resolver.
	 *
	 * @param opMetadata The OpenID provider metadata. Must specify JWS
	 *                   algorithm(s) and if JWE algorithms are supported,
	 *                   also the JWE algorithms and methods. The first
	 *                   JWS algorithm is considered to be the default /
	 *                   preferred one. Must not be {@code null}.
	 */
	public IDTokenAlgorithmResolver(final OIDCProviderMetadata opMetadata) {
		
		super(opMetadata);
		
		// Resolved once at construction so a provider without ID token JWS algorithms fails here
		// with IllegalArgumentException rather than on the first token request.
		defaultIDTokenJWSAlg = resolveDefaultIDTokenJWSAlg(opMetadata);
	}
	
	
	/**
	 * Returns the default ID token JWS algorithm.
	 *
	 * @return The default ID token JWS algorithm.
	 */
	public JWSAlgorithm getDefaultIDTokenJWSAlg() {
		
		return defaultIDTokenJWSAlg;
	}
	
	
	/**
	 * Resolves the ID token JWS algorithm from a registered OpenID
	 * Connect client.
	 *
	 * @param clientInfo The OpenID Connect client information. Must not
	 *                   be {@code null}.
	 *
	 * @return The resolved supported and registered ID token JWS
	 *         algorithm, or {@link IDTokenAlgorithmResolver#getDefaultIDTokenJWSAlg()
	 *         the default one} if no ID token JWS alg was registered.
	 *
	 * @throws ClientMetadataConflictException If the resolved registered
	 *                                         ID token JWS algorithm is
	 *                                         not supported by the OpenID
	 *                                         provider metadata.
	 */
	@Override
	public JWSAlgorithm resolveJWSAlg(final OIDCClientInformation clientInfo)
		throws ClientMetadataConflictException {
		
		JWSAlgorithm jwsAlg = clientInfo.getOIDCMetadata().getIDTokenJWSAlg();
		
		// A missing registration is not an error for signing; the client gets the provider default
		// instead of a conflict.
		if (jwsAlg == null) {
			// No registered ID token JWS alg, fall back to the default
			ProviderLoggers.AUTHZ.warn("[OP4003] Client has no registered ID token JWS algorithm: client_id={}", LogSanitizer.sanitize(clientInfo.getID()));
			return defaultIDTokenJWSAlg;
		}
		
		// The check is against the provider list passed to the constructor, so a client registered
		// before that list changed can fail here.
		if (! opMetadata.getIDTokenJWSAlgs().contains(jwsAlg)) {
			// The registered ID token JWS alg must be supported by the OP
			throw new ClientMetadataConflictException("The registered ID token JWS algorithm for client " + clientInfo.getID() + " is not supported: " + jwsAlg);
		}
		
		return jwsAlg;
	}
	
	
	/**
	 * Resolves the ID token JWE algorithm and method from a registered
	 * OpenID Connect client.
	 *
	 * @param clientInfo The OpenID Connect client information. Must not
	 *                   be {@code null}.
	 *
	 * @return The resolved supported and registered ID token JWE
	 *         algorithm and encryption method, {@code null} if no ID
	 *         token JWE algorithm was registered (encryption is
	 *         optional).
	 *
	 * @throws ClientMetadataConflictException If the registered ID token
	 *                                         JWE algorithm or the
	 *                                         required JWE method are
	 *                                         not supported, or no JWE
	 *                                         method was registered.
	 */
	@Nullable
	@Override
	public Pair<JWEAlgorithm,EncryptionMethod> resolveJWEAlgs(final OIDCClientInformation clientInfo)
		throws ClientMetadataConflictException {
		
		JWEAlgorithm jweAlg = clientInfo.getOIDCMetadata().getIDTokenJWEAlg();
		
		// Encryption is optional, so no registered JWE algorithm means the ID token is only signed
		// and callers must handle the null result.
		if (jweAlg == null) {
			return null;
		}
		
		// A null provider JWE list means no encryption support, so any registered JWE algorithm
		// conflicts.
		if (opMetadata.getIDTokenJWEAlgs() == null ||
			! opMetadata.getIDTokenJWEAlgs().contains(jweAlg)) {
			
			throw new ClientMetadataConflictException("The registered ID token JWE algorithm for client " + clientInfo.getID() + " is not supported: " + jweAlg);
		}
		
		// The method is looked up only after the algorithm passes, so a client with an unsupported
		// algorithm is reported for that, not for a missing method.
		EncryptionMethod jweEnc = clientInfo.getOIDCMetadata().getIDTokenJWEEnc();
		
		// An algorithm without a method is refused rather than given a default method.
		if (jweEnc == null) {
			throw new ClientMetadataConflictException("Inconsistent client registration: Missing ID token JWE method for client " + clientInfo.getID());
		}
		
		if (opMetadata.getIDTokenJWEEncs() == null ||
			! opMetadata.getIDTokenJWEEncs().contains(jweEnc)) {
			
			throw new ClientMetadataConflictException("The registered ID token JWE method for client " + clientInfo.getID() + " is not supported: " + jweEnc);
		}
		
		// Both values are returned together so callers never see an algorithm without its method.
		return new ImmutablePair<>(jweAlg, jweEnc);
	}
}
