package com.nimbusds.openid.connect.provider.authz;

import com.nimbusds.common.id.SID;
import com.nimbusds.sessionstore.SessionQuotaException;
import com.nimbusds.sessionstore.SubjectAuthentication;
import com.nimbusds.sessionstore.SubjectSession;
import com.nimbusds.sessionstore.SubjectSessionStore;

import java.util.Map;

import net.jcip.annotations.ThreadSafe;

import org.apache.commons.lang3.tuple.ImmutablePair;

/**
 * Thread-safe manager of subject authentication sessions.
 *
 * <p>Supports the creation, retrieval and update of subject authentication 
 * sessions.
 */
@ThreadSafe
public class SubjectSessionManager {


	/**
	 * The underlying authentication session store, thread-safe.
	 */
	private final SubjectSessionStore sessionStore;
	
	
	/** 
	 * Creates new new thread-safe subject authentication session
	 * manager backed by a specified thread-safe session store.
	 *
	 * @param sessionStore The underlying subject session store, must be
	 *                     thread-safe and not {@code null}.
	 */
	public SubjectSessionManager(final SubjectSessionStore sessionStore) {
	
		// Rejecting null here means every later method can call the store without a null check.
		if (sessionStore == null)
			throw new IllegalArgumentException("The subject session store must not be null");

		this.sessionStore = sessionStore;
	}
	
	
	/**
	 * Returns the underlying subject session store.
	 *
	 * @return The underlying subject session store.
	 */
	public SubjectSessionStore getSubjectSessionStore() {
	
		return sessionStore;
	}
	
	
	/**
	 * Starts a new user authentication session.
	 *
	 * @param subjectSession The subject session. Must have a new subject
	 *                       authentication defined and not {@code null}.
	 *
	 * @return A mapping between the newly generated subject session ID
	 *         and the subject session object.
	 *
	 * @throws SessionQuotaException If there exists a session quota 
	 *                               limitation and it was reached.
	 */
	public Map.Entry<SID, SubjectSession> startNewSubjectSession(final SubjectSession subjectSession)
		throws SessionQuotaException {
		
		// The store generates the session ID. Quota checks also belong to the store, not to this
		// class.
		return sessionStore.add(subjectSession);
	}
	
	
	/**
	 * Retrieves a previous subject authentication session.
	 *
	 * @param subjectSID The subject session ID.
	 *
	 * @return A mapping between the subject session ID and the subject 
	 *         session object, {@code null} if not found.
	 */
	public Map.Entry<SID, SubjectSession> retrieveSubjectSessionEntry(final SID subjectSID) {
	
		// A missing ID is treated like an unknown one, so callers can pass an absent cookie value
		// straight through.
		if (subjectSID == null)
			return null;
	
		SubjectSession subjectSession = sessionStore.get(subjectSID);
		
		if (subjectSession == null)
			return null;
		
		// The pair is immutable, so callers cannot replace the session held in the entry through
		// setValue.
		return new ImmutablePair<>(subjectSID, subjectSession);
	}
	
	
	/**
	 * Updates a user authentication session.
	 *
	 * @param subjectSID   The subject session ID.
	 * @param subjectAuth  The new subject authentication to associate
	 *                     with the subject session ID.
	 *
	 * @return A mapping between the subject session ID and the updated
	 *         subject session object, {@code null} if not found.
	 */
	public Map.Entry<SID, SubjectSession> updateSubjectSession(final SID subjectSID, 
		                                                       final SubjectAuthentication subjectAuth) {
	
		// A false result means no session exists under this ID, or the ID was null, so there is
		// nothing to return.
		boolean updated = sessionStore.updateSubjectAuthentication(subjectSID, subjectAuth);
		
		if (! updated) {
		
			return null;
		}
		
		// The session is read back after the update, so the returned value reflects the store's
		// state at that moment. It is not a separate copy of the update.
		SubjectSession updatedSubjectSession = sessionStore.get(subjectSID);
		
		return new ImmutablePair<>(subjectSID, updatedSubjectSession);
	}
}
