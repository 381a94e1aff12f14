// Stand-in for the maker's subject session store class of this name (only the members this project calls).
package com.nimbusds.sessionstore.events;

import java.util.EventObject;

import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.sessionstore.SubjectSession;
import com.nimbusds.tenants.manager.TID;


/**
 * A subject session was removed from the store (ended or expired).
 */
public abstract class SessionRemovedEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final transient SubjectSession session;
	private final Base64URL sidKey;
	private final transient Issuer issuer;
	private final transient TID tenantID;


	protected SessionRemovedEvent(final Object source, final Base64URL sidKey, final SubjectSession session, final Issuer issuer, final TID tenantID) {
		super(source);
		this.sidKey = sidKey;
		this.session = session;
		this.issuer = issuer;
		this.tenantID = tenantID;
	}

	/** The removed session, {@code null} if not available. */
	public SubjectSession getSession() { return session; }

	/** The key of the session ID. */
	public Base64URL getSIDKey() { return sidKey; }

	/** The issuer the session was created with, {@code null} if not known. */
	public Issuer getIssuer() { return issuer; }

	/** The tenant ID, {@code null} for a single tenant. */
	public TID getTenantID() { return tenantID; }
}
