package com.nimbusds.openid.connect.provider.clientauth;

import com.nimbusds.oauth2.sdk.auth.X509CertificateConfirmation;
import com.nimbusds.openid.connect.provider.spi.clientauth.ClientAuthenticationID;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;

import net.jcip.annotations.Immutable;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Identified OpenID Connect client details. Characterises the client, its 
 * optional information and how it authenticated (if at all).
 */
@Immutable
public final class ClientDetails {
	
	
	/**
	 * The OpenID Connect client type.
	 */
	private final ClientType type;
	
	
	/**
	 * The OpenID Connect client information, {@code null} if none.
	 */
	private final @Nullable OIDCClientInformation info;
	
	
	/**
	 * The optional X.509 certificate confirmation for TLS-bound access
	 * token binding.
	 */
	private final @Nullable X509CertificateConfirmation certConf;
	
	
	/**
	 * The client authentication ID.
	 */
	private final ClientAuthenticationID clientAuthID;
	
	
	/**
	 * Creates a new identified OpenID Connect client.
	 *
	 * @param type         The client type. Must not be {@code null}.
	 * @param info         The client information, {@code null} if none.
	 * @param certConf     The optional X.509 certificate confirmation for 
	 *                     TLS-bound access token binding.
	 * @param clientAuthID The client authentication ID. Must not be
	 *                     {@code null}.
	 */
	private ClientDetails(final ClientType type, 
			      final @Nullable OIDCClientInformation info,
			      final @Nullable X509CertificateConfirmation certConf,
			      final ClientAuthenticationID clientAuthID) {
		// The info field is non-null only for confidential and public clients, as guaranteed by
		// the factory methods; UNIDENTIFIED always has null info.
		assert type != null;
		this.type = type;
		this.info = info;
		this.certConf = certConf;
		assert clientAuthID != null;
		this.clientAuthID = clientAuthID;
	}
	
	
	/**
	 * Creates a new identified confidential OpenID Connect client.
	 *
	 * @param info         The client information. Must not be 
	 *                     {@code null}.
	 * @param clientAuthID The client authentication ID. Must not be
	 *                     {@code null}.
	 *
	 * @return The client details.
	 */
	public static ClientDetails forConfidentialClient(final OIDCClientInformation info,
							  final ClientAuthenticationID clientAuthID) {
		
		// Confidential and public clients must carry client information; only
		// forUnidentifiedClient passes null.
		assert info != null;
		return new ClientDetails(ClientType.CONFIDENTIAL, info, null, clientAuthID);
	}
	
	
	/**
	 * Creates a new identified public OpenID Connect client.
	 *
	 * @param info         The client information. Must not be 
	 *                     {@code null}.
	 * @param clientAuthID The client authentication ID. Must not be
	 *                     {@code null}.
	 *
	 * @return The client details.
	 */
	public static ClientDetails forPublicClient(final OIDCClientInformation info,
						    final ClientAuthenticationID clientAuthID) {
		
		assert info != null;
		return new ClientDetails(ClientType.PUBLIC, info, null, clientAuthID);
	}
	
	
	/**
	 * Creates client details for a client that didn't identify itself.
	 *
	 * @param clientAuthID The client authentication ID. Must not be
	 *                     {@code null}.
	 *
	 * @return The client details.
	 */
	public static ClientDetails forUnidentifiedClient(final ClientAuthenticationID clientAuthID) {
		
		// No client information exists because the request carried no client ID; the certificate
		// confirmation may still bind tokens to the TLS certificate.
		return new ClientDetails(ClientType.UNIDENTIFIED, null, null, clientAuthID);
	}
	
	
	/**
	 * Returns the OpenID Connect client type.
	 *
	 * @return The client type.
	 */
	public ClientType getType() {
		return type;
	}
	
	
	/**
	 * Returns the OpenID Connect client information. Only present for
	 * confidential and public clients.
	 *
	 * @return The client information, {@code null} if the client didn't 
	 *         identify itself.
	 */
	public @Nullable OIDCClientInformation getInfo() {
		return info;
	}
	
	
	/**
	 * Returns the X.509 certificate confirmation for TLS-bound access.
	 *
	 * @return The X.509 certificate confirmation, {@code null} if none.
	 */
	public @Nullable X509CertificateConfirmation getX509CertificateConfirmation() {
		
		return certConf;
	}
	
	
	/**
	 * Returns the client authentication ID.
	 *
	 * @return The client authentication ID.
	 */
	public ClientAuthenticationID getClientAuthenticationID() {
		return clientAuthID;
	}
}
