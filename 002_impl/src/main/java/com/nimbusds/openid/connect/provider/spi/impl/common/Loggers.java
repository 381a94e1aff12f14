package com.nimbusds.openid.connect.provider.spi.impl.common;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The loggers of the provided SPI implementations.
 */
public final class Loggers {


	/**
	 * The main server log.
	 */
	public static final Logger MAIN = LogManager.getLogger("MAIN");


	/**
	 * The token endpoint log.
	 */
	public static final Logger TOKEN = LogManager.getLogger("TOKEN");


	/**
	 * Prevents public instantiation.
	 */
	private Loggers() {}
}
