// Stand-in for the maker's subject session store class of this name (only the members this project calls).
package com.nimbusds.sessionstore.events;

import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.sessionstore.SubjectSession;
import com.nimbusds.tenants.manager.TID;


/**
 * A subject session expired (maximum lifetime or idle time exceeded).
 */
public class SessionExpiredEvent extends SessionRemovedEvent {

	private static final long serialVersionUID = 1L;

	public SessionExpiredEvent(final Object source, final Base64URL sidKey, final SubjectSession session, final Issuer issuer, final TID tenantID) {
		super(source, sidKey, session, issuer, tenantID);
	}
}
