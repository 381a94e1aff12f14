// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk.auth.verifier;

/** Audience check of JWT client authentication. */
public enum JWTAudienceCheck {

	/** The aud must be a single value, the authorisation server issuer. */
	STRICT,

	/** The aud may be any of the accepted audiences (issuer, token endpoint and aliases). */
	LEGACY
}
