package com.nimbusds.openid.connect.provider.authz.session;

import com.nimbusds.common.id.SID;
import com.nimbusds.common.store.Store;

import java.time.Duration;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Authorisation session store (used to cache user session data temporarily
 * until the whole end-user authentication and consenting steps have
 * completed).
 */
public interface AuthorizationSessionStore extends Store {


	/**
	 * Initialises the authorization session store.
	 */
	void init();


	/**
	 * Caches an authentication (phase 1) session.
	 *
	 * @param subjectSID     The persistent subject session identifier. Must
	 *                       not be {@code null}.
	 * @param authSession    The authentication session to cache. Must not
	 *                       be {@code null}.
	 * @param liveSpan       The time to live for the session since its
	 *                       creation. Must not be negative or {@code null}.
	 */
	void putAuthenticationSession(final SID subjectSID, final AuthenticationSession authSession, final Duration liveSpan);


	/**
	 * Retrieves an authentication (phase 1) session.
	 *
	 * @param subjectSID The persistent subject session identifier. Must not
	 *                   be {@code null}.
	 *
	 * @return The authentication session, {@code null} if none found.
	 */
	@Nullable
	AuthenticationSession getAuthenticationSession(final SID subjectSID);


	/**
	 * Retrieves and removes an authentication (phase 1) session.
	 *
	 * @param subjectSID The persistent subject session identifier. Must not
	 *                   be {@code null}.
	 *
	 * @return The authentication session, {@code null} if none found.
	 */
	@Nullable
	AuthenticationSession removeAuthenticationSession(final SID subjectSID);


	/**
	 * Caches a consent (phase 2) session.
	 *
	 * @param subjectSID     The persistent subject session identifier. Must
	 *                       not be {@code null}.
	 * @param consentSession The consent session to cache. Must not be
	 *                       {@code null}.
	 * @param liveSpan       The time to live for the session since its
	 *                       creation. Must not be negative or {@code null}.
	 */
	void putConsentSession(final SID subjectSID, final ConsentSession consentSession, final Duration liveSpan);


	/**
	 * Retrieves a consent (phase 2) session.
	 *
	 * @param subjectSID The persistent subject session identifier. Must not
	 *                   be {@code null}.
	 *
	 * @return The consent session, {@code null} if none found.
	 */
	@Nullable
	ConsentSession getConsentSession(final SID subjectSID);


	/**
	 * Retrieves and removes a consent (phase 2) session.
	 *
	 * @param subjectSID The persistent subject session identifier. Must not
	 *                   be {@code null}.
	 *
	 * @return The consent session, {@code null} if none found.
	 */
	@Nullable
	ConsentSession removeConsentSession(final SID subjectSID);
}
