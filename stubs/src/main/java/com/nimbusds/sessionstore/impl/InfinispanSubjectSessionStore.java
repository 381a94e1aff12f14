// Stand-in for the maker's subject session store (only the members this project calls).
package com.nimbusds.sessionstore.impl;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.UnaryOperator;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.infinispan.Cache;

import com.nimbusds.common.id.SID;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.sessionstore.SessionContext;
import com.nimbusds.sessionstore.SessionQuotaException;
import com.nimbusds.sessionstore.SubjectAuthentication;
import com.nimbusds.sessionstore.SubjectSession;
import com.nimbusds.sessionstore.SubjectSessionStore;
import com.nimbusds.sessionstore.TenantConfiguration;
import com.nimbusds.sessionstore.events.SessionEndedEvent;
import com.nimbusds.sessionstore.events.SessionEndedEventListener;
import com.nimbusds.sessionstore.events.SessionEventListener;
import com.nimbusds.sessionstore.events.SessionExpiredEvent;
import com.nimbusds.sessionstore.events.SessionExpiredEventListener;
import com.nimbusds.sessionstore.events.SessionRemovedEvent;
import com.nimbusds.sessionstore.impl.id.SIDGenerator;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.TenantContext;


/**
 * Subject session store on an Infinispan cache. The entries are JSON
 * strings (the session JSON plus "iss", "tid" and "last_used") keyed by
 * {@code [<tid>/]<sid-key>}.
 */
public class InfinispanSubjectSessionStore implements SubjectSessionStore {

	/**
	 * Keeps each subject session as a JSON string in an Infinispan cache, keyed by its SID key
	 * with a "tid/" prefix when the tenant has an ID, and adds last_used, issuer and tenant ID to
	 * the session JSON. Lookups, updates and ends check a full SID's HMAC through SIDGenerator,
	 * then pass through live. live parses the entry, removes an expired one and sends a
	 * SessionExpiredEvent, and filters by session context. Writes replace or remove an entry only
	 * if it still holds the JSON string that was read. After a concurrent change, end returns
	 * null, while modify reads the entry again and retries until the write succeeds or the session
	 * is gone. fire notifies each distinct listener in the copy-on-write list, logging any
	 * listener exception instead of passing it on. expireSessions is the full-cache scan that
	 * Launcher schedules at a fixed interval.
	 */
	private static final Logger LOG = LogManager.getLogger("MAIN");

	private final Cache<String, String> cache;

	private final List<SessionEventListener> listeners = new CopyOnWriteArrayList<>();


	/** A stored session with its store metadata. */
	private record Stored(SubjectSession session, Instant lastUsed, Issuer issuer, TID tid) {

		String toJSON() {
			JSONObject o = session.toJSONObject();
			o.put("last_used", lastUsed.getEpochSecond());
			if (issuer != null) {
				o.put("iss", issuer.getValue());
			}
			if (tid != null) {
				o.put("tid", tid.getValue());
			}
			return o.toJSONString();
		}

		static Stored parse(final String json) {
			try {
				JSONObject o = (JSONObject) JSONValue.parseWithException(json);
				return new Stored(SubjectSession.parse(o),
					Instant.ofEpochSecond(((Number) o.get("last_used")).longValue()),
					o.get("iss") != null ? new Issuer((String) o.get("iss")) : null,
					o.get("tid") != null ? new TID((String) o.get("tid")) : null);
			} catch (net.minidev.json.parser.ParseException | ParseException | RuntimeException e) {
				throw new IllegalStateException("Corrupted session entry: " + e.getMessage(), e);
			}
		}

		boolean expired(final Instant now) {
			return session.hasExpired(now, lastUsed);
		}
	}


	public InfinispanSubjectSessionStore(final Cache<String, String> cache) {
		this.cache = Objects.requireNonNull(cache);
	}


	private static String cacheKey(final Base64URL sidKey, final TID tid) {
		return tid != null ? tid.getValue() + "/" + sidKey : sidKey.toString();
	}


