// Stand-in for the maker's OpenID Connect SDK class of this name (only the members this project calls).
package com.nimbusds.openid.connect.sdk.claims;

import java.util.Date;
import java.util.List;

import net.minidev.json.JSONObject;

import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.id.JWTID;
import com.nimbusds.oauth2.sdk.id.Subject;

/** Logout token claims set (OIDC Back-Channel Logout 2.4). */
public class LogoutTokenClaimsSet extends ClaimsSet {

	/** The back-channel logout event type URI. */
	public static final String EVENT_TYPE = "http://schemas.openid.net/event/backchannel-logout";

	/**
	 * Creates a new logout token claims set. Either the subject or the
	 * session ID must be given.
	 */
	public LogoutTokenClaimsSet(final Issuer iss, final Subject sub, final List<Audience> aud, final Date iat, final JWTID jti, final SessionID sid) {
		if (sub == null && sid == null) {
			throw new IllegalArgumentException("Either the subject or the session ID must be set");
		}
		setIssuer(iss);
		setClaim("sub", sub);
		setAudience(aud);
		setDateClaim("iat", iat);
		setClaim("jti", jti);
		JSONObject events = new JSONObject();
		events.put(EVENT_TYPE, new JSONObject());
		setClaim("events", events);
		setClaim("sid", sid);
	}
}
