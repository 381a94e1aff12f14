package com.nimbusds.openid.connect.provider.reg.util;

import com.nimbusds.oauth2.sdk.id.ClientID;

import java.security.SecureRandom;

import net.jcip.annotations.ThreadSafe;

import org.apache.commons.codec.binary.Base32;

/**
 * OpenID Connect client identifier generator.
 */
@ThreadSafe
public class ClientIDGenerator {


	/**
	 * The shared secure random generator.
	 */
	private static final SecureRandom secureRandom = new SecureRandom();


	/**
	 * The base32 encoder.
	 */
	private static final Base32 BASE32 = new Base32();


	/**
	 * The client ID byte length.
	 */
	private final int clientIDByteLength;


	/**
	 * Creates a new OpenID Connect client identifier generator.
	 *
	 * @param clientIDByteLength The client identifier byte length.
	 */
	public ClientIDGenerator(final int clientIDByteLength) {

		// Zero or negative lengths are rejected here, so generate always draws at least one random
		// byte.
		if (clientIDByteLength < 1) {
			throw new IllegalArgumentException("The client ID byte length must be a positive integer");
		}

		this.clientIDByteLength = clientIDByteLength;
	}


	/**
	 * Returns the client ID byte length.
	 *
	 * @return The client ID byte length.
	 */
	public int byteLength() {

		return clientIDByteLength;
	}
	
	
	/**
	 * Generates a new OpenID Connect client identifier.
	 *
	 * @return The generated OpenID Connect client identifier.
	 */
	public ClientID generate() {

		// A new array per call means concurrent callers never share a buffer; only the
		// SecureRandom instance is shared.
		byte[] bytes = new byte[clientIDByteLength];

		secureRandom.nextBytes(bytes);

		// Base32 output is lowercased and its padding stripped; for example 16 bytes encode to 26
		// characters plus 6 '=' signs, leaving 26 characters.
		return new ClientID(BASE32.encodeAsString(bytes).toLowerCase().replace("=", ""));
	}
}
