package com.nimbusds.openid.connect.provider.checksession;

import com.nimbusds.common.id.SID;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.State;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.tenants.manager.TenantContext;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import jakarta.validation.constraints.NotNull;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Session state generator and parser for the check session endpoint.
 *
 * <p>Related specifications:
 *
 * <ul>
 *     <li>OpenID Connect Session Management 1.0.
 * </ul>
 */
@ThreadSafe
public class SessionStateGenerator {


	/**
	 * The secure random source.
	 */
	private static final SecureRandom SECURE_RANDOM = new SecureRandom();


	/**
	 * Derives the origin from the specified absolute URI.
	 *
	 * <p>Related specifications:
	 *
	 * <ul>
	 *     <li>RFC 6454, 3.2.1. Origin of a URI.
	 * </ul>
	 *
	 * @param uri The absolute URI. May be {@code null}.
	 *
	 * @return The origin, {@code null} if the URI was not specified.
	 */
	public static @Nullable URI deriveOrigin(final URI uri) {

		if (uri == null) {
			return null;
		}

		StringBuilder sb = new StringBuilder();
		sb.append(uri.getScheme());
		sb.append("://");
		// A URI without an authority appends the text "null" here, so a relative redirect URI
		// gives a meaningless origin.
		sb.append(uri.getAuthority());

		return URI.create(sb.toString());
	}


	/**
	 * Concatenates the specified elements.
	 *
	 * @param clientID  The client identifier. Must not be {@code null}.
	 * @param origin    The origin. Must not be {@code null}.
	 * @param subjectID The subject identifier. Must not be
	 *                  {@code null}.
	 * @param salt      The salt. Must not be {@code null}.
	 *
	 * @return The concatenated elements.
	 */
	static String concatWithSpaceDelimiter(final @NotNull ClientID clientID,
					       final @NotNull URI origin,
					       final @NotNull SID subjectID,
					       final @NotNull String salt) {

		// The field order is client ID, origin, session ID, then salt, and the checker must build
		// the same string or hashes will not match.
		StringBuilder sb = new StringBuilder();
		sb.append(clientID);
		sb.append(' ');
		sb.append(origin);
		sb.append(' ');
		sb.append(subjectID);
		sb.append(' ');
		sb.append(salt);
		return sb.toString();
	}


	/**
	 * Computes the SHA-256 hash of the specified message.
	 *
	 * @param message The UTF-8 encoded message to hash. Must not be
	 *                {@code null}.
	 *
	 * @return The SHA-256 hash, Base64URL-encoded.
	 */
	static Base64URL computeSHA256(final String message) {

		byte[] hash;

		try {
			MessageDigest sha256 = MessageDigest.getInstance("SHA-256");

			byte[] messageBytes = message.getBytes(StandardCharsets.UTF_8);

			hash = sha256.digest(messageBytes);

		} catch (NoSuchAlgorithmException e) {

			// Every Java platform must provide SHA-256, so this unchecked wrapper is not expected
			// to fire.
			throw new RuntimeException(e.getMessage(), e);
		}

		return Base64URL.encode(hash);
	}


	/**
	 * Generates a new session state.
	 *
	 * @param clientID    The client identifier. Must not be
	 *                    {@code null}.
	 * @param redirectURI The client redirection URI. Must not be
	 *                    {@code null}.
	 * @param subjectID   The subject session identifier. Must not be
	 *                    {@code null}.
	 *
	 * @return The session state.
	 */
	static @Nullable State generate(final ClientID clientID,
				        final URI redirectURI,
				        final SID subjectID) {

		// A 16 byte salt encodes to 22 Base64URL characters with no padding. That text contains no
		// '.', so the one dot in the state splits cleanly.
		byte[] saltBytes = new byte[16];
		SECURE_RANDOM.nextBytes(saltBytes);

		String salt = Base64URL.encode(saltBytes).toString();
		// The origin is hashed rather than the full redirect URI, because the iframe side only
		// knows the origin.
		URI clientOrigin = deriveOrigin(redirectURI);

		String concat = concatWithSpaceDelimiter(clientID, clientOrigin, subjectID, salt);

		Base64URL hash = computeSHA256(concat);

		// Session state format: hash.salt
		return new State(hash.toString() + "." + salt);
	}


	/**
	 * Generates a new session state if required by the check session
	 * configuration.
	 *
	 * @param clientID    The client identifier. Must not be
	 *                    {@code null}.
	 * @param redirectURI The client redirection URI. Must not be
	 *                    {@code null}.
	 * @param subjectID   The subject session identifier. Must not be
	 *                    {@code null}.
	 * @param config      The check session configuration. Must not be
	 *                    {@code null}.
	 *
	 * @return The session state, {@code null} if not required.
	 */
	static @Nullable State generate(final ClientID clientID,
					final URI redirectURI,
					final SID subjectID,
					final CheckSessionConfiguration config) {

		// A null result means session management is off for this tenant, and no session_state is
		// sent.
		if (config.iframe == null) {
			return null;
		}

		return generate(clientID, redirectURI, subjectID);
	}


	/**
	 * Generates a new session state if required by the check session
	 * configuration.
	 *
	 * @param clientID    The client identifier. Must not be
	 *                    {@code null}.
	 * @param redirectURI The client redirection URI. Must not be
	 *                    {@code null}.
	 * @param subjectID   The subject session identifier. Must not be
	 *                    {@code null}.
	 * @param tenantCtx   The tenant context. Must not be {@code null}.
	 *
	 * @return The session state, {@code null} if not required.
	 */
	public static @Nullable State generate(final ClientID clientID,
					       final URI redirectURI,
					       final SID subjectID,
					       final TenantContext tenantCtx) {

		CheckSessionConfiguration config = CheckSessionConfiguration.from(tenantCtx);

		return generate(clientID, redirectURI, subjectID, config);
	}


	/**
	 * Checks the given session state.
	 *
	 * <p>Note: Does not check the salt length.
	 *
	 * @param sessionState The session state. Must not be {@code null}.
	 * @param clientID     The OAuth 2.0 client identifier, {@code null}
	 *                     if not available.
	 * @param subjectID    The subject session identifier. Must not be
	 *                     {@code null}.
	 * @param origin       The origin URI of the OIDC provider request.
	 *                     Must not be {@code null}.
	 *
	 * @return {@code true} if the check passed, else {@code false}.
	 *
	 * @throws ParseException A malformed session state was encountered.
	 */
	public static boolean checkSessionState(final State sessionState,
						final ClientID clientID,
						final SID subjectID,
						final URI origin)
		throws ParseException {

		try {
			// A state without a dot causes an index error, and that error becomes a ParseException
			// below. Any extra dot-separated segments are ignored.
			String[] parts = sessionState.toString().split("\\.");
			Base64URL b64Hash = new Base64URL(parts[0]);
			String salt = parts[1];

			String hashInput = SessionStateGenerator.concatWithSpaceDelimiter(clientID, origin, subjectID, salt);

			MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
			byte[] hash = sha256.digest(hashInput.getBytes(StandardCharsets.UTF_8));

			// The value is compared as encoded text, so a hash with different padding or a
			// different alphabet never matches.
			return b64Hash.equals(Base64URL.encode(hash));

		} catch (NoSuchAlgorithmException e) {

			throw new ProviderException(e.getMessage(), e);

		} catch (Exception e) {

			// This catch-all also wraps nulls in the arguments, so those are reported as a
			// malformed state.
			throw new com.nimbusds.oauth2.sdk.ParseException("Malformed session state", e);
		}
	}
}
