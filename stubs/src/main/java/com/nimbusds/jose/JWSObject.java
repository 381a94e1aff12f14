// Stand-in for the maker's JOSE library class of this name (only the members this project calls).
package com.nimbusds.jose;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;

import com.nimbusds.jose.util.Base64URL;

/** JSON Web Signature (JWS) object in compact serialisation (RFC 7515). */
public class JWSObject extends JOSEObject {

	private static final long serialVersionUID = 1L;

	/** The states of a JWS object. */
	public enum State { UNSIGNED, SIGNED, VERIFIED }

	private final JWSHeader header;

	private final String signingInput;

	private Base64URL signature;

	private State state;

	public JWSObject(final JWSHeader header, final Payload payload) {
		if (header == null || payload == null) throw new IllegalArgumentException("The header and payload must not be null");
		this.header = header;
		setPayload(payload);
		// The signing input always base64url-encodes the payload and a "b64" false header (RFC
		// 7797) is ignored here, while the library then puts the payload into the signing input
		// unencoded.
		signingInput = header.toBase64URL() + "." + payload.toBase64URL();
		state = State.UNSIGNED;
	}

	public JWSObject(final Base64URL firstPart, final Base64URL secondPart, final Base64URL thirdPart) throws ParseException {
		header = JWSHeader.parse(firstPart);
		try {
			setPayload(new Payload(secondPart));
			signature = thirdPart;
			if (signature.decode().length == 0) throw new ParseException("Missing JWS signature", 0);
		} catch (IllegalArgumentException e) {
			throw new ParseException("Invalid JWS encoding: " + e.getMessage(), 0);
		}
		signingInput = firstPart + "." + secondPart;
		setParsedParts(firstPart, secondPart, thirdPart);
		state = State.SIGNED;
	}

	@Override
	public JWSHeader getHeader() {
		return header;
	}

	public byte[] getSigningInput() {
		return signingInput.getBytes(StandardCharsets.US_ASCII);
	}

	public Base64URL getSignature() {
		return signature;
	}

	public State getState() {
		return state;
	}

	public synchronized void sign(final JWSSigner signer) throws JOSEException {
		if (state != State.UNSIGNED) throw new IllegalStateException("The JWS object must be in an unsigned state");
		if (!signer.supportedJWSAlgorithms().contains(header.getAlgorithm()))
			throw new JOSEException("The " + header.getAlgorithm() + " algorithm is not allowed or supported by the JWS signer");
		signature = signer.sign(header, getSigningInput());
		state = State.SIGNED;
	}

	public synchronized boolean verify(final JWSVerifier verifier) throws JOSEException {
		if (state == State.UNSIGNED) throw new IllegalStateException("The JWS object must be in a signed or verified state");
		if (!verifier.supportedJWSAlgorithms().contains(header.getAlgorithm()))
			throw new JOSEException("The " + header.getAlgorithm() + " algorithm is not allowed or supported by the JWS verifier");
		boolean ok = verifier.verify(header, getSigningInput(), signature);
		if (ok) state = State.VERIFIED;
		return ok;
	}

	@Override
	public String serialize() {
		if (state == State.UNSIGNED) throw new IllegalStateException("The JWS object must be in a signed or verified state");
		return signingInput + "." + signature;
	}

	public static JWSObject parse(final String s) throws ParseException {
		Base64URL[] p = split(s);
		if (p.length != 3) throw new ParseException("Unexpected number of Base64URL parts, must be three", 0);
		return new JWSObject(p[0], p[1], p[2]);
	}
}
