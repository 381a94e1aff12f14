package com.nimbusds.openid.connect.provider.reg.store;

import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.openid.connect.provider.reg.SecretWithRollover;

import java.time.Instant;
import java.util.regex.Pattern;

/**
 * Codec for storing a secret with rollover as the password in a client
 * details object.
 */
class SecretWithRolloverCodec {


	private static String escapeSemicolons(final String s) {
		return s.replace(";", "\\;");
	}


	private static String removeSemicolonEscapes(final String s) {
		return s.replace("\\;", ";");
	}

	
	/**
	 * Splits on a semicolon not preceded by a backslash, so escaped semicolons inside a secret
	 * value stay within one part.
	 */
	private static final String SPLIT_PATTERN  =
		"(?<!" + Pattern.quote("\\") + ")" + Pattern.quote(";");


	/**
	 * Serialises the specified secret with rollover to a {@link Secret}
	 * object suitable for storage in a client details object as the
	 * password, format: [current];[previous][rollover in seconds].
	 *
	 * @param secret The secret with rollover to serialise. Must not be
	 *               {@code null}.
	 *
	 * @return The resulting secret.
	 */
	static Secret serialize(final SecretWithRollover secret) {

		// The current value always comes first; semicolons are escaped so they cannot be taken for
		// the separator on parse.
		StringBuilder sb = new StringBuilder(escapeSemicolons(secret.getValue()));

		if (secret.hasPrevious()) {

			// Separator is added only when a previous secret exists, so a value without rollover
			// parses to exactly one part.
			sb.append(';');

			sb.append(escapeSemicolons(secret.getPrevious().getValue()));

			// The rollover date is stored as epoch seconds in brackets after the previous value,
			// e.g. "a;b[1700000000]"; sub-second precision is dropped.
			sb.append('[');
			sb.append(secret.getRolloverDate().getEpochSecond());
			sb.append(']');
		}

		// Only the current secret's expiration date is kept on the stored secret; the previous
		// secret has none.
		return new Secret(sb.toString(), secret.getExpirationDate());
	}


	/**
	 * Parses a secret with rollover from the specified serialised
	 * secret.
	 *
	 * @param secret The secret to parse. Must not be {@code null}.
	 *
	 * @return The parsed secret with rollover.
	 */
	static SecretWithRollover parse(final Secret secret) {

		String rawValue = secret.getValue();
		String[] parts = secret.getValue().split(SPLIT_PATTERN);
		// One part means no rollover, two mean current plus previous; any other count is rejected
		// below.
		if (parts.length >= 1 && parts.length <= 2) {
			Secret current = new Secret(removeSemicolonEscapes(parts[0]), secret.getExpirationDate());

			if (parts.length == 1) {
				return new SecretWithRollover(current);
			}

			String secondPart = parts[1];
			// The last "[" is used so a bracket inside the previous value itself is left intact.
			String previousValue = secondPart.substring(0, secondPart.lastIndexOf("["));
			Secret previous = new Secret(removeSemicolonEscapes(previousValue));

			String num = secondPart.substring(secondPart.lastIndexOf("[")+1, secondPart.lastIndexOf("]"));
			// Throws NumberFormatException if the bracketed text is not a whole number.
			Instant rolloverDate = Instant.ofEpochSecond(Long.parseLong(num));

			return new SecretWithRollover(current, previous, rolloverDate);
		}

		throw new RuntimeException("Unexpected number of parts: " + parts.length + ": " + rawValue);
	}


	/**
	 * Private constructor.
	 */
	private SecretWithRolloverCodec() {}
}
