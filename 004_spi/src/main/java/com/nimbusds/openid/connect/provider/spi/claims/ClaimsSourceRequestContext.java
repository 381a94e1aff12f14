package com.nimbusds.openid.connect.provider.spi.claims;

import com.nimbusds.common.id.SID;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.openid.connect.provider.spi.internal.sessionstore.SubjectSession;
import com.nimbusds.openid.connect.sdk.claims.ClaimsTransport;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;

import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Context of a claims request to an {@link AdvancedClaimsSource}.
 */
public interface ClaimsSourceRequestContext {


	/**
	 * Returns the OpenID provider issuer.
	 *
	 * @return The issuer.
	 */
	Issuer getIssuer();


	/**
	 * Returns the identifier of the client for which the claims are
	 * requested.
	 *
	 * @return The client ID.
	 */
	ClientID getClientID();


	/**
	 * Returns the claims transport.
	 *
	 * @return The claims transport, {@code null} if not applicable.
	 */
	@Nullable ClaimsTransport getClaimsTransport();


	/**
	 * Returns the optional claims data saved with the authorisation.
	 *
	 * @return The claims data, {@code null} if none.
	 */
	@Nullable JSONObject getClaimsData();


	/**
	 * Returns the IP address of the client making the request.
	 *
	 * @return The client IP address, {@code null} if not available.
	 */
	@Nullable String getClientIPAddress();


	/**
	 * Returns the access token of a UserInfo request.
	 *
	 * @return The access token, {@code null} if the claims are not
	 *         requested at the UserInfo endpoint.
	 */
	@Nullable AccessToken getUserInfoAccessToken();


	/**
	 * Returns the registered information of the client for which the
	 * claims are requested. The default implementation returns
	 * {@code null}.
	 *
	 * @return The client information, {@code null} if not available.
	 */
	default @Nullable OIDCClientInformation getOIDCClientInformation() {
		return null;
	}


	/**
	 * Returns the ID of the subject session in which the claims are
	 * requested. The default implementation returns {@code null}.
	 *
	 * @return The subject session ID, {@code null} if none or not
	 *         available.
	 */
	default @Nullable SID getSubjectSessionID() {
		return null;
	}


	/**
	 * Returns the subject session in which the claims are requested. The
	 * default implementation returns {@code null}.
	 *
	 * @return The subject session, {@code null} if none or not
	 *         available.
	 */
	default @Nullable SubjectSession getSubjectSession() {
		return null;
	}


	/**
	 * Returns the authorised scope. The default implementation returns
	 * {@code null}.
	 *
	 * @return The scope, {@code null} if not available.
	 */
	default @Nullable Scope getScope() {
		return null;
	}
}
