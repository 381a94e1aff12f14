package com.nimbusds.openid.connect.provider.clientauth;

/**
 * Client type.
 */
public enum ClientType {


	/**
	 * A confidential client that must authenticate.
	 */
	CONFIDENTIAL,


	/**
	 * A public client that doesn't need to authenticate.
	 */
	PUBLIC,


	/**
	 * An unidentified client, e.g. a mobile phone application running an
	 * embedded browser that sends the custom scheme redirect URI to the
	 * tokens endpoint to redeem the code without identifying itself with a
	 * {@code client_id} parameter or authenticating.
	 */
	UNIDENTIFIED
}
