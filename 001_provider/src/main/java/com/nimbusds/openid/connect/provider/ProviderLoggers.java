/*
 * Provides one shared Log4j logger per provider function, each obtained once by a fixed category
 * name when the class is initialised, so logging configuration can set levels and outputs
 * separately for each name.
 */
package com.nimbusds.openid.connect.provider;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Provider loggers available to issuers.
 */
public final class ProviderLoggers {


	/**
	 * Every field is resolved once at class initialisation, and each caller reuses that logger.
	 */
	public static final Logger MAIN = LogManager.getLogger("MAIN");

	public static final Logger CONFIG = LogManager.getLogger("CONFIG");

	public static final Logger DISCOVERY = LogManager.getLogger("DISCOVERY");

	/**
	 * The category name here is CLIENT-REG, not the field name, so logging configuration must use
	 * CLIENT-REG.
	 */
	public static final Logger REGISTRATION = LogManager.getLogger("CLIENT-REG");

	public static final Logger FED_REGISTRATION = LogManager.getLogger("FED-REG");

	public static final Logger PAR = LogManager.getLogger("PAR");

	/**
	 * Configure this logger under AUTHZ-SESSION.
	 */
	public static final Logger AUTHZ = LogManager.getLogger("AUTHZ-SESSION");

	public static final Logger DIRECT_AUTHZ = LogManager.getLogger("DIRECT-AUTHZ");

	public static final Logger TOKEN = LogManager.getLogger("TOKEN");

	public static final Logger TOKEN_INTROSPECTION = LogManager.getLogger("TOKEN-INTROSPECT");

	public static final Logger TOKEN_REVOCATION = LogManager.getLogger("TOKEN-REVOKE");

	public static final Logger USERINFO = LogManager.getLogger("USERINFO");

	public static final Logger LOGOUT = LogManager.getLogger("LOGOUT");

	public static final Logger FRONT_CHANNEL_LOGOUT = LogManager.getLogger("FC-LOGOUT");

	public static final Logger BACK_CHANNEL_LOGOUT = LogManager.getLogger("BC-LOGOUT");

	public static final Logger CHECK_SESSION = LogManager.getLogger("CHECK-SESSION");

	public static final Logger CIBA = LogManager.getLogger("CIBA");

	public static final Logger STS = LogManager.getLogger("STS");
}
