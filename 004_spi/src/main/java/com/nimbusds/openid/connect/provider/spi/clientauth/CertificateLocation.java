package com.nimbusds.openid.connect.provider.spi.clientauth;

/**
 * Location of the X.509 certificate of a {@code private_key_jwt} client
 * assertion.
 */
public enum CertificateLocation {


	/**
	 * The {@code x5c} parameter of the JWS header.
	 */
	JWS_HEADER,


	/**
	 * The {@code x5c} parameter of the matching registered client JWK.
	 */
	JWK
}