	private static Base64URL sidKeyOf(final String cacheKey) {
		return new Base64URL(cacheKey.substring(cacheKey.indexOf('/') + 1));
	}


	@Override
	public Map.Entry<SID, SubjectSession> add(final SubjectSession session, final TenantContext tenantCtx)
		throws SessionQuotaException {

		TenantConfiguration config = TenantConfiguration.from(tenantCtx);
		SubjectSession toStore = new SubjectSession.Builder(session)
			.creationTime(Instant.ofEpochSecond(Instant.now().getEpochSecond()))
			.maxLifetime(session.getMaxLifetime() > 0 ? session.getMaxLifetime() : config.maxLifetime)
			.authLifetime(session.getAuthLifetime() > 0 ? session.getAuthLifetime() : config.authLifetime)
			.maxIdleTime(session.getMaxIdleTime() > 0 ? session.getMaxIdleTime() : config.maxIdleTime)
			.build();

		if (config.quotaPerSubject > 0 && getSessions(session.getSubject(), tenantCtx).size() >= config.quotaPerSubject) {
			throw new SessionQuotaException("The subject has reached the maximum of " + config.quotaPerSubject + " sessions");
		}

		Base64URL sidKey = SIDGenerator.generateSIDKey();
		cache.put(cacheKey(sidKey, tenantCtx.getTenantID()),
			new Stored(toStore, toStore.getCreationTime(), tenantCtx.getIssuer(), tenantCtx.getTenantID()).toJSON());
		return Map.entry(applyHMAC(sidKey, tenantCtx), toStore);
	}


	private Map.Entry<SID, SubjectSession> lookup(final Base64URL sidKey,
						     final SessionContext context,
						     final boolean skipLastUsedUpdate,
						     final TenantContext tenantCtx) {
		String key = cacheKey(sidKey, tenantCtx.getTenantID());
		String json = cache.get(key);
		Instant now = Instant.now();
		Stored stored = live(key, json, now, context);
		if (stored == null) {
			return null;
		}
		if (!skipLastUsedUpdate) {
			cache.replace(key, json, new Stored(stored.session(), now, stored.issuer(), stored.tid()).toJSON());
		}
		return Map.entry(applyHMAC(sidKey, tenantCtx), stored.session());
	}


	/**
	 * Parses the entry stored under the key. Returns {@code null} if
	 * there is none, if its session expired (the entry is then removed
	 * and the listeners notified) or if a context is given and the
	 * session's differs.
	 */
	private Stored live(final String key, final String json, final Instant now, final SessionContext context) {
		if (json == null) {
			return null;
		}
		Stored stored = Stored.parse(json);
		if (stored.expired(now)) {
			expire(key, json, stored);
			return null;
		}
		if (context != null && !context.equals(stored.session().getContext())) {
			return null;
		}
		return stored;
	}


	private static Base64URL checkedKey(final SID sid, final TenantContext tenantCtx) {
		return SIDGenerator.isValid(sid, tenantCtx) ? SIDGenerator.extractSIDKey(sid) : null;
	}


	private Map.Entry<SID, SubjectSession> lookup(final SID sid, final SessionContext context, final boolean skip, final TenantContext tenantCtx) {
		Base64URL key = checkedKey(sid, tenantCtx);
		return key != null ? lookup(key, context, skip, tenantCtx) : null;
	}


	private static SubjectSession value(final Map.Entry<SID, SubjectSession> en) {
		return en != null ? en.getValue() : null;
	}


	@Override
	public SubjectSession get(final SID sid, final TenantContext tenantCtx) {
		return value(lookup(sid, null, false, tenantCtx));
	}

	@Override
	public SubjectSession get(final SID sid, final boolean skipLastUsedUpdate, final TenantContext tenantCtx) {
		return value(lookup(sid, null, skipLastUsedUpdate, tenantCtx));
	}

	@Override
	public SubjectSession get(final SID sid, final SessionContext context, final boolean skipLastUsedUpdate, final TenantContext tenantCtx) {
		return value(lookup(sid, context, skipLastUsedUpdate, tenantCtx));
	}

