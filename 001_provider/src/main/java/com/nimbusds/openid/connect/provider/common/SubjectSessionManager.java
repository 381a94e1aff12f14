package com.nimbusds.openid.connect.provider.common;

import com.nimbusds.common.id.SID;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.sessionstore.SessionQuotaException;
import com.nimbusds.sessionstore.SubjectAuthentication;
import com.nimbusds.sessionstore.SubjectSession;
import com.nimbusds.sessionstore.SubjectSessionStore;
import com.nimbusds.tenants.manager.TenantContext;

import java.util.Map;

import net.jcip.annotations.ThreadSafe;
import net.minidev.json.JSONObject;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Manager for subject sessions.
 *
 * <p>Thread-safe.
 */
@ThreadSafe
public class SubjectSessionManager {
	
	
	/**
	 * The subject session store.
	 */
	private final SubjectSessionStore sessionStore;
	
	
	/**
	 * Creates a new subject session store manager.
	 *
	 * @param sessionStore The subject session store. Must not be
	 *                     {@code null}.
	 */
	public SubjectSessionManager(final SubjectSessionStore sessionStore) {
	
		// The assert only runs with assertions enabled; otherwise a null store is accepted here
		// and fails on first use.
		assert sessionStore != null;
		this.sessionStore = sessionStore;
	}
	
	
	/**
	 * Gets the subject session store.
	 *
	 * @return The subject session store.
	 */
	public SubjectSessionStore getSubjectSessionStore() {
	
		return sessionStore;
	}
	
	
	/**
	 * Starts a new subject session.
	 *
	 * @param subjectSession The subject session context. Must not be
	 *                       {@code null}.
	 * @param tenantCtx      The tenant context. Must not be {@code null}.
	 *
	 * @return The unique subject session identifier, authentication
	 *         context, and arbitrary data.
	 *
	 * @throws SessionQuotaException If the maximum allowed number of
	 *                               sessions has been reached.
	 */
	public Map.Entry<SID, SubjectSession> startNewSubjectSession(final SubjectSession subjectSession,
								     final TenantContext tenantCtx)
		throws SessionQuotaException {
		
		// Delegates with no relying party, so the new session starts with an empty relying-party
		// set.
		return startNewSubjectSession(subjectSession, null, tenantCtx);
	}
	
	
	/**
	 * Starts a new subject session.
	 *
	 * @param subjectSession The subject session context. Must not be
	 *                       {@code null}.
	 * @param loggedInRP     Optional identifier of a relying party that
	 *                       the end-user has logged in yet, to record a
	 *                       new login event before the session is started,
	 *                       {@code null} for none.
	 * @param tenantCtx      The tenant context. Must not be {@code null}.
	 *
	 * @return The unique subject session identifier, authentication
	 *         context, and arbitrary data.
	 *
	 * @throws SessionQuotaException If the maximum allowed number of
	 *                               sessions has been reached.
	 */
	public Map.Entry<SID, SubjectSession> startNewSubjectSession(final SubjectSession subjectSession,
								     @Nullable final ClientID loggedInRP,
								     final TenantContext tenantCtx)
		throws SessionQuotaException {
		
		// Ensure set of RP ID is cleared (instance may be from a logged-in session)
		subjectSession.getRelyingParties().clear();
		
		// The passed instance is changed in place. After the clear above, the session starts with
		// either no relying party or exactly this one.
		if (loggedInRP != null) {
			// Add RP to the set of logged-in ones
			subjectSession.getRelyingParties().add(loggedInRP);
		}
		
		// The SID in the returned entry comes from the store. A SessionQuotaException from the
		// store propagates unchanged, and nothing is rolled back on the changed instance.
		return sessionStore.add(subjectSession, tenantCtx);
	}
	
	
	/**
	 * Retrieves the entry of a subject session.
	 *
	 * @param subjectSID The subject session identifier. May be
	 *                   {@code null}.
	 * @param tenantCtx  The tenant context. Must not be {@code null}.
	 *
	 * @return The subject session identifier, authentication context, and
	 *         arbitrary data; {@code null} if the session doesn't exist.
	 */
	public Map.Entry<SID, SubjectSession> retrieveSubjectSessionEntry(final @Nullable SID subjectSID,
									  final TenantContext tenantCtx) {
		
		// Passes false, so a plain retrieval also updates the session's last-used timestamp.
		return retrieveSubjectSessionEntry(subjectSID, false, tenantCtx);
	}
	
	
	/**
	 * Retrieves the entry of a subject session.
	 *
	 * @param subjectSID           The subject session identifier. May be
	 *                             {@code null}.
	 * @param skipLastUsedUpdate   {@code true} to skip updating the
	 *                             last-used timestamp for the retrieved
	 *                             session.
	 * @param tenantCtx            The tenant context. Must not be
	 *                             {@code null}.
	 *
	 * @return The subject session identifier, authentication context, and
	 *         arbitrary data; {@code null} if the session doesn't exist.
	 */
	public Map.Entry<SID, SubjectSession> retrieveSubjectSessionEntry(final @Nullable SID subjectSID,
									  final boolean skipLastUsedUpdate,
									  final TenantContext tenantCtx) {
		
		// A null SID returns null without a store lookup, so callers can pass an absent identifier
		// straight through.
		if (subjectSID == null) {
			return null;
		}
		
		SubjectSession subjectSession = sessionStore.get(subjectSID, skipLastUsedUpdate, tenantCtx);
		
		// A session missing from the store also gives null, so callers can't tell it apart from a
		// null SID.
		if (subjectSession == null) {
			return null;
		}
		
		// The returned entry is immutable: calling setValue on it throws
		// UnsupportedOperationException.
		return new ImmutablePair<>(subjectSID, subjectSession);
	}
	
	
	/**
	 * Updates the subject authentication, claims and arbitrary data of an
	 * existing subject session.
	 *
	 * @param subjectSID   The subject session identifier. Must not be
	 *                     {@code null}.
	 * @param subjectAuth  The subject authentication.
	 * @param claims       Optional claims, {@code null} for none.
	 * @param data         Optional arbitrary data, {@code null} for none.
	 * @param tenantCtx    The tenant context. Must not be {@code null}.
	 *
	 * @return The subject session identifier, authentication context, and
	 *         arbitrary data; {@code null} if the session doesn't exist.
	 */
	public Map.Entry<SID, SubjectSession> updateSubjectSession(final SID subjectSID,
								   final SubjectAuthentication subjectAuth,
								   final @Nullable JSONObject claims,
								   final @Nullable JSONObject data,
								   final TenantContext tenantCtx) {

		SubjectSession updatedSession = sessionStore.update(subjectSID, subjectAuth, claims, data, null, tenantCtx);
		
		// A null from the store means there is no session for this SID. It is passed on as null
		// rather than thrown.
		if (updatedSession == null) {
			return null;
		}
		
		return new ImmutablePair<>(subjectSID, updatedSession);
	}
	
	
	/**
	 * Records a new end-user login for the specified session identifier.
	 *
	 * @param subjectSID The subject session identifier. Must not be
	 *                   {@code null}.
	 * @param loggedInRP The logged-in relying party (RP) identifier. Must
	 *                   not be {@code null}.
	 * @param tenantCtx  The tenant context. Must not be {@code null}.
	 */
	public void recordLogin(final SID subjectSID, final ClientID loggedInRP, final TenantContext tenantCtx) {
		
		// This method returns nothing, so a missing session is not signalled to the caller here.
		sessionStore.addRelyingParty(subjectSID, loggedInRP, tenantCtx);
	}
	
	
	/**
	 * Records a new end-user login for the specified session identifier.
	 *
	 * @param sidKey     The subject session identifier key. Must not be
	 *                   {@code null}.
	 * @param loggedInRP The logged-in relying party (RP) identifier. Must
	 *                   not be {@code null}.
	 * @param tenantCtx  The tenant context. Must not be {@code null}.
	 */
	public void recordLogin(final Base64URL sidKey, final ClientID loggedInRP, final TenantContext tenantCtx) {
		
		// The SID is derived from the key by the store's HMAC for this tenant context, then
		// recorded as for a direct SID.
		SID subjectSID = sessionStore.applyHMAC(sidKey, tenantCtx);
		recordLogin(subjectSID, loggedInRP, tenantCtx);
	}
}
