package com.nimbusds.openid.connect.provider.jwt;

import com.nimbusds.jose.Algorithm;
import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEDecrypter;
import com.nimbusds.jose.JWEEncrypter;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.KeyLengthException;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.PlainHeader;
import com.nimbusds.jose.crypto.AESDecrypter;
import com.nimbusds.jose.crypto.AESEncrypter;
import com.nimbusds.jose.crypto.DirectDecrypter;
import com.nimbusds.jose.crypto.DirectEncrypter;
import com.nimbusds.jose.crypto.ECDHEncrypter;
import com.nimbusds.jose.crypto.ECDSASigner;
import com.nimbusds.jose.crypto.ECDSAVerifier;
import com.nimbusds.jose.crypto.Ed25519Signer;
import com.nimbusds.jose.crypto.Ed25519Verifier;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jose.crypto.MACVerifier;
import com.nimbusds.jose.crypto.RSAEncrypter;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKMatcher;
import com.nimbusds.jose.jwk.JWKSelector;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyType;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jwt.EncryptedJWT;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.PlainJWT;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.jwt.proc.BadJWTException;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.jose.SecretKeyDerivation;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.reg.SecretWithRollover;
import com.nimbusds.openid.connect.provider.reg.resources.jwks.RemoteClientJWKSetSource;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.utils.CachingJWKSetLoader;
import com.nimbusds.tenants.manager.utils.LogUtils;

import java.io.IOException;
import java.net.URI;
import java.text.ParseException;
import java.util.List;

import javax.crypto.SecretKey;

import net.jcip.annotations.ThreadSafe;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.util.Supplier;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Facility methods for minting and verifying JSON Web Tokens (JWTs).
 */
@ThreadSafe
public class JWTFacility {
	
	
	/**
	 * The remote client JWK set source.
	 */
	private final RemoteClientJWKSetSource remoteClientJWKSetSource;
	
	
	/**
	 * Creates a new JWT facility.
	 *
	 * @param remoteClientJWKSetSource The remote client JWK set source.
	 */
	public JWTFacility(final RemoteClientJWKSetSource remoteClientJWKSetSource) {
		assert remoteClientJWKSetSource != null;
		this.remoteClientJWKSetSource = remoteClientJWKSetSource;
	}
	