	@Override
	public SubjectSession get(final Base64URL sidKey, final TenantContext tenantCtx) {
		return value(lookup(sidKey, null, false, tenantCtx));
	}

	@Override
	public SubjectSession get(final Base64URL sidKey, final boolean skipLastUsedUpdate, final TenantContext tenantCtx) {
		return value(lookup(sidKey, null, skipLastUsedUpdate, tenantCtx));
	}

	@Override
	public SubjectSession get(final Base64URL sidKey, final SessionContext context, final boolean skipLastUsedUpdate, final TenantContext tenantCtx) {
		return value(lookup(sidKey, context, skipLastUsedUpdate, tenantCtx));
	}

	@Override
	public Map.Entry<SID, SubjectSession> getEntry(final SID sid, final TenantContext tenantCtx) {
		return lookup(sid, null, false, tenantCtx);
	}

	@Override
	public Map.Entry<SID, SubjectSession> getEntry(final SID sid, final boolean skipLastUsedUpdate, final TenantContext tenantCtx) {
		return lookup(sid, null, skipLastUsedUpdate, tenantCtx);
	}

	@Override
	public Map.Entry<SID, SubjectSession> getEntry(final SID sid, final SessionContext context, final boolean skipLastUsedUpdate, final TenantContext tenantCtx) {
		return lookup(sid, context, skipLastUsedUpdate, tenantCtx);
	}


	@Override
	public SubjectSession end(final SID sid, final TenantContext tenantCtx) {
		return end(sid, null, tenantCtx);
	}


	@Override
	public SubjectSession end(final SID sid, final SessionContext context, final TenantContext tenantCtx) {
		Base64URL sidKey = checkedKey(sid, tenantCtx);
		if (sidKey == null) {
			return null;
		}
		String key = cacheKey(sidKey, tenantCtx.getTenantID());
		String json = cache.get(key);
		Stored stored = live(key, json, Instant.now(), context);
		if (stored == null) {
			return null;
		}
		if (!cache.remove(key, json)) {
			return null;
		}
		fire(new SessionEndedEvent(this, sidKey, stored.session(), stored.issuer(), stored.tid()));
		return stored.session();
	}


	/**
	 * Applies an update to a live session, retrying on concurrent
	 * modification. Returns the updated session, {@code null} if none.
	 */
	private SubjectSession modify(final Base64URL sidKey, final TenantContext tenantCtx, final UnaryOperator<SubjectSession> update) {
		if (sidKey == null) {
			return null;
		}
		String key = cacheKey(sidKey, tenantCtx.getTenantID());
		while (true) {
			String json = cache.get(key);
			Instant now = Instant.now();
			Stored stored = live(key, json, now, null);
			if (stored == null) {
				return null;
			}
			SubjectSession updated = update.apply(stored.session());
			if (cache.replace(key, json, new Stored(updated, now, stored.issuer(), stored.tid()).toJSON())) {
				return updated;
			}
		}
	}


	@Override
	public SubjectSession update(final SID sid,
				     final SubjectAuthentication subjectAuth,
				     final JSONObject claims,
				     final JSONObject data,
				     final Base64URL uaFingerprint,
				     final TenantContext tenantCtx) {
		return modify(checkedKey(sid, tenantCtx), tenantCtx, s ->
			update(s, subjectAuth, claims, data, uaFingerprint));
	}


	@Override
	public SubjectSession updateSubjectAuthentication(final SID sid, final SubjectAuthentication subjectAuth, final TenantContext tenantCtx) {
		return modify(checkedKey(sid, tenantCtx), tenantCtx, s ->
			update(s, subjectAuth, s.getClaims(), s.getData(), s.getUAFingerprint()));
	}


