// Stand-in for the maker's subject session store class of this name (only the members this project calls).
package com.nimbusds.sessionstore;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.openid.connect.sdk.claims.ACR;
import com.nimbusds.openid.connect.sdk.claims.AMR;


/**
 * Subject authentication: subject, authentication time, ACR and AMR
 * list. JSON members: "sub", "auth_time" (seconds since the epoch),
 * "acr", "amr".
 */
public final class SubjectAuthentication {

	private final Subject subject;
	private final Instant time;
	private final ACR acr;
	private final List<AMR> amrList;


	/**
	 * @param subject The subject. Must not be {@code null}.
	 * @param time    The authentication time, {@code null} for now.
	 * @param acr     The ACR, {@code null} if none.
	 * @param amrList The AMR list, {@code null} if none.
	 */
	public SubjectAuthentication(final Subject subject, final Instant time, final ACR acr, final List<AMR> amrList) {
		this.subject = Objects.requireNonNull(subject);
		this.time = time != null ? Instant.ofEpochSecond(time.getEpochSecond()) : Instant.ofEpochSecond(Instant.now().getEpochSecond());
		this.acr = acr;
		this.amrList = amrList != null ? Collections.unmodifiableList(new ArrayList<>(amrList)) : null;
	}

	public Subject getSubject() { return subject; }

	public Instant getTime() { return time; }

	public ACR getACR() { return acr; }

	public List<AMR> getAMRList() { return amrList; }


	/**
	 * Returns {@code true} if the authentication is older than the
	 * specified maximum age in seconds, a negative age (none) never
	 * expires.
	 */
	public boolean hasExpired(final int maxAgeSeconds) {
		return maxAgeSeconds >= 0 && time.plusSeconds(maxAgeSeconds).isBefore(Instant.now());
	}


	public JSONObject toJSONObject() {
		JSONObject o = new JSONObject();
		o.put("sub", subject.getValue());
		o.put("auth_time", time.getEpochSecond());
		if (acr != null) {
			o.put("acr", acr.getValue());
		}
		if (amrList != null) {
			JSONArray a = new JSONArray();
			amrList.forEach(amr -> a.add(amr.getValue()));
			o.put("amr", a);
		}
		return o;
	}


	public static SubjectAuthentication parse(final JSONObject o)
		throws ParseException {
		Object sub = o.get("sub");
		if (!(sub instanceof String) || ((String) sub).isEmpty()) {
			throw new ParseException("Missing or invalid sub");
		}
		Instant time = null;
		Object t = o.get("auth_time");
		if (t instanceof Number) {
			time = Instant.ofEpochSecond(((Number) t).longValue());
		} else if (t != null) {
			throw new ParseException("Invalid auth_time");
		}
		Object acr = o.get("acr");
		if (acr != null && !(acr instanceof String)) {
			throw new ParseException("Invalid acr");
		}
		List<AMR> amrList = null;
		Object amr = o.get("amr");
		if (amr instanceof List) {
			amrList = new ArrayList<>();
			for (Object v : (List<?>) amr) {
				if (!(v instanceof String)) {
					throw new ParseException("Invalid amr");
				}
				amrList.add(new AMR((String) v));
			}
		} else if (amr != null) {
			throw new ParseException("Invalid amr");
		}
		return new SubjectAuthentication(new Subject((String) sub), time, acr != null ? new ACR((String) acr) : null, amrList);
	}
}
