package com.nimbusds.openid.connect.provider.config;

import java.net.URI;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Composer for online documentation URI by configuration property name.
 */
public class DocumentationURIComposer {


	/**
	 * The base documentation URI.
	 */
	public static final URI BASE_URI = URI.create("https://docs.example/products/server/docs/config/");


	/**
	 * Encodes the specified property name to a fragment string:
	 *
	 * <ul>
	 *     <li>Replaces dots (.) with hyphens (-).
	 * </ul>
	 *
	 * @param propName The property name. Must not be {@code null}.
	 *
	 * @return The encoded name.
	 */
	public static String encodeToFragment(final String propName) {
		// The argument is a regular expression, so the dot has to be escaped; an unescaped dot
		// would replace every character. Example: "op.issuer" becomes "op-issuer".
		return propName.replaceAll("\\.", "-");
	}


	/**
	 * Returns the corresponding online documentation URI for the
	 * specified configuration property name.
	 *
	 * @param propName The property name. May be {@code null} or empty.
	 *
	 * @return The online documentation URI, {@code null} if not found.
	 */
	public static @Nullable URI forConfigPropertyName(@Nullable final String propName) {

		// Blank names get no URI, so the caller leaves error_uri out.
		if (StringUtils.isBlank(propName)) {
			return null;
		}

		final String trimmedPropName = propName.trim();

		final String docFile;

		// Matching uses the trimmed name, so a leading space does not stop the prefix from
		// matching.
		if (trimmedPropName.startsWith("op.")) {
			docFile = "core";
		} else if (trimmedPropName.startsWith("sessionStore.")) {
			docFile = "session-store";
		} else if (trimmedPropName.startsWith("authzStore.")) {
			docFile = "authz-store";
		} else if (trimmedPropName.startsWith("monitor.")) {
			docFile = "monitoring";
		} else {
			return null;
		}

		String fragment = encodeToFragment(trimmedPropName);
		
		// BASE_URI ends with a slash, so the file name is appended directly. Example: "op.issuer"
		// gives BASE_URI + "core#op-issuer".
		return URI.create(BASE_URI + docFile + "#" + fragment);
	}
}