	/**
	 * The session with the subject authentication, claims and data
	 * replaced, and the UA fingerprint if one is given.
	 */
	private static SubjectSession update(final SubjectSession s,
					     final SubjectAuthentication subjectAuth,
					     final JSONObject claims,
					     final JSONObject data,
					     final Base64URL uaFingerprint) {
		return new SubjectSession.Builder(subjectAuth)
			.context(s.getContext())
			.creationTime(s.getCreationTime())
			.maxLifetime(s.getMaxLifetime())
			.authLifetime(s.getAuthLifetime())
			.maxIdleTime(s.getMaxIdleTime())
			.relyingParties(s.getRelyingParties())
			.claims(claims)
			.data(data)
			.uaFingerprint(uaFingerprint != null ? uaFingerprint : s.getUAFingerprint())
			.build();
	}


	@Override
	public SubjectSession addRelyingParty(final SID sid, final ClientID clientID, final TenantContext tenantCtx) {
		return addRelyingParty(checkedKey(sid, tenantCtx), clientID, tenantCtx);
	}


	@Override
	public SubjectSession addRelyingParty(final Base64URL sidKey, final ClientID clientID, final TenantContext tenantCtx) {
		return modify(sidKey, tenantCtx, s -> {
			s.getRelyingParties().add(clientID);
			return s;
		});
	}


	@Override
	public SubjectSession removeRelyingParty(final SID sid, final ClientID clientID, final TenantContext tenantCtx) {
		return modify(checkedKey(sid, tenantCtx), tenantCtx, s -> {
			s.getRelyingParties().remove(clientID);
			return s;
		});
	}


	@Override
	public SID applyHMAC(final Base64URL sidKey, final TenantContext tenantCtx) {
		return SIDGenerator.applyHMAC(sidKey, tenantCtx);
	}


	@Override
	public boolean hasSession(final Subject subject, final TenantContext tenantCtx) {
		return !getSessions(subject, tenantCtx).isEmpty();
	}


	@Override
	public Map<SID, SubjectSession> getSessions(final Subject subject, final TenantContext tenantCtx) {
		Map<SID, SubjectSession> found = new LinkedHashMap<>();
		Instant now = Instant.now();
		TID tid = tenantCtx.getTenantID();
		for (Map.Entry<String, String> en : cache.entrySet()) {
			Stored stored = Stored.parse(en.getValue());
			if (Objects.equals(tid, stored.tid()) && subject.equals(stored.session().getSubject()) && !stored.expired(now)) {
				found.put(applyHMAC(sidKeyOf(en.getKey()), tenantCtx), stored.session());
			}
		}
		return found;
	}


	@Override
	public List<SessionEventListener> getEventListeners() {
		return listeners;
	}


	@Override
	public void clear(final TID tenantID) {
		cache.keySet().removeIf(key -> tenantID == null ? key.indexOf('/') < 0 : key.startsWith(tenantID.getValue() + "/"));
	}


	/**
	 * Removes the expired sessions and notifies the listeners. Called
	 * periodically.
	 *
	 * @return The number of expired sessions.
	 */
	public int expireSessions() {
		int count = 0;
		Instant now = Instant.now();
		for (Map.Entry<String, String> en : cache.entrySet()) {
			Stored stored = Stored.parse(en.getValue());
			if (stored.expired(now) && expire(en.getKey(), en.getValue(), stored)) {
				count++;
			}
		}
		return count;
	}


	private boolean expire(final String key, final String json, final Stored stored) {
		if (!cache.remove(key, json)) {
			return false;
		}
		fire(new SessionExpiredEvent(this, sidKeyOf(key), stored.session(), stored.issuer(), stored.tid()));
		return true;
	}


	private void fire(final SessionRemovedEvent event) {
		// A listener registered for both event types is notified once
		for (SessionEventListener l : listeners.stream().distinct().toList()) {
			try {
				if (event instanceof SessionEndedEvent && l instanceof SessionEndedEventListener) {
					((SessionEndedEventListener) l).notify((SessionEndedEvent) event);
				} else if (event instanceof SessionExpiredEvent && l instanceof SessionExpiredEventListener) {
					((SessionExpiredEventListener) l).notify((SessionExpiredEvent) event);
				}
			} catch (RuntimeException e) {
				LOG.error("[SS0100] Subject session event listener error: {}", e.getMessage(), e);
			}
		}
	}
}
