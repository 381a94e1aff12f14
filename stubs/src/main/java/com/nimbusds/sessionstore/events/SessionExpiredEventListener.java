// Stand-in for the maker's subject session store class of this name (only the members this project calls).
package com.nimbusds.sessionstore.events;


/**
 * Listener for session expired events.
 */
public interface SessionExpiredEventListener extends SessionEventListener {

	void notify(SessionExpiredEvent event);
}
