// Stand-in for the maker's authorisation store class of this name (only the members this project calls).
package com.nimbusds.authzstore;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;


/**
 * The authorisation store loggers.
 */
public final class Loggers {

	/** The main logger. */
	public static final Logger MAIN_LOG = LogManager.getLogger("MAIN");

	private Loggers() {}
}
