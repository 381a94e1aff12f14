package com.nimbusds.openid.connect.provider.sso;

import com.nimbusds.sessionstore.SubjectSessionStore;

import java.util.Objects;

/**
 * Base class of the native client group SSO (OpenID Connect Native SSO for
 * Mobile Apps) handlers. The native client group sessions are kept in the
 * subject session store, in the
 * {@code NCG} session context.
 */
public abstract class AbstractNativeClientGroupSSOHandler {
	
	
	/**
	 * The subject session store.
	 */
	protected final SubjectSessionStore sessionStore;
	
	
	/**
	 * Creates a new native client group SSO handler.
	 *
	 * @param sessionStore The subject session store. Must not be
	 *                     {@code null}.
	 */
	protected AbstractNativeClientGroupSSOHandler(final SubjectSessionStore sessionStore) {
		this.sessionStore = Objects.requireNonNull(sessionStore);
	}
}
