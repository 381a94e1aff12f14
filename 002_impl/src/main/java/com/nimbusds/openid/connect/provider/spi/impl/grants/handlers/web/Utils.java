package com.nimbusds.openid.connect.provider.spi.impl.grants.handlers.web;

import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;

import java.util.HashSet;
import java.util.Set;

import net.minidev.json.JSONObject;

/**
 * Utilities.
 */
public class Utils {


	/**
	 * Extracts the specified client metadata parameters.
	 *
	 * @param clientMetadata   The client metadata. Must not be
	 *                         {@code null}.
	 * @param paramNames       The names of the parameters to extract.
	 *                         Must not be {@code null}.
	 *
	 * @return The extracted parameters, as a JSON object.
	 */
	public static JSONObject extractSelectedParameters(final OIDCClientMetadata clientMetadata, final Set<String> paramNames) {

		// Metadata is serialised first and then trimmed, so only names that actually appear in the
		// JSON form can be kept.
		JSONObject out = clientMetadata.toJSONObject(true);

		// Keys are collected before removal so the key set is not changed while it is being
		// iterated.
		Set<String> keysToRemove = new HashSet<>();
		for (String key: out.keySet()) {
			if (! paramNames.contains(key)) {
				keysToRemove.add(key);
			}
		}
		for (String key : keysToRemove) {
			out.remove(key);
		}

		return out;
	}
}
