// Stand-in for the maker's subject session store class of this name (only the members this project calls).
package com.nimbusds.sessionstore;

import java.time.Instant;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;


/**
 * Subject (end-user) session. The lifetimes are in minutes, zero or
 * less meaning not set (the store applies its configured default). A
 * session expires on its maximum lifetime or idle time; after its
 * authentication lifetime it remains but requires re-authentication.
 *
 * <p>JSON members: those of {@link SubjectAuthentication}, plus
 * "creation_time" (seconds since the epoch), "max_life", "auth_life",
 * "max_idle", "rps", "context", "claims", "data", "ua_fpt".
 */
public final class SubjectSession {

	private final SubjectAuthentication subjectAuth;
	private final SessionContext context;
	private final Instant creationTime;
	private final long maxLifetime;
	private final long authLifetime;
	private final long maxIdleTime;
	private final Set<ClientID> rps = new LinkedHashSet<>();
	private final JSONObject claims;
	private final JSONObject data;
	private final Base64URL uaFingerprint;


	/** Builder of subject sessions. */
	public static class Builder {

		private final SubjectAuthentication subjectAuth;
		private SessionContext context = SessionContext.WEB;
		private Instant creationTime;
		private long maxLifetime, authLifetime, maxIdleTime;
		private Set<ClientID> rps;
		private JSONObject claims, data;
		private Base64URL uaFingerprint;

		public Builder(final SubjectAuthentication subjectAuth) {
			this.subjectAuth = Objects.requireNonNull(subjectAuth);
		}

		public Builder(final SubjectSession session) {
			this(session.subjectAuth);
			context = session.context;
			creationTime = session.creationTime;
			maxLifetime = session.maxLifetime;
			authLifetime = session.authLifetime;
			maxIdleTime = session.maxIdleTime;
			rps = session.rps;
			claims = session.claims;
			data = session.data;
			uaFingerprint = session.uaFingerprint;
		}

		public Builder context(final SessionContext context) { this.context = context != null ? context : SessionContext.WEB; return this; }

		public Builder creationTime(final Instant creationTime) { this.creationTime = creationTime; return this; }

		/** Maximum session lifetime, in minutes. */
		public Builder maxLifetime(final long minutes) { maxLifetime = minutes; return this; }

		/** Authentication lifetime, in minutes. */
		public Builder authLifetime(final long minutes) { authLifetime = minutes; return this; }

		/** Maximum idle time, in minutes. */
		public Builder maxIdleTime(final long minutes) { maxIdleTime = minutes; return this; }

		public Builder relyingParties(final Set<ClientID> rps) { this.rps = rps; return this; }

		public Builder claims(final JSONObject claims) { this.claims = claims; return this; }

		public Builder data(final JSONObject data) { this.data = data; return this; }

		public Builder uaFingerprint(final Base64URL fpt) { uaFingerprint = fpt; return this; }

		public SubjectSession build() {
			return new SubjectSession(this);
		}
	}


	private SubjectSession(final Builder b) {
		subjectAuth = b.subjectAuth;
		context = b.context;
		creationTime = b.creationTime != null ? b.creationTime : Instant.ofEpochSecond(Instant.now().getEpochSecond());
		maxLifetime = b.maxLifetime;
		authLifetime = b.authLifetime;
		maxIdleTime = b.maxIdleTime;
		if (b.rps != null) {
			rps.addAll(b.rps);
		}
		claims = b.claims;
		data = b.data;
		uaFingerprint = b.uaFingerprint;
	}

	public Subject getSubject() { return subjectAuth.getSubject(); }

	public SubjectAuthentication getSubjectAuthentication() { return subjectAuth; }

	public SessionContext getContext() { return context; }

	public Instant getCreationTime() { return creationTime; }

	/** Maximum lifetime in minutes, zero or less if not set. */
	public long getMaxLifetime() { return maxLifetime; }

	/** Authentication lifetime in minutes, zero or less if not set. */
	public long getAuthLifetime() { return authLifetime; }

