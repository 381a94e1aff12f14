// Stand-in for the maker's common utilities library class of this name (only the members this project calls).
package com.nimbusds.common.servlet;


import java.util.Collections;

import jakarta.servlet.http.HttpServletRequest;
import org.apache.logging.log4j.Logger;

import com.nimbusds.common.log.LogSanitizer;


/**
 * Debug logging of servlet requests.
 */
public final class ServletLogUtility {


	/**
	 * Logs the method, URL and headers of the request at DEBUG level;
	 * credential headers are masked.
	 */
	public static void log(final Logger log, final HttpServletRequest request) {
		if (!log.isDebugEnabled()) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		sb.append(request.getMethod()).append(' ').append(request.getRequestURL());
		if (request.getQueryString() != null) {
			sb.append('?').append(request.getQueryString());
		}
		for (String name: Collections.list(request.getHeaderNames())) {
			boolean secret = "authorization".equalsIgnoreCase(name) || "cookie".equalsIgnoreCase(name) || "dpop".equalsIgnoreCase(name);
			for (String value: Collections.list(request.getHeaders(name))) {
				sb.append(" [").append(name).append(": ").append(secret ? "****" : value).append(']');
			}
		}
		log.debug("HTTP request: {}", LogSanitizer.sanitize(sb, 4000));
	}


	private ServletLogUtility() {}
}