	/**
	 * Mints a JWT.
	 *
	 * @param jwtClaimsSet The JWT claims set. Must not be {@code null}.
	 * @param alg          The JWS algorithm to use for signing the JWT.
	 *                     Must not be {@code null}.
	 * @param jwtType      The expected JSON Web Token (JWT) type, with
	 *                     {@code null}, if not required.
	 * @param includeX5C   If {@code true} the X.509 certificate chain
	 *                     (if any) of the signing key is included in the
	 *                     JWS header.
	 * @param secret       The client secret for MAC signing / verification.
	 *                     May be {@code null} if the JWS algorithm is
	 *                     asymmetric.
	 * @param tenantCtx    The tenant context. Must not be {@code null}.
	 *
	 * @return The minted JWT.
	 *
	 * @throws ClientMetadataConflictException If the registered secret is
	 *                                         missing, expired or without
	 *                                         value.
	 */
	JWT mintJWT(final JWTClaimsSet jwtClaimsSet,
		    final JWSAlgorithm alg,
		    @Nullable final JOSEObjectType jwtType,
		    final boolean includeX5C,
		    @Nullable final Secret secret,
		    final TenantContext tenantCtx)
		throws ClientMetadataConflictException {
		
		// The "none" algorithm produces an unsigned JWT and needs no key or secret, so every
		// secret and key check below is skipped.
		if (alg.equals(Algorithm.NONE)) {
		
			return new PlainJWT(new PlainHeader.Builder().type(jwtType).build(), jwtClaimsSet);
		}

		JWSHeader.Builder header = new JWSHeader.Builder(alg).type(jwtType);
	
		JWSSigner signer;
		if (MACSigner.SUPPORTED_ALGORITHMS.contains(alg)) {
		
			// HMAC with SHA-256, SHA-384 or SHA-512
			if (secret == null) {
				throw new ClientMetadataConflictException("No registered client secret");
			}
			
			// MUST have a non-expired secret
			if (secret.expired()) {
				throw new ClientMetadataConflictException("Expired client secret");
			}
			
			// An expiry check alone is not enough: a registered secret may be stored without its
			// plain value, and HMAC cannot be computed from it.
			if (secret.getValueBytes() == null) {
				throw new ClientMetadataConflictException("Client secret value not available");
			}
			
			try {
				// MACSigner rejects secrets shorter than the hash size of the algorithm (for
				// example under 32 bytes for HS256). That is reported as a provider error, not as
				// a client metadata conflict.
				signer = new MACSigner(secret.getValueBytes());
				
			} catch (KeyLengthException e) {
			
				throw new ProviderException(e.getMessage(), e);
			}
		
		} else if (RSASSASigner.SUPPORTED_ALGORITHMS.contains(alg)) {
		
			// RSASSA-PKCS-v1_5 or RSASSA-PSS-SHA-2
			
			RSASigning rsaSigning = new RSASigning(CachingJWKSetLoader.loadForOP(tenantCtx));

			// Unlike the EC and Ed25519 branches, the result here is used without a null check.
			Pair<JWK, JWSSigner> jws = rsaSigning.getJWSSigner(alg);
			
			header.keyID(jws.getLeft().getKeyID());
			if (includeX5C) {
				header.x509CertChain(jws.getLeft().getX509CertChain());
			}
			signer = jws.getRight();
			
		} else if (ECDSASigner.SUPPORTED_ALGORITHMS.contains(alg)) {
		
			// ECDSA with SHA-256, SHA-384 or SHA-512
			
			ECSigning ecSigning = new ECSigning(CachingJWKSetLoader.loadForOP(tenantCtx));

			Pair<JWK, JWSSigner> jws = ecSigning.getJWSSigner(alg);
			// A null pair means the OP JWK set has no usable key for this algorithm.
			if (jws == null) {
				throw new ProviderException("Unsupported JWS algorithm: " + alg);
			}
			header.keyID(jws.getLeft().getKeyID());
			if (includeX5C) {
				header.x509CertChain(jws.getLeft().getX509CertChain());
			}
			signer = jws.getRight();
			
		} else if (Ed25519Signer.SUPPORTED_ALGORITHMS.contains(alg)) {
		
			// Ed25519 digital signature
			Ed25519Signing edSigning = new Ed25519Signing(CachingJWKSetLoader.loadForOP(tenantCtx));
			Pair<JWK, JWSSigner> jws = edSigning.getJWSSigner(alg);
			if (jws == null) {
				throw new ProviderException("Unsupported JWS algorithm: " + alg);
			}
			
			// Ed25519 keys carry no X.509 chain here, so only the key ID is set in the header.
			header.keyID(jws.getLeft().getKeyID());
			signer = jws.getRight();
		
		} else {
			throw new ProviderException("Unsupported JWS algorithm: " + alg);
		}

		SignedJWT jwt = new SignedJWT(header.build(), jwtClaimsSet);

		try {
			jwt.sign(signer);
		} catch (JOSEException e) {
			throw new ProviderException("Couldn't sign JWT: " + e.getMessage(), e);
		}

		// Suppliers defer building the header and claims JSON until debug logging is actually
		// enabled.
		ProviderLoggers.AUTHZ.debug("[OP4002]{} Created JWT: header={} claims={}",
			new Supplier[]{
				() -> LogUtils.log(tenantCtx),
				jwt.getHeader()::toJSONObject,
				jwtClaimsSet::toJSONObject});

		return jwt;
	}
	
	
	/**
	 * Gets the client JWK set for the specified {@link OIDCClientInformation client information}.
	 *
	 * @param clientInfo The client information. Must not be {@code null}.
	 * @param tenantCtx  The tenant context. Must not be {@code null}.
	 *
	 * @return The client JWK set.
	 *
	 * @throws ClientMetadataConflictException If the client has no JWK set
	 *                                         or it couldn't be retrieved.
	 */
	protected JWKSet getClientJWKSet(final OIDCClientInformation clientInfo,
					 final TenantContext tenantCtx)
		throws ClientMetadataConflictException {
		
		JWKSet jwkSet = clientInfo.getOIDCMetadata().getJWKSet();
		
		// Inline JWKs registered with the client take precedence over a jwks_uri. The remote set
		// is only fetched when no inline set exists.
		if (jwkSet != null) {
			
			return jwkSet;
		}
		
		// Try remote URL
		URI jwksURI = clientInfo.getOIDCMetadata().getJWKSetURI();
		
		if (jwksURI == null) {
			throw new ClientMetadataConflictException("Missing JWK set for client " + clientInfo.getID());
		}
		
		try {
			// The IOException cause is not kept, and the client sees a metadata conflict naming
			// the URI.
			return remoteClientJWKSetSource.getRemoteJWKSet(clientInfo.getID(), jwksURI, false, tenantCtx);
			
		} catch (IOException e) {
			throw new ClientMetadataConflictException("JWK set retrieval failed / timed out: " + jwksURI);
		}
	}
	
	
	/**
	 * Gets the public JWK from the client JWK set that matches the
	 * specified JWE algorithm.
	 *
	 * @param jweAlg     The JWE algorithm. Must not be {@code null}.
	 * @param clientInfo The client information. Must not be {@code null}.
	 * @param tenantCtx  The tenant context. Must not be {@code null}.
	 *
	 * @return The matching public JWK.
	 *
	 * @throws ClientMetadataConflictException If the client JWK set can't be
	 *                                         retrieved or no matching JWK
	 *                                         was found.
	 */
	protected JWK getPublicJWK(final JWEAlgorithm jweAlg,
				   final OIDCClientInformation clientInfo,
				   final TenantContext tenantCtx)
		throws ClientMetadataConflictException {
		
		JWKSet jwkSet = getClientJWKSet(clientInfo, tenantCtx);
		
		JWKMatcher m = new JWKMatcher.Builder()
			.keyType(KeyType.forAlgorithm(jweAlg))
			.keyUses(KeyUse.ENCRYPTION)
			.build();
		
		// First the keys explicitly marked for encryption are selected. Only if none exist are
		// keys of the right type with any or no "use" accepted.
		List<JWK> keyCandidates = new JWKSelector(m).select(jwkSet);
		if (CollectionUtils.isEmpty(keyCandidates)) {
			
			// Try key use agnostic match
			m = new JWKMatcher.Builder().keyType(KeyType.forAlgorithm(jweAlg)).build();
			keyCandidates = new JWKSelector(m).select(jwkSet);
		}
		
		// When several keys match, the first in JWK set order wins, so the order of the client's
		// keys decides which is used.
		if (CollectionUtils.isEmpty(keyCandidates)) {
			throw new ClientMetadataConflictException("No client JWK found for JWE algorithm " + jweAlg);
		}
		
		// Pick first
		return keyCandidates.get(0);
	}
	
	
	/**
	 * Derives a symmetric secret key from the client secret.
	 *
	 * @param jweAlg        The JSON Web Encryption (JWE) algorithm. Must not
	 *                      be {@code null}.
	 * @param jweEnc        The content encryption method. Must not be
	 *                      {@code null}.
	 * @param clientInfo    The OIDC client information. Must not be
	 *                      {@code null}.
	 *
	 * @return The derived secret key.
	 */
	protected SecretKey deriveSymmetricKey(final JWEAlgorithm jweAlg,
					       final EncryptionMethod jweEnc,
					       final OIDCClientInformation clientInfo)
		throws ClientMetadataConflictException {
		
		Secret clientSecret = clientInfo.getSecret();
		
		if (clientSecret == null) {
			throw new ClientMetadataConflictException("Couldn't derive symmetric key from client_secret: No registered client secret");
		}
		
		// Unlike decryptJWTSymmetric, encryption refuses an expired secret, so responses are never
		// encrypted with a secret that has rolled over.
		if (clientSecret.expired()) {
			throw new ClientMetadataConflictException("Couldn't derive symmetric key from client_secret: Expired client secret");
		}
		
		try {
			return SecretKeyDerivation.deriveSecretKey(clientSecret, jweAlg, jweEnc);
			
		} catch (JOSEException e) {
			throw new ClientMetadataConflictException("Couldn't derive symmetric key from client_secret: " + e.getMessage());
		}
	}
	
	
	/**
	 * Encrypts the specified JWT (nested JWT). 
	 *
	 * @param jweAlg     The JSON Web Encryption (JWE) algorithm. Must not
	 *                   be {@code null}.
	 * @param jweEnc     The content encryption method. Must not be
	 *                   {@code null}.
	 * @param jwtType    The expected JSON Web Token (JWT) type, with
	 *                   {@code null}, if not required.
	 * @param jwt        The JWT. Must not be {@code null}.
	 * @param clientInfo The OIDC client information. Must not be
	 *                   {@code null}.
	 * @param tenantCtx  The tenant context. Must not be {@code null}.
	 *
	 * @return The JWE with the encrypted JWT (aka nested JWT).
	 *
	 * @throws ClientMetadataConflictException If the encryption key
	 *                                         couldn't be obtained.
	 */
	protected EncryptedJWT encrypt(final JWEAlgorithm jweAlg,
				       final EncryptionMethod jweEnc,
				       @Nullable final JOSEObjectType jwtType,
				       final JWT jwt,
				       final  OIDCClientInformation clientInfo,
				       final TenantContext tenantCtx)
		throws ClientMetadataConflictException {
		
		JWEEncrypter encrypter;
		String keyID = null;
		
		try {
			// dir and AES key wrap derive their key from client_secret. RSA and ECDH use a public
			// key taken from the client's JWK set.
			if (JWEAlgorithm.DIR.equals(jweAlg)) {
				// Direct
				encrypter = new DirectEncrypter(deriveSymmetricKey(jweAlg, jweEnc, clientInfo));

			} else if (JWEAlgorithm.Family.AES_KW.contains(jweAlg) || JWEAlgorithm.Family.AES_GCM_KW.contains(jweAlg)) {
				// AES and AES GCM key wrap
				encrypter = new AESEncrypter(deriveSymmetricKey(jweAlg, jweEnc, clientInfo));

			} else if (JWEAlgorithm.Family.RSA.contains(jweAlg)) {
				// RSA
				JWK jwk = getPublicJWK(jweAlg, clientInfo, tenantCtx);
				keyID = jwk.getKeyID();
				// The cast holds because the matcher selected keys by the key type for this
				// algorithm family.
				encrypter = new RSAEncrypter((RSAKey)jwk);

			} else if (JWEAlgorithm.Family.ECDH_ES.contains(jweAlg)) {
				// ECDH + AES key wrap
				JWK jwk = getPublicJWK(jweAlg, clientInfo, tenantCtx);
				keyID = jwk.getKeyID();
				encrypter = new ECDHEncrypter((ECKey)jwk);

			} else {
				// This is thrown inside the try block, but as a ProviderException it is not caught
				// by the JOSEException handler.
				throw new ProviderException("Unexpected JWE algorithm: " + jweAlg);
			}

		} catch (JOSEException e) {

			// Internal error
			throw new ProviderException("Couldn't create JWE encrypter: " + e.getMessage(), e);
		}

		// The key ID stays null for the symmetric families (dir and AES key wrap), so the header
		// then carries no kid. For RSA and ECDH it names the client key that was chosen.
		JWEHeader header = new JWEHeader.Builder(jweAlg, jweEnc)
			.keyID(keyID)
			.contentType("JWT") // Required to indicate nested JWT
			.type(jwtType)
			.build();

		JWEObject jweObject = new JWEObject(header, new Payload(jwt.serialize()));

		try {
			jweObject.encrypt(encrypter);
		} catch (JOSEException e) {
			throw new ProviderException("JWT encryption failed: " + e.getMessage(), e);
		}
		
		// Serializing to compact form needs the encrypted state, and parsing it back yields an
		// EncryptedJWT rather than a generic JWE object.
		assert JWEObject.State.ENCRYPTED.equals(jweObject.getState());
		
		try {
			// The serialize and parse round trip turns the JWEObject into the EncryptedJWT type
			// the caller expects. A parse failure here would mean our own output is malformed, so
			// it becomes an internal error.
			return EncryptedJWT.parse(jweObject.serialize());
			
		} catch (ParseException e) {
			// Internal error
			throw new ProviderException(e.getMessage(), e);
		}
	}
	
	
	/**
	 * Mint a signed (and optionally encrypted) JWT.
	 *
	 * @param jwtClaimsSet The JWT claims set. Must not be {@code null}.
	 * @param jwtType      The expected JSON Web Token (JWT) type, with
	 *                     {@code null}, if not required.
	 * @param clientInfo   The OIDC client information. Must not be
	 *                     {@code null}.
	 * @param algResolver  The JOSE algorithm resolver. Must not be
	 *                     {@code null}.
	 * @param tenantCtx    The tenant context. Must not be {@code null}.
	 *
	 * @return The minted JWT, {@code null} if none could be minted based
	 *         on the client metadata.
	 *
	 * @throws ClientMetadataConflictException If the client metadata
	 *                                         doesn't allow minting the
	 *                                         JWT.
	 */
	public @Nullable JWT mintJWT(final JWTClaimsSet jwtClaimsSet,
				     @Nullable final JOSEObjectType jwtType,
				     final OIDCClientInformation clientInfo,
				     final AlgorithmResolver algResolver,
				     final TenantContext tenantCtx)
		throws ClientMetadataConflictException {
		
		return mintJWT(jwtClaimsSet, jwtType, true, clientInfo, algResolver, tenantCtx);
	}
	
	
	/**
	 * Mint a signed (and optionally encrypted) JWT.
	 *
	 * @param jwtClaimsSet The JWT claims set. Must not be {@code null}.
	 * @param jwtType      The expected JSON Web Token (JWT) type, with
	 *                     {@code null}, if not required.
	 * @param includeX5C   If {@code true} the X.509 certificate chain
	 *                     (if any) of the signing key is included in the
	 *                     JWS header.
	 * @param clientInfo   The OIDC client information. Must not be
	 *                     {@code null}.
	 * @param algResolver  The JOSE algorithm resolver. Must not be
	 *                     {@code null}.
	 * @param tenantCtx    The tenant context. Must not be {@code null}.
	 *
	 * @return The minted JWT, {@code null} if none could be minted based
	 *         on the client metadata.
	 *
	 * @throws ClientMetadataConflictException If the client metadata
	 *                                         doesn't allow minting the
	 *                                         JWT.
	 */
	public @Nullable JWT mintJWT(final JWTClaimsSet jwtClaimsSet,
				     @Nullable final JOSEObjectType jwtType,
				     final boolean includeX5C,
				     final OIDCClientInformation clientInfo,
				     final AlgorithmResolver algResolver,
				     final TenantContext tenantCtx)
		throws ClientMetadataConflictException {
		
		JWSAlgorithm jwsAlg = algResolver.resolveJWSAlg(clientInfo);
		
		// No resolved JWS algorithm means the client metadata calls for no JWT at all. The caller
		// gets null rather than an exception.
		if (jwsAlg == null) {
			return null;
		}
		
		JWT jwt = mintJWT(jwtClaimsSet, jwsAlg, jwtType, includeX5C, clientInfo.getSecret(), tenantCtx);
		
		// Encryption is looked up only after signing, and no JWE algorithms means a signed-only
		// JWT is returned.
		Pair<JWEAlgorithm, EncryptionMethod> jweAlgs = algResolver.resolveJWEAlgs(clientInfo);
		
		if (jweAlgs == null) {
			return jwt;
		}
		
		// The signed JWT becomes the payload of the JWE, so the result is signed and then
		// encrypted, never the reverse. The same type is put on both the inner and the outer
		// header.
		return encrypt(jweAlgs.getLeft(), jweAlgs.getRight(), jwtType, jwt, clientInfo, tenantCtx);
	}
	
	
	/**
	 * Verifies the specified signed JSON Web Token (JWT).
	 *
	 * @param signedJWT  The signed JSON Web Token. Must not be {@code null}.
	 * @param clientInfo The client information. Must not be {@code null}.
	 * @param tenantCtx  The tenant context. Must not be {@code null}.
	 *
	 * @return {@code true} if the JWT is valid, else {@code false}.
	 *
	 * @throws ClientMetadataConflictException If the specified JWS algorithm
	 *                                         is not supported or the
	 *                                         client secret is missing.
	 */
	public boolean verifyJWT(final SignedJWT signedJWT,
				 final OIDCClientInformation clientInfo,
				 final TenantContext tenantCtx)
		throws ClientMetadataConflictException {
		
		JWSVerifier verifier;
		
		JWSAlgorithm alg = signedJWT.getHeader().getAlgorithm();
		
		// HMAC verification skips the expiry check that minting applies, so an expired current
		// secret can still verify tokens.
		if (MACVerifier.SUPPORTED_ALGORITHMS.contains(alg)) {
		
			Secret secret = clientInfo.getSecret();
			
			if (secret == null) {
				throw new ClientMetadataConflictException("No registered secret for client " + clientInfo.getID());
			}
			
			if (secret.getValueBytes() == null) {
				throw new ClientMetadataConflictException("Registered secret with no plain value for client " + clientInfo.getID());
			}
			
			boolean verified;
			
			try {
				verified = signedJWT.verify(new MACVerifier(secret.getValueBytes()));
				
			} catch (JOSEException e) {
				throw new ProviderException(e.getMessage(), e);
			}
			
			// Only a MAC verification that fails falls back to the previous secret of a rollover
			// secret, so tokens signed just before a secret change still verify. A previous secret
			// that is missing or has no plain value makes the result false, not an exception.
			if (! verified && secret instanceof SecretWithRollover) {
				
				// Try the previous secret
				Secret previousSecret = ((SecretWithRollover) secret).getPrevious();
				
				if (previousSecret != null && previousSecret.getValueBytes() != null) {
				
					try {
						return signedJWT.verify(new MACVerifier(previousSecret.getValueBytes()));
						
					} catch (JOSEException e) {
						throw new ProviderException(e.getMessage(), e);
					}
				}
				
				return false;
			}
			
			return verified;
			
		} else if (RSASSAVerifier.SUPPORTED_ALGORITHMS.contains(alg)) {
		
			// RSASSA-PKCS-v1_5 or RSASSA-PSS-SHA-2
			JWKSet jwkSet = CachingJWKSetLoader.loadForOP(tenantCtx);
			RSASigning rsaSigning = new RSASigning(jwkSet);
			// The verifier is picked by the header key ID, which may be null. A null verifier
			// below means no matching OP key, and that is reported as false, not an error.
			verifier = rsaSigning.getJWSVerifier(signedJWT.getHeader().getKeyID());
			
		} else if (ECDSAVerifier.SUPPORTED_ALGORITHMS.contains(alg)) {
		
			// ECDSA with SHA-256, SHA-384 or SHA-512
			JWKSet jwkSet = CachingJWKSetLoader.loadForOP(tenantCtx);
			ECSigning ecSigning = new ECSigning(jwkSet);
			verifier = ecSigning.getJWSVerifier(signedJWT.getHeader().getKeyID());
			
		} else if (Ed25519Verifier.SUPPORTED_ALGORITHMS.contains(alg)) {
		
			// Ed25519 digital signature
			JWKSet jwkSet = CachingJWKSetLoader.loadForOP(tenantCtx);
			Ed25519Signing edSigning = new Ed25519Signing(jwkSet);
			verifier = edSigning.getJWSVerifier(signedJWT.getHeader().getKeyID());
		
		} else {
			// Unsupported algorithm
			throw new ClientMetadataConflictException("Unsupported JWS algorithm: " + alg);
		}
		
		if (verifier == null) {
			// Unsuccessful
			return false;
		}
		
		try {
			// Verify JWT
			return signedJWT.verify(verifier);
			
		} catch (JOSEException e) {
			throw new ProviderException(e.getMessage(), e);
		}
	}
	
	
	/**
	 * Decrypts an encrypted JWT using a symmetric key derived from the
	 * client secret.
	 *
	 * @param encryptedJWT The encrypted JWT.
	 * @param clientSecret The client secret, may be {@code expired}, but
	 *                     must not be {@code null} or with {@code null}
	 *                     value.
	 *
	 * @throws BadJWTException If JWT decryption failed.
	 */
	public void decryptJWTSymmetric(final EncryptedJWT encryptedJWT, final Secret clientSecret)
		throws BadJWTException {
		
		SecretKey secretKey;
		
		try {
			// The key is derived from the algorithm and encryption method in the incoming header,
			// so it always matches what the sender declared.
			secretKey = SecretKeyDerivation.deriveSecretKey(clientSecret,
				encryptedJWT.getHeader().getAlgorithm(),
				encryptedJWT.getHeader().getEncryptionMethod());
		} catch (JOSEException e) {
			throw new BadJWTException(e.getMessage(), e);
		}
		
		try {
			// Every non-dir algorithm is assumed to be AES key wrap. Other algorithms fail in the
			// decrypter and become a BadJWTException.
			if (JWEAlgorithm.DIR.equals(encryptedJWT.getHeader().getAlgorithm())) {
				encryptedJWT.decrypt(new DirectDecrypter(secretKey));
			} else {
				encryptedJWT.decrypt(new AESDecrypter(secretKey));
			}
			
		} catch (final KeyLengthException e) {
			
			throw new ProviderException("Derived secret key for client_secret has incorrect length: " + e.getMessage(), e);
			
		} catch (final JOSEException e) {
			
			throw new BadJWTException("Couldn't decrypt JWT: " + e.getMessage(), e);
		}
	}


