package com.nimbusds.openid.connect.provider.spi.events;

import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.openid.connect.provider.spi.internal.sessionstore.SubjectSession;
import com.nimbusds.openid.connect.sdk.claims.IDTokenClaimsSet;

import java.util.EventObject;
import java.util.Set;

import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Subject (end-user) authentication and consent event. The subject
 * session is provided by the concrete event class.
 */
public abstract class SubjectAuthAndConsentEvent extends EventObject {


	private static final long serialVersionUID = 1L;


	/**
	 * The authenticated subject.
	 */
	private final Subject subject;


	/**
	 * The identifier of the client.
	 */
	private final ClientID clientID;


	/**
	 * The claims of the issued ID token, {@code null} if none.
	 */
	private final transient @Nullable IDTokenClaimsSet idTokenClaims;


	/**
	 * The consented scope.
	 */
	private final Scope scope;


	/**
	 * The consented claim names.
	 */
	private final Set<String> claimNames;


	/**
	 * The authorisation data, {@code null} if none.
	 */
	private final @Nullable JSONObject data;


	/**
	 * Creates a new subject authentication and consent event.
	 *
	 * @param source        The event source. Must not be {@code null}.
	 * @param subject       The authenticated subject. Must not be
	 *                      {@code null}.
	 * @param clientID      The client ID. Must not be {@code null}.
	 * @param idTokenClaims The claims of the issued ID token,
	 *                      {@code null} if none.
	 * @param scope         The consented scope. Must not be
	 *                      {@code null}.
	 * @param claimNames    The consented claim names. Must not be
	 *                      {@code null}.
	 * @param data          The authorisation data, {@code null} if none.
	 */
	protected SubjectAuthAndConsentEvent(final Object source,
					     final Subject subject,
					     final ClientID clientID,
					     final @Nullable IDTokenClaimsSet idTokenClaims,
					     final Scope scope,
					     final Set<String> claimNames,
					     final @Nullable JSONObject data) {
		super(source);
		this.subject = subject;
		this.clientID = clientID;
		this.idTokenClaims = idTokenClaims;
		this.scope = scope;
		this.claimNames = claimNames;
		this.data = data;
	}


	/**
	 * Returns the authenticated subject.
	 *
	 * @return The subject.
	 */
	public Subject getSubject() {
		return subject;
	}


	/**
	 * Returns the identifier of the client.
	 *
	 * @return The client ID.
	 */
	public ClientID getClientID() {
		return clientID;
	}


	/**
	 * Returns the claims of the issued ID token.
	 *
	 * @return The ID token claims, {@code null} if none.
	 */
	public @Nullable IDTokenClaimsSet getIDTokenClaimsSet() {
		return idTokenClaims;
	}


	/**
	 * Returns the consented scope.
	 *
	 * @return The scope.
	 */
	public Scope getScope() {
		return scope;
	}


	/**
	 * Returns the consented claim names.
	 *
	 * @return The claim names.
	 */
	public Set<String> getClaimNames() {
		return claimNames;
	}


	/**
	 * Returns the authorisation data.
	 *
	 * @return The data, {@code null} if none.
	 */
	public @Nullable JSONObject getData() {
		return data;
	}


	/**
	 * Returns the subject session.
	 *
	 * @return The subject session, {@code null} if not available.
	 */
	public abstract @Nullable SubjectSession getSubjectSession();
}
