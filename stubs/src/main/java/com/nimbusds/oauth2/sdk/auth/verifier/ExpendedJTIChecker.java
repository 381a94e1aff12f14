// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk.auth.verifier;

import java.util.Date;

import com.nimbusds.oauth2.sdk.auth.ClientAuthenticationMethod;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.JWTID;

/** Replay check of client authentication JWTs by their identifier (jti). */
public interface ExpendedJTIChecker<T> {

	/** True if the jti was already used by the client. */
	boolean isExpended(JWTID jti, ClientID clientID, ClientAuthenticationMethod method, Context<T> context);

	/** Records the jti as used until the JWT expiration. */
	void markExpended(JWTID jti, Date exp, ClientID clientID, ClientAuthenticationMethod method, Context<T> context);
}
