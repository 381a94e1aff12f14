// Stand-in for the maker's JOSE library class of this name (only the members this project calls).
package com.nimbusds.jwt.util;

import java.util.Date;

/** Conversions between dates and JWT NumericDate values. */
public final class DateUtils {

	private DateUtils() {}

	public static long toSecondsSinceEpoch(final Date date) {
		return date.getTime() / 1000L;
	}

	public static Date fromSecondsSinceEpoch(final long seconds) {
		return new Date(seconds * 1000L);
	}

	public static boolean isAfter(final Date date, final Date reference, final long maxClockSkewSeconds) {
		return new Date(date.getTime() + maxClockSkewSeconds * 1000L).after(reference);
	}

	public static boolean isBefore(final Date date, final Date reference, final long maxClockSkewSeconds) {
		return new Date(date.getTime() - maxClockSkewSeconds * 1000L).before(reference);
	}
}
