package com.nimbusds.openid.connect.provider.spi.grants;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.sdk.claims.ACR;
import com.nimbusds.openid.connect.sdk.claims.AMR;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * ID token specification.
 *
 * <p>Example JSON object:
 *
 * <pre>
 * {
 *   "issue"         : true,
 *   "lifetime"      : 600,
 *   "allow_refresh" : false
 * }
 * </pre>
 *
 * <p>The optional members {@code auth_time} (seconds since the epoch),
 * {@code acr}, {@code amr} and {@code impersonated_sub} are also
 * recognised.
 */
@Immutable
public class IDTokenSpec {


	/**
	 * Specifies no ID token issue.
	 */
	public static final IDTokenSpec NONE = new IDTokenSpec(false, 0L, null, null, null, null);


	/**
	 * Controls the ID token issue.
	 */
	private final boolean issue;


	/**
	 * The ID token lifetime in seconds, zero if not specified (to use
	 * the provider default).
	 */
	private final long lifetime;


	/**
	 * The subject authentication time, {@code null} if not specified.
	 */
	private final @Nullable Date authTime;


	/**
	 * The Authentication Context Class Reference (ACR), {@code null} if
	 * not specified.
	 */
	private final @Nullable ACR acr;


	/**
	 * The Authentication Methods References (AMR), {@code null} if not
	 * specified.
	 */
	private final @Nullable List<AMR> amrList;


	/**
	 * The impersonated subject, {@code null} if none.
	 */
	private final @Nullable Subject impersonatedSubject;


	/**
	 * Controls the ID token issue on refresh token grants.
	 */
	private final boolean allowRefresh;


	/**
	 * Creates a new ID token specification, with no ID token issue on
	 * refresh.
	 *
	 * @param issue               Controls the ID token issue.
	 * @param lifetime            The ID token lifetime in seconds, zero
	 *                            if not specified.
	 * @param authTime            The subject authentication time,
	 *                            {@code null} if not specified.
	 * @param acr                 The ACR, {@code null} if not specified.
	 * @param amrList             The AMR list, {@code null} if not
	 *                            specified.
	 * @param impersonatedSubject The impersonated subject, {@code null}
	 *                            if none.
	 */
	public IDTokenSpec(final boolean issue,
			   final long lifetime,
			   final @Nullable Date authTime,
			   final @Nullable ACR acr,
			   final @Nullable List<AMR> amrList,
			   final @Nullable Subject impersonatedSubject) {
		this(issue, lifetime, authTime, acr, amrList, impersonatedSubject, false);
	}


	/**
	 * Creates a new ID token specification.
	 *
	 * @param issue               Controls the ID token issue.
	 * @param lifetime            The ID token lifetime in seconds, zero
	 *                            if not specified.
	 * @param authTime            The subject authentication time,
	 *                            {@code null} if not specified.
	 * @param acr                 The ACR, {@code null} if not specified.
	 * @param amrList             The AMR list, {@code null} if not
	 *                            specified.
	 * @param impersonatedSubject The impersonated subject, {@code null}
	 *                            if none.
	 * @param allowRefresh        Controls the ID token issue on refresh
	 *                            token grants.
	 */
	public IDTokenSpec(final boolean issue,
			   final long lifetime,
			   final @Nullable Date authTime,
			   final @Nullable ACR acr,
			   final @Nullable List<AMR> amrList,
			   final @Nullable Subject impersonatedSubject,
			   final boolean allowRefresh) {
		if (lifetime < 0) {
			throw new IllegalArgumentException("The ID token lifetime must not be negative");
		}
		this.issue = issue;
		this.lifetime = lifetime;
		this.authTime = authTime;
		this.acr = acr;
		this.amrList = amrList;
		this.impersonatedSubject = impersonatedSubject;
		this.allowRefresh = allowRefresh;
	}


	/**
	 * Returns {@code true} if an ID token is issued.
	 *
	 * @return {@code true} if issued.
	 */
	public boolean issue() {
		return issue;
	}


	/**
	 * Returns the ID token lifetime.
	 *
	 * @return The lifetime in seconds, zero if not specified.
	 */
	public long getLifetime() {
		return lifetime;
	}


	/**
	 * Returns the subject authentication time.
	 *
	 * @return The authentication time, {@code null} if not specified.
	 */
	public @Nullable Date getAuthTime() {
		return authTime;
	}


	/**
	 * Returns the Authentication Context Class Reference (ACR).
	 *
	 * @return The ACR, {@code null} if not specified.
	 */
	public @Nullable ACR getACR() {
		return acr;
	}


	/**
	 * Returns the Authentication Methods References (AMR).
	 *
	 * @return The AMR list, {@code null} if not specified.
	 */
	public @Nullable List<AMR> getAMRList() {
		return amrList;
	}


	/**
	 * Returns the impersonated subject.
	 *
	 * @return The impersonated subject, {@code null} if none.
	 */
	public @Nullable Subject getImpersonatedSubject() {
		return impersonatedSubject;
	}


	/**
	 * Returns {@code true} if an ID token may also be issued on refresh
	 * token grants.
	 *
	 * @return {@code true} if allowed.
	 */
	public boolean isAllowRefresh() {
		return allowRefresh;
	}


	/**
	 * Returns a JSON object representation of this specification.
	 *
	 * @return The JSON object.
	 */
	public JSONObject toJSONObject() {
		JSONObject o = new JSONObject();
		o.put("issue", issue);
		if (! issue) {
			return o;
		}
		if (lifetime > 0) {
			o.put("lifetime", lifetime);
		}
		if (authTime != null) {
			o.put("auth_time", authTime.getTime() / 1000L);
		}
		if (acr != null) {
			o.put("acr", acr.getValue());
		}
		if (amrList != null) {
			List<String> values = new ArrayList<>();
			amrList.forEach(amr -> values.add(amr.getValue()));
			o.put("amr", values);
		}
		if (impersonatedSubject != null) {
			o.put("impersonated_sub", impersonatedSubject.getValue());
		}
		if (allowRefresh) {
			o.put("allow_refresh", true);
		}
		return o;
	}


	/**
	 * Parses an ID token specification from the specified JSON object.
	 * A missing {@code issue} member defaults to {@code false}.
	 *
	 * @param o The JSON object. Must not be {@code null}.
	 *
	 * @return The ID token specification.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static IDTokenSpec parse(final JSONObject o)
		throws ParseException {

		boolean issue = o.get("issue") != null && JSONObjectUtils.getBoolean(o, "issue");
		if (! issue) {
			return NONE;
		}

		long lifetime = o.get("lifetime") != null ? JSONObjectUtils.getLong(o, "lifetime") : 0L;
		if (lifetime < 0) {
			throw new ParseException("The ID token lifetime must not be negative");
		}

		Date authTime = o.get("auth_time") != null ? new Date(JSONObjectUtils.getLong(o, "auth_time") * 1000L) : null;

		ACR acr = o.get("acr") != null ? new ACR(JSONObjectUtils.getString(o, "acr")) : null;

		List<AMR> amrList = null;
		if (o.get("amr") != null) {
			amrList = new ArrayList<>();
			for (String value: JSONObjectUtils.getStringList(o, "amr")) {
				amrList.add(new AMR(value));
			}
		}

		Subject impersonated = o.get("impersonated_sub") != null ? new Subject(JSONObjectUtils.getString(o, "impersonated_sub")) : null;

		boolean allowRefresh = o.get("allow_refresh") != null && JSONObjectUtils.getBoolean(o, "allow_refresh");

		return new IDTokenSpec(true, lifetime, authTime, acr, amrList, impersonated, allowRefresh);
	}
}
