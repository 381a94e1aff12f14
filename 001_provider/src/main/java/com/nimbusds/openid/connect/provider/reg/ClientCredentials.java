package com.nimbusds.openid.connect.provider.reg;

import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.client.ClientInformation;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;

import java.net.URI;
import java.util.Date;

import net.jcip.annotations.Immutable;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Client ID, secret and registration access token and URI credentials.
 */
@Immutable
public final class ClientCredentials {
	
	
	/**
	 * The client ID.
	 */
	private final ClientID id;
	
	
	/**
	 * The client ID issue date.
	 */
	private final Date idIssueDate;
	
	
	/**
	 * The client registration URI.
	 */
	private final URI registrationURI;
	
	
	/**
	 * The client registration access token.
	 */
	private final BearerAccessToken registrationToken;
	
	
	/**
	 * The client secret, {@code null} if none.
	 */
	private final @Nullable Secret secret;
	
	
	/**
	 * Creates a new client credentials instance.
	 *
	 * @param id                The client ID. Must not be {@code null}.
	 * @param idIssueDate       The client ID issue date. Must not be 
	 *                          {@code null}.
	 * @param registrationURI   The client registration URI. Must not be
	 *                          {@code null}.
	 * @param registrationToken The client registration access token.
	 *                          Must not be {@code null}.
	 * @param secret            The client secret, {@code null} if
	 *                          none.
	 */
	public ClientCredentials(final ClientID id,
				 final Date idIssueDate,
				 final URI registrationURI,
				 final BearerAccessToken registrationToken,
				 final @Nullable Secret secret) {
		// These checks run only when assertions are enabled. With assertions off, null arguments
		// are stored without complaint.
		assert id != null;
		this.id = id;
		assert idIssueDate != null;
		this.idIssueDate = idIssueDate;
		assert registrationURI != null;
		this.registrationURI = registrationURI;
		assert registrationToken != null;
		this.registrationToken = registrationToken;
		// A null secret means the client has no secret, for example a public client or one that
		// authenticates with a private key.
		this.secret = secret;
	}
	
	
	/**
	 * Returns the client ID.
	 *
	 * @return The client ID.
	 */
	public ClientID getID() {
		return id;
	}
	
	
	/**
	 * Returns the client ID issue date.
	 *
	 * @return The client ID issue date.
	 */
	public Date getIDIssueDate() {
		return idIssueDate;
	}
	
	
	/**
	 * Returns the client registration URI.
	 *
	 * @return The client registration URI.
	 */
	public URI getRegistrationURI() {
		return registrationURI;
	}
	
	
	/**
	 * Returns the client registration access token.
	 *
	 * @return The client registration access token.
	 */
	public BearerAccessToken getRegistrationToken() {
		return registrationToken;
	}
	
	
	/**
	 * Returns the client secret.
	 *
	 * @return The client secret, {@code null} if none.
	 */
	public @Nullable Secret getSecret() {
		return secret;
	}
	
	
	/**
	 * Derives client credentials from the specified client info.
	 *
	 * @param clientInfo The client info. Must not be {@code null}.
	 *
	 * @return The client credentials.
	 */
	public static ClientCredentials from(final ClientInformation clientInfo) {
		// The issue date is passed on unchanged, so credentials rebuilt on update keep the
		// original issue date.
		return new ClientCredentials(
			clientInfo.getID(),
			clientInfo.getIDIssueDate(),
			clientInfo.getRegistrationURI(),
			clientInfo.getRegistrationAccessToken(),
			clientInfo.getSecret());
	}
}
