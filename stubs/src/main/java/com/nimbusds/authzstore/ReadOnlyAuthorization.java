// Stand-in for the maker's authorisation store class of this name (only the members this project calls).
package com.nimbusds.authzstore;

import com.nimbusds.jose.util.Base64URL;


/**
 * Read-only view of an authorisation stored with an authorisation code.
 */
public interface ReadOnlyAuthorization extends ReadOnlyBaseAuthorization {

	/** The serialised ID token issued with the code, {@code null} if none. */
	String getIDTokenString();

	/** The spec of the ID token to issue at the token endpoint, {@code null} if none. */
	IDTokenClaimsSpec getIDTokenClaimsSpec();

	/** The key of the subject session ID, {@code null} if none. */
	Base64URL getSubjectSIDKey();
}
