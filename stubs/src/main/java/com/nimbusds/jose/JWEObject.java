// Stand-in for the maker's JOSE library class of this name (only the members this project calls).
package com.nimbusds.jose;

import java.text.ParseException;

import com.nimbusds.jose.util.Base64URL;

/** JSON Web Encryption (JWE) object in compact serialisation (RFC 7516). */
public class JWEObject extends JOSEObject {

	private static final long serialVersionUID = 1L;

	/** The states of a JWE object. */
	public enum State { UNENCRYPTED, ENCRYPTED, DECRYPTED }

	private JWEHeader header;

	private Base64URL encryptedKey, iv, cipherText, authTag;

	private State state;

	public JWEObject(final JWEHeader header, final Payload payload) {
		if (header == null || payload == null) throw new IllegalArgumentException("The header and payload must not be null");
		this.header = header;
		setPayload(payload);
		state = State.UNENCRYPTED;
	}

	public JWEObject(final Base64URL firstPart, final Base64URL secondPart, final Base64URL thirdPart,
			 final Base64URL fourthPart, final Base64URL fifthPart) throws ParseException {
		header = JWEHeader.parse(firstPart);
		encryptedKey = secondPart.toString().isEmpty() ? null : secondPart;
		iv = thirdPart.toString().isEmpty() ? null : thirdPart;
		if (fourthPart.toString().isEmpty()) throw new ParseException("The cipher text must not be empty", 0);
		cipherText = fourthPart;
		authTag = fifthPart.toString().isEmpty() ? null : fifthPart;
		setParsedParts(firstPart, secondPart, thirdPart, fourthPart, fifthPart);
		state = State.ENCRYPTED;
	}

	@Override
	public JWEHeader getHeader() {
		return header;
	}

	public State getState() {
		return state;
	}

	public synchronized void encrypt(final JWEEncrypter encrypter) throws JOSEException {
		if (state != State.UNENCRYPTED) throw new IllegalStateException("The JWE object must be in an unencrypted state");
		// No check is made that the encrypter supports the header's algorithm and encryption
		// method; the library's JWEObject makes both checks first and throws JOSEException if
		// either fails.
		JWECryptoParts parts = encrypter.encrypt(header, getPayload().toBytes());
		if (parts.getHeader() != null) header = parts.getHeader();
		encryptedKey = parts.getEncryptedKey();
		iv = parts.getInitializationVector();
		cipherText = parts.getCipherText();
		authTag = parts.getAuthenticationTag();
		state = State.ENCRYPTED;
	}

	public synchronized void decrypt(final JWEDecrypter decrypter) throws JOSEException {
		if (state != State.ENCRYPTED) throw new IllegalStateException("The JWE object must be in an encrypted state");
		setPayload(new Payload(decrypter.decrypt(header, encryptedKey, iv, cipherText, authTag)));
		state = State.DECRYPTED;
	}

	@Override
	public String serialize() {
		if (state == State.UNENCRYPTED) throw new IllegalStateException("The JWE object must be in an encrypted or decrypted state");
		return header.toBase64URL() + "." + s(encryptedKey) + "." + s(iv) + "." + cipherText + "." + s(authTag);
	}

	private static String s(final Base64URL b) {
		return b == null ? "" : b.toString();
	}

	public static JWEObject parse(final String s) throws ParseException {
		Base64URL[] p = split(s);
		if (p.length != 5) throw new ParseException("Unexpected number of Base64URL parts, must be five", 0);
		return new JWEObject(p[0], p[1], p[2], p[3], p[4]);
	}
}
