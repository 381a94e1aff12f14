package com.nimbusds.openid.connect.provider.idtoken;

import com.nimbusds.common.id.SID;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.openid.connect.sdk.claims.SessionID;
import com.nimbusds.sessionstore.impl.id.SIDGenerator;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Generates session identifiers ({@code session_id}) from an opaque subject
 * session identifier ({@code SID}) and a client ID ({@code client_id}).
 *
 * <ul>
 *     <li>Compute the SHA-256 hash of appending the SID key to the
 *         {@code client_id}.
 *     <li>The hash is base64url encoded as the {@code session_id}.
 * </ul>
 */
public class SessionIDGenerator {


	/**
	 * The SHA-256 message digest.
	 */
	private static final MessageDigest SHA_256;


	static {
		try {
			SHA_256 = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			// SHA-256 is required of every Java platform, so this path is not expected to run.
			throw new RuntimeException(e);
		}
	}


	/**
	 * Generates an ID token {@code session_id} from a subject session
	 * key and the OpenID client ({@code client_id}).
	 *
	 * @param clientID The {@code client_id}. Must not be {@code null}.
	 * @param sidKey   The SID key. Must not be {@code null}.
	 *
	 * @return The corresponding ID token {@code session_id}, guaranteed
	 *         to be equal for the same {@code client_id} and SID key
	 *         input.
	 */
	public static SessionID generate(final ClientID clientID, final Base64URL sidKey) {

		// Client ID and SID key are joined with no separator before hashing; the result is stable
		// for the same pair, so each client gets its own sid for one session.
		String concat = clientID +  sidKey.toString();

		byte[] hash;

		// MessageDigest instances aren't thread-safe
		synchronized (SHA_256) {
			hash = SHA_256.digest(concat.getBytes(StandardCharsets.UTF_8));
		}

		// The 32-byte SHA-256 digest encodes as a 43-character base64url value.
		return new SessionID(Base64URL.encode(hash).toString());
	}


	/**
	 * Generates an ID token {@code session_id} from an opaque subject
	 * session identifier (SID) and the OpenID client ({@code client_id}).
	 *
	 * @param clientID   The {@code client_id}. Must not be {@code null}.
	 * @param subjectSID The subject {@code SID}. Must not be
	 *                   {@code null}.
	 *
	 * @return The corresponding ID token {@code session_id}, guaranteed
	 *         to be equal for the same {@code client_id} and {@code SID}
	 *         input.
	 */
	public static SessionID generate(final ClientID clientID, final SID subjectSID) {

		Base64URL sidKey = SIDGenerator.extractSIDKey(subjectSID);

		return generate(clientID, sidKey);
	}
}
