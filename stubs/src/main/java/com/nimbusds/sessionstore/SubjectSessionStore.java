// Stand-in for the maker's subject session store class of this name (only the members this project calls).
package com.nimbusds.sessionstore;

import java.util.List;
import java.util.Map;

import net.minidev.json.JSONObject;

import com.nimbusds.common.id.SID;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.sessionstore.events.SessionEventListener;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.TenantContext;


/**
 * Subject (end-user) session store. Sessions are keyed by a session ID
 * (SID) of the form {@code <key>.<hmac>}; lookups by the bare key are
 * also supported. A SID with an invalid HMAC is not found. Expired
 * sessions are not returned. The {@code skipLastUsedUpdate} flag of the
 * getters leaves the idle timer untouched; a session context argument
 * restricts the lookup to sessions of that context.
 */
public interface SubjectSessionStore {

	/** Adds a session, the store generates its SID. */
	Map.Entry<SID, SubjectSession> add(SubjectSession session, TenantContext tenantCtx)
		throws SessionQuotaException;

	SubjectSession get(SID sid, TenantContext tenantCtx);

	SubjectSession get(SID sid, boolean skipLastUsedUpdate, TenantContext tenantCtx);

	SubjectSession get(SID sid, SessionContext context, boolean skipLastUsedUpdate, TenantContext tenantCtx);

	SubjectSession get(Base64URL sidKey, TenantContext tenantCtx);

	SubjectSession get(Base64URL sidKey, boolean skipLastUsedUpdate, TenantContext tenantCtx);

	SubjectSession get(Base64URL sidKey, SessionContext context, boolean skipLastUsedUpdate, TenantContext tenantCtx);

	Map.Entry<SID, SubjectSession> getEntry(SID sid, TenantContext tenantCtx);

	Map.Entry<SID, SubjectSession> getEntry(SID sid, boolean skipLastUsedUpdate, TenantContext tenantCtx);

	Map.Entry<SID, SubjectSession> getEntry(SID sid, SessionContext context, boolean skipLastUsedUpdate, TenantContext tenantCtx);

	/** Ends (removes) a session, returns it, {@code null} if not found. */
	SubjectSession end(SID sid, TenantContext tenantCtx);

	SubjectSession end(SID sid, SessionContext context, TenantContext tenantCtx);

	/**
	 * Updates the authentication, claims, data and optionally the user
	 * agent fingerprint ({@code null} to keep it) of a session.
	 */
	SubjectSession update(SID sid, SubjectAuthentication subjectAuth, JSONObject claims, JSONObject data, Base64URL uaFingerprint, TenantContext tenantCtx);

	SubjectSession updateSubjectAuthentication(SID sid, SubjectAuthentication subjectAuth, TenantContext tenantCtx);

	SubjectSession addRelyingParty(SID sid, ClientID clientID, TenantContext tenantCtx);

	SubjectSession addRelyingParty(Base64URL sidKey, ClientID clientID, TenantContext tenantCtx);

	SubjectSession removeRelyingParty(SID sid, ClientID clientID, TenantContext tenantCtx);

	/** Rebuilds the full SID from its key. */
	SID applyHMAC(Base64URL sidKey, TenantContext tenantCtx);

	/** Returns {@code true} if the subject has at least one session. */
	boolean hasSession(Subject subject, TenantContext tenantCtx);

	/** Returns the subject's sessions. */
	Map<SID, SubjectSession> getSessions(Subject subject, TenantContext tenantCtx);

	/** The mutable list of session ended and expired event listeners. */
	List<SessionEventListener> getEventListeners();

	/** Removes all sessions of the tenant, without events. */
	void clear(TID tenantID);
}