	/**
	 * Decrypts an encrypted JWT using an asymmetric key.
	 *
	 * @param encryptedJWT The encrypted JWT. Must not be {@code null}.
	 * @param tenantCtx    The tenant context. Must not be {@code null}.
	 *
	 * @throws BadJWTException If the key ID is missing, such an asymmetric
	 *                         key isn't available or JWT decryption failed.
	 */
	public void decryptJWTAsymmetric(final EncryptedJWT encryptedJWT, final TenantContext tenantCtx)
		throws BadJWTException {

		String kid = encryptedJWT.getHeader().getKeyID();

		// A key ID is mandatory for asymmetric decryption because the OP key is chosen by kid. A
		// blank or whitespace-only value is rejected.
		if (StringUtils.isBlank(kid)) {
			throw new BadJWTException("Missing required key ID in JWE header");
		}

		JWKSet jwkSet = CachingJWKSetLoader.loadForOP(tenantCtx);

		AsymmetricJWEDecryption asymmetricJWEDecryption = new AsymmetricJWEDecryption(jwkSet);

		JWEDecrypter jweDecrypter = asymmetricJWEDecryption.getJWEDecrypter(encryptedJWT.getHeader().getAlgorithm(), kid);

		// A null decrypter means no OP key matches both this algorithm and this kid.
		if (jweDecrypter == null) {

			throw new BadJWTException("No matching decryption RSA or EC JWK found");
		}

		try {
			encryptedJWT.decrypt(jweDecrypter);

		} catch (JOSEException e) {

			throw new BadJWTException("Couldn't decrypt JWT: " + e.getMessage(), e);
		}
	}
}
