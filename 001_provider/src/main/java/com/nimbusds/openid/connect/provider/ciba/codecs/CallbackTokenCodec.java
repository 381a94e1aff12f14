package com.nimbusds.openid.connect.provider.ciba.codecs;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jose.crypto.MACVerifier;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.jwt.proc.BadJWTException;
import com.nimbusds.jwt.proc.ExpiredJWTException;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.jwkset.JWKsSpec;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.Date;

import javax.crypto.SecretKey;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Codec for CIBA callback tokens. A callback token is an HMAC-protected
 * JWT handed with a pending CIBA request to the authentication device, which
 * presents it as a bearer token when it submits the CIBA authorisation. The
 * token carries the key of the {@code auth_req_id}, the client ID, the
 * expiration time and SHA-256 hashes of the subject and of the optional NIA
 * session ID key.
 */
public final class CallbackTokenCodec {
	
	
	/**
	 * The JWS algorithm for callback tokens.
	 */
	static final JWSAlgorithm HMAC_ALG = JWSAlgorithm.HS256;
	
	
	/**
	 * The decoded claims of a callback token.
	 *
	 * @param key        The key of the {@code auth_req_id}.
	 * @param clientID   The client ID.
	 * @param exp        The expiration time.
	 * @param subHash    The SHA-256 hash of the subject.
	 * @param sidKeyHash The SHA-256 hash of the NIA session ID key,
	 *                   {@code null} if none.
	 */
	public record Claims(Base64URL key,
			     ClientID clientID,
			     Instant exp,
			     Base64URL subHash,
			     @Nullable Base64URL sidKeyHash) {}
	
	
	/**
	 * Computes the SHA-256 hash of the specified string.
	 */
	static Base64URL hash(final String value) {
		try {
			return Base64URL.encode(MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new ProviderException(e.getMessage(), e);
		}
	}
	
	
	/**
	 * Returns {@code true} if the specified subject matches the hash.
	 *
	 * @param subject The subject. Must not be {@code null}.
	 * @param hash    The hash. Must not be {@code null}.
	 *
	 * @return {@code true} on a match.
	 */
	public static boolean isValidHash(final Subject subject, final Base64URL hash) {
		return MessageDigest.isEqual(
			hash(subject.getValue()).toString().getBytes(StandardCharsets.UTF_8),
			hash.toString().getBytes(StandardCharsets.UTF_8));
	}
	
	
	/**
	 * Returns {@code true} if the specified session ID key matches the
	 * hash.
	 *
	 * @param sidKey The session ID key. Must not be {@code null}.
	 * @param hash   The hash. Must not be {@code null}.
	 *
	 * @return {@code true} on a match.
	 */
	public static boolean isValidHash(final Base64URL sidKey, final Base64URL hash) {
		return MessageDigest.isEqual(
			hash(sidKey.toString()).toString().getBytes(StandardCharsets.UTF_8),
			hash.toString().getBytes(StandardCharsets.UTF_8));
	}
	
	
	/**
	 * Loads the OP HMAC key.
	 */
	private static SecretKey loadHMACKey(final JWKSet opJWKSet) {
		try {
			return JWKsSpec.OP.HMAC.loadKey(opJWKSet);
		} catch (JOSEException e) {
			throw new ProviderException("Couldn't load HMAC key: " + e.getMessage(), e);
		}
	}
	
	
	/**
	 * Creates a new callback token.
	 *
	 * @param key      The key of the {@code auth_req_id}. Must not be
	 *                 {@code null}.
	 * @param clientID The client ID. Must not be {@code null}.
	 * @param exp      The expiration time. Must not be {@code null}.
	 * @param subject  The subject. Must not be {@code null}.
	 * @param sidKey   The NIA session ID key, {@code null} if none.
	 * @param opJWKSet The OP JWK set with the HMAC key. Must not be
	 *                 {@code null}.
	 *
	 * @return The signed callback token.
	 */
	public static SignedJWT create(final Base64URL key,
				       final ClientID clientID,
				       final Instant exp,
				       final Subject subject,
				       final @Nullable Base64URL sidKey,
				       final JWKSet opJWKSet) {
		
		JWTClaimsSet.Builder builder = new JWTClaimsSet.Builder()
			.claim("key", key.toString())
			.claim("client_id", clientID.getValue())
			.claim("exp", exp.getEpochSecond())
			.claim("sub_hash", hash(subject.getValue()).toString());
		
		if (sidKey != null) {
			builder = builder.claim("sid_key_hash", hash(sidKey.toString()).toString());
		}
		
		SignedJWT jwt = new SignedJWT(new JWSHeader(HMAC_ALG), builder.build());
		try {
			jwt.sign(new MACSigner(loadHMACKey(opJWKSet)));
		} catch (JOSEException e) {
			throw new ProviderException("Couldn't sign callback token: " + e.getMessage(), e);
		}
		return jwt;
	}
	
	
	/**
	 * Verifies the specified callback token.
	 *
	 * @param jwt      The callback token. Must not be {@code null}.
	 * @param opJWKSet The OP JWK set with the HMAC key. Must not be
	 *                 {@code null}.
	 *
	 * @return The callback token claims.
	 *
	 * @throws BadJWTException If the token is invalid or expired
	 *                         ({@link ExpiredJWTException}).
	 */
	public static Claims verify(final SignedJWT jwt, final JWKSet opJWKSet)
		throws BadJWTException {
		
		if (! HMAC_ALG.equals(jwt.getHeader().getAlgorithm())) {
			throw new BadJWTException("Unexpected callback token JWS algorithm");
		}
		
		try {
			if (! jwt.verify(new MACVerifier(loadHMACKey(opJWKSet)))) {
				throw new BadJWTException("Invalid callback token signature");
			}
		} catch (JOSEException e) {
			throw new ProviderException("Couldn't verify callback token: " + e.getMessage(), e);
		}
		
		try {
			JWTClaimsSet claimsSet = jwt.getJWTClaimsSet();
			
			Object expValue = claimsSet.getClaim("exp");
			Instant exp = expValue instanceof Date date ? date.toInstant() : Instant.ofEpochSecond(((Number) expValue).longValue());
			
			if (Instant.now().isAfter(exp)) {
				throw new ExpiredJWTException("Expired callback token");
			}
			
			String sidKeyHash = claimsSet.getStringClaim("sid_key_hash");
			
			return new Claims(
				new Base64URL(claimsSet.getStringClaim("key")),
				new ClientID(claimsSet.getStringClaim("client_id")),
				exp,
				new Base64URL(claimsSet.getStringClaim("sub_hash")),
				sidKeyHash != null ? new Base64URL(sidKeyHash) : null);
			
		} catch (java.text.ParseException | RuntimeException e) {
			throw new BadJWTException("Invalid callback token claims: " + e.getMessage(), e);
		}
	}
	
	
	/**
	 * Prevents public instantiation.
	 */
	private CallbackTokenCodec() {}
}
