// Stand-in for the maker's subject session store class of this name (only the members this project calls).
package com.nimbusds.sessionstore.events;


/**
 * Listener for session ended events.
 */
public interface SessionEndedEventListener extends SessionEventListener {

	void notify(SessionEndedEvent event);
}
