package com.nimbusds.openid.connect.provider.sts.ciba;

import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.tenants.manager.TID;

import java.util.Objects;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONArray;
import net.minidev.json.JSONValue;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Login hint token key: the SHA-256 hash of the token, with the optional
 * tenant ID.
 */
@Immutable
public final class LoginHintTokenKey {
	
	
	/**
	 * The token key.
	 */
	private final Base64URL tokenKey;
	
	
	/**
	 * The tenant ID, {@code null} if not specified.
	 */
	private final @Nullable TID tenantID;
	
	
	/**
	 * Creates a new login hint token key.
	 *
	 * @param tokenKey The token key. Must not be {@code null}.
	 * @param tenantID The tenant ID, {@code null} if not specified.
	 */
	public LoginHintTokenKey(final Base64URL tokenKey, final @Nullable TID tenantID) {
		this.tokenKey = Objects.requireNonNull(tokenKey);
		this.tenantID = tenantID;
	}
	
	
	/**
	 * Returns the token key.
	 *
	 * @return The token key.
	 */
	public Base64URL getTokenKey() {
		return tokenKey;
	}
	
	
	/**
	 * Returns the tenant ID.
	 *
	 * @return The tenant ID, {@code null} if not specified.
	 */
	public @Nullable TID getTenantID() {
		return tenantID;
	}
	
	
	/**
	 * Returns the string encoding of this key, a JSON array with the
	 * token key and the optional tenant ID.
	 *
	 * @return The string encoding.
	 */
	@Override
	public String toString() {
		JSONArray array = new JSONArray();
		array.add(tokenKey.toString());
		if (tenantID != null) {
			array.add(tenantID.getValue());
		}
		return array.toJSONString();
	}
	
	
	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		if (! (o instanceof LoginHintTokenKey)) return false;
		LoginHintTokenKey that = (LoginHintTokenKey) o;
		return tokenKey.equals(that.tokenKey) && Objects.equals(tenantID, that.tenantID);
	}
	
	
	@Override
	public int hashCode() {
		return Objects.hash(tokenKey, tenantID);
	}
	
	
	/**
	 * Parses a login hint token key from the specified string encoding.
	 *
	 * @param s The string encoding. Must not be {@code null}.
	 *
	 * @return The login hint token key.
	 *
	 * @throws IllegalArgumentException If parsing failed.
	 */
	public static LoginHintTokenKey parse(final String s) {
		Object o = JSONValue.parse(s);
		if (! (o instanceof JSONArray array) || array.isEmpty() || array.size() > 2) {
			throw new IllegalArgumentException("Illegal login hint token key: " + s);
		}
		return new LoginHintTokenKey(
			new Base64URL((String) array.get(0)),
			array.size() == 2 ? new TID((String) array.get(1)) : null);
	}
}
