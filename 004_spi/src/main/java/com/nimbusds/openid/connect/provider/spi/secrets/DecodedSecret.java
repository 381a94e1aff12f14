package com.nimbusds.openid.connect.provider.spi.secrets;

import com.nimbusds.oauth2.sdk.auth.Secret;

import java.util.Date;

import net.jcip.annotations.Immutable;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Client secret decoded by a {@link ClientSecretStoreCodec}, carrying its
 * stored (encoded) form too.
 */
@Immutable
public class DecodedSecret extends Secret {


	private static final long serialVersionUID = 1L;


	/**
	 * The encoded (stored) value, {@code null} if not specified.
	 */
	private final @Nullable String encodedValue;


	/**
	 * Creates a new decoded secret.
	 *
	 * @param value The plain secret value. Must not be {@code null} or
	 *              empty.
	 */
	public DecodedSecret(final String value) {
		this(value, null, null);
	}


	/**
	 * Creates a new decoded secret.
	 *
	 * @param value          The plain secret value. Must not be
	 *                       {@code null} or empty.
	 * @param expirationDate The expiration date, {@code null} if none.
	 * @param encodedValue   The encoded (stored) value, {@code null} if
	 *                       not specified.
	 */
	private DecodedSecret(final String value, final @Nullable Date expirationDate, final @Nullable String encodedValue) {
		super(value, expirationDate);
		this.encodedValue = encodedValue;
	}


	/**
	 * Returns the encoded (stored) value.
	 *
	 * @return The encoded value, {@code null} if not specified.
	 */
	public @Nullable String getEncodedValue() {
		return encodedValue;
	}


	/**
	 * Returns a copy of this secret with the specified expiration date.
	 *
	 * @param expirationDate The expiration date, {@code null} if none.
	 *
	 * @return The decoded secret.
	 */
	public DecodedSecret withExpiration(final @Nullable Date expirationDate) {
		return new DecodedSecret(getValue(), expirationDate, encodedValue);
	}


	/**
	 * Returns a copy of this secret with the specified encoded value.
	 *
	 * @param encodedValue The encoded value, {@code null} if not
	 *                     specified.
	 *
	 * @return The decoded secret.
	 */
	public DecodedSecret withEncodedValue(final @Nullable String encodedValue) {
		return new DecodedSecret(getValue(), getExpirationDate(), encodedValue);
	}
}
