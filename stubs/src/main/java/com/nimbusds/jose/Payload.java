// Stand-in for the maker's JOSE library class of this name (only the members this project calls).
package com.nimbusds.jose;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Map;

import net.minidev.json.JSONObject;

import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jose.util.JSONObjectUtils;
import com.nimbusds.jwt.SignedJWT;

/** The payload (message) of a JOSE object, kept as bytes. */
public final class Payload implements Serializable {

	private static final long serialVersionUID = 1L;

	private final byte[] bytes;

	public Payload(final byte[] bytes) {
		if (bytes == null) throw new IllegalArgumentException("The payload must not be null");
		this.bytes = bytes.clone();
	}

	public Payload(final String text) {
		this(text.getBytes(StandardCharsets.UTF_8));
	}

	public Payload(final Map<String, Object> json) {
		this(JSONObject.toJSONString(json));
	}

	public Payload(final Base64URL b64) {
		this(b64.decode());
	}

	public Payload(final JWSObject jwsObject) {
		this(jwsObject.serialize());
	}

	public byte[] toBytes() {
		return bytes.clone();
	}

	public Base64URL toBase64URL() {
		return Base64URL.encode(bytes);
	}

	/** The payload as a JSON object, null if it is not one. */
	public Map<String, Object> toJSONObject() {
		try {
			return JSONObjectUtils.parse(toString());
		} catch (ParseException e) {
			return null;
		}
	}

	/** The payload as a signed JWT, null if it is not one. */
	public SignedJWT toSignedJWT() {
		try {
			return SignedJWT.parse(toString());
		} catch (ParseException | RuntimeException e) {
			return null;
		}
	}

	@Override
	public String toString() {
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
