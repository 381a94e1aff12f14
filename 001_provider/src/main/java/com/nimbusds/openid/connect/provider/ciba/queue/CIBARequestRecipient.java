package com.nimbusds.openid.connect.provider.ciba.queue;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.util.JSONArrayUtils;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.keys.CompoundKeyWithTID;

import java.util.Objects;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONArray;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Pending CIBA request recipient.
 */
@Immutable
public final class CIBARequestRecipient extends CompoundKeyWithTID {


	/**
	 * The subject.
	 */
	private final Subject subject;


	/**
	 * The unique integer of the request.
	 */
	private final int n;


	/**
	 * Creates a new pending CIBA request recipient.
	 *
	 * @param subject  The subject.
	 * @param n        The unique integer of the request.
	 * @param tenantID The OP tenant ID, {@code null} if not specified.
	 */
	public CIBARequestRecipient(final Subject subject,
				    final int n,
				    @Nullable final TID tenantID) {
		super(tenantID);

		assert subject != null;
		this.subject = subject;
		// The request number must be positive, but this is only checked when assertions are
		// enabled.
		assert n > 0;
		this.n = n;
	}


	/**
	 * Returns the subject.
	 *
	 * @return The subject.
	 */
	public Subject getSubject() {
		return subject;
	}


	/**
	 * Returns the unique integer of the request.
	 *
	 * @return The unique integer.
	 */
	public int getN() {
		return n;
	}


	/**
	 * Returns a JSON array representation of the queue key.
	 *
	 * @return The JSON array representation.
	 */
	public JSONArray toJSONArray() {

		JSONArray array = new JSONArray();

		// The array order is subject, then n, then the optional tenant ID, for example
		// ["alice",5,"t1"]; parse reads the elements back by these positions.
		array.add(subject.getValue());
		array.add(n);

		if (getTenantID() != null) {
			array.add(getTenantID().getValue());
		}

		return array;
	}


	// Overridden
	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		if (! (o instanceof CIBARequestRecipient)) return false;
		final CIBARequestRecipient queueKey = (CIBARequestRecipient) o;
		// The tenant ID is compared here, matching hashCode which includes it through super.hashCode().
		return getN() == queueKey.getN() &&
			Objects.equals(getSubject(), queueKey.getSubject()) &&
			Objects.equals(getTenantID(), queueKey.getTenantID());
	}


	// Overridden
	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), getSubject(), getN());
	}


	/**
	 * Parses the CIBA request queue key.
	 *
	 * @param s The string to parse.
	 *
	 * @return The pending CIBA request queue recipient.
	 *
	 * @throws ParseException If the string couldn't to be parsed.
	 */
	public static CIBARequestRecipient parse(final String s)
		throws ParseException {

		try {
			JSONArray array = JSONArrayUtils.parse(s);

			Subject sub = new Subject((String) array.get(0));

			// The JSON parser yields whole numbers as Long; intValue() truncates any value outside
			// the int range.
			int n = ((Long)array.get(1)).intValue();

			TID tenantID = null;
			// A two-element array means there is no tenant.
			if (array.size() >= 3) {
				tenantID = new TID((String) array.get(2));
			}

			return new CIBARequestRecipient(sub, n, tenantID);

		} catch (Exception e) {
			throw new ParseException("Illegal queue key: " + e.getMessage(), e);
		}
	}
}
