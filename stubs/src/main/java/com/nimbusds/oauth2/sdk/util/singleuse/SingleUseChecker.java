// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk.util.singleuse;

/** Checks that an object (e.g. a DPoP proof) is used only once. */
public interface SingleUseChecker<T> {

	/** Marks the object as used; throws if it was used before. */
	void markAsUsed(T object) throws AlreadyUsedException;
}