	/** Maximum idle time in minutes, zero or less if not set. */
	public long getMaxIdleTime() { return maxIdleTime; }

	/** The logged-in relying parties (mutable). */
	public Set<ClientID> getRelyingParties() { return rps; }

	public JSONObject getClaims() { return claims; }

	public JSONObject getData() { return data; }

	public Base64URL getUAFingerprint() { return uaFingerprint; }


	/**
	 * Returns {@code true} if the session has expired at the specified
	 * time (maximum lifetime or idle time exceeded), given the time it
	 * was last used.
	 */
	public boolean hasExpired(final Instant now, final Instant lastUsed) {
		return (maxLifetime > 0 && creationTime.plusSeconds(maxLifetime * 60).isBefore(now))
			|| (maxIdleTime > 0 && lastUsed != null && lastUsed.plusSeconds(maxIdleTime * 60).isBefore(now));
	}


	/**
	 * Returns {@code true} if the authentication lifetime has passed at
	 * the specified time: the session remains, but the subject must
	 * authenticate again.
	 */
	public boolean authLifetimeHasExpired(final Instant now) {
		return authLifetime > 0 && subjectAuth.getTime().plusSeconds(authLifetime * 60).isBefore(now);
	}


	public JSONObject toJSONObject() {
		JSONObject o = subjectAuth.toJSONObject();
		o.put("creation_time", creationTime.getEpochSecond());
		o.put("max_life", maxLifetime);
		o.put("auth_life", authLifetime);
		o.put("max_idle", maxIdleTime);
		JSONArray a = new JSONArray();
		rps.forEach(rp -> a.add(rp.getValue()));
		o.put("rps", a);
		o.put("context", context.toJSONValue());
		if (claims != null) {
			o.put("claims", claims);
		}
		if (data != null) {
			o.put("data", data);
		}
		if (uaFingerprint != null) {
			o.put("ua_fpt", uaFingerprint.toString());
		}
		return o;
	}


	public static SubjectSession parse(final JSONObject o)
		throws ParseException {
		Builder b = new Builder(SubjectAuthentication.parse(o))
			.context(SessionContext.parse(string(o, "context")))
			.maxLifetime(number(o, "max_life"))
			.authLifetime(number(o, "auth_life"))
			.maxIdleTime(number(o, "max_idle"))
			.claims(object(o, "claims"))
			.data(object(o, "data"));
		if (o.get("creation_time") != null) {
			b.creationTime(Instant.ofEpochSecond(number(o, "creation_time")));
		}
		String fpt = string(o, "ua_fpt");
		if (fpt != null) {
			b.uaFingerprint(new Base64URL(fpt));
		}
		Object rps = o.get("rps");
		if (rps instanceof List) {
			Set<ClientID> set = new LinkedHashSet<>();
			for (Object rp : (List<?>) rps) {
				if (!(rp instanceof String)) {
					throw new ParseException("Invalid rps");
				}
				set.add(new ClientID((String) rp));
			}
			b.relyingParties(set);
		} else if (rps != null) {
			throw new ParseException("Invalid rps");
		}
		return b.build();
	}


	private static String string(final JSONObject o, final String name)
		throws ParseException {
		Object v = o.get(name);
		if (v != null && !(v instanceof String)) {
			throw new ParseException("Invalid " + name);
		}
		return (String) v;
	}


	private static long number(final JSONObject o, final String name)
		throws ParseException {
		Object v = o.get(name);
		if (v != null && !(v instanceof Number)) {
			throw new ParseException("Invalid " + name);
		}
		return v != null ? ((Number) v).longValue() : 0L;
	}


	@SuppressWarnings("unchecked")
	private static JSONObject object(final JSONObject o, final String name)
		throws ParseException {
		Object v = o.get(name);
		if (v != null && !(v instanceof java.util.Map)) {
			throw new ParseException("Invalid " + name);
		}
		return v == null ? null : v instanceof JSONObject ? (JSONObject) v : new JSONObject((java.util.Map<String, ?>) v);
	}
}
