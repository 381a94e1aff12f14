package com.nimbusds.openid.connect.provider.spi.reg;

/**
 * Type of the credential that authorised a client registration request.
 */
public enum AuthorizationCredentialType {


	/**
	 * No credential, open registration.
	 */
	OPEN,


	/**
	 * Master access token, for registering and managing any client.
	 */
	MASTER_TOKEN,


	/**
	 * Initial access token, for registering a new client (RFC 7591).
	 */
	INITIAL_TOKEN,


	/**
	 * Registration access token, for managing a registered client (RFC
	 * 7592).
	 */
	REGISTRATION_TOKEN
}
