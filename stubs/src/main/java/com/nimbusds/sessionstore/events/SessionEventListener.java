// Stand-in for the maker's subject session store class of this name (only the members this project calls).
package com.nimbusds.sessionstore.events;


/**
 * Marker supertype of the subject session event listeners, the element
 * type of the store's listener list.
 */
public interface SessionEventListener extends java.util.EventListener {
}
