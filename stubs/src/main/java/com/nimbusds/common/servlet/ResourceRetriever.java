// Stand-in for the maker's common utilities library class of this name (only the members this project calls).
package com.nimbusds.common.servlet;


import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import jakarta.servlet.ServletContext;
import org.apache.logging.log4j.Logger;


/**
 * Retrieves web application resources named by servlet context parameters.
 */
public final class ResourceRetriever {


	/**
	 * Loads a properties file whose web application path (e.g.
	 * {@code /WEB-INF/oidcProvider.properties}) is given by a servlet
	 * context init parameter.
	 *
	 * @param ctx           The servlet context.
	 * @param ctxParamName  The name of the context parameter.
	 * @param mandatory     {@code true} if the parameter and file must
	 *                      exist.
	 * @param log           The logger.
	 *
	 * @return The properties, empty if optional and not found.
	 *
	 * @throws Exception If mandatory and missing, or the file couldn't be
	 *                   read.
	 */
	public static Properties getProperties(final ServletContext ctx,
					       final String ctxParamName,
					       final boolean mandatory,
					       final Logger log)
		throws Exception {

		Properties props = new Properties();
		String path = ctx.getInitParameter(ctxParamName);
		if (path == null || path.trim().isEmpty()) {
			if (mandatory) {
				throw new Exception("Missing servlet context parameter " + ctxParamName);
			}
			log.info("No servlet context parameter {}, no properties loaded", ctxParamName);
			return props;
		}
		path = path.trim();
		try (InputStream is = ctx.getResourceAsStream(path)) {
			if (is == null) {
				if (mandatory) {
					throw new Exception("Couldn't find the " + path + " file named by " + ctxParamName);
				}
				log.info("No {} file, no properties loaded", path);
				return props;
			}
			props.load(new InputStreamReader(is, StandardCharsets.UTF_8));
		}
		log.info("Loaded {} properties from {}", props.size(), path);
		return props;
	}


	private ResourceRetriever() {}
}
