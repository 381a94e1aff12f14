package com.nimbusds.openid.connect.provider.authz.resolvers.jar;

/**
 * Signed Authorization Request  (JAR) processing policy.
 */
public enum JARPolicy {


	/**
	 * Strict processing of JWT-secured authorisation requests. Any
	 * parameters in the request or request URI are ignored in favour of
	 * the JAR.
	 */
	STRICT,


	/**
	 * Merges request parameters from the JAR with those passed in the
	 * request or request URI. In case of a mismatch the JAR values take
	 * precedence. Applies to unsecured JARs only.
	 */
	MERGE_UNSECURED
}
