package com.nimbusds.openid.connect.provider.reg;

import com.nimbusds.oauth2.sdk.http.HTTPRequest;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Detects dry-run client registration and update requests: the request URL
 * has a {@code dry_run=true} query parameter. A dry run validates and
 * returns the client information but stores nothing.
 */
public final class DryRunHelper {
	
	
	/**
	 * The dry run query parameter name.
	 */
	public static final String PARAM_NAME = "dry_run";
	
	
	/**
	 * Returns {@code true} if the specified HTTP request is for a dry
	 * run.
	 *
	 * @param httpRequest The HTTP request. Must not be {@code null}.
	 *
	 * @return {@code true} for a dry run.
	 */
	public static boolean isDryRun(final HTTPRequest httpRequest) {
		
		if (httpRequest.getURL() == null || httpRequest.getURL().getQuery() == null) {
			return false;
		}
		
		for (String pair: httpRequest.getURL().getQuery().split("&")) {
			String[] kv = pair.split("=", 2);
			if (PARAM_NAME.equals(URLDecoder.decode(kv[0], StandardCharsets.UTF_8))) {
				return kv.length == 2 && "true".equalsIgnoreCase(URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
			}
		}
		return false;
	}
	
	
	private DryRunHelper() {}
}
