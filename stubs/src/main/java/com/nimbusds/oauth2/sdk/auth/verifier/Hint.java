// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk.auth.verifier;

/** Hints for client authentication verification. */
public enum Hint {

	/** The client's public keys come from a remote JWK set URI: on no match the keys are reloaded once. */
	CLIENT_HAS_REMOTE_JWK_SET
}
