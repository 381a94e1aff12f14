package com.nimbusds.openid.connect.provider.config;

import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;

import java.util.Map;

import net.minidev.json.JSONObject;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Custom OIDC provider metadata utilities.
 */
public class CustomMetadataUtils {


	/**
	 * Parses the supplied Base64URL-encoded JSON object or plain JSON
	 * object string.
	 *
	 * @param s The Base64URL-encoded JSON object or plain JSON object
	 *          string. May be {@code null} or empty.
	 *
	 * @return The JSON object, {@code null} if none.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static @Nullable JSONObject parse(@Nullable final String s)
		throws ParseException {

		// Null, empty and whitespace-only input all mean no custom metadata.
		if (StringUtils.isBlank(s)) {
			return null;
		}

		// A value whose first non-blank character is "{" is read as plain JSON; anything else is
		// taken as Base64URL-encoded JSON.
		if (s.trim().startsWith("{")) {
			// Plain JSON object
			return JSONObjectUtils.parse(s);
		} else {
			return JSONObjectUtils.parse(new Base64URL(s.trim()).decodeToString());
		}
	}


	/**
	 * Applies the custom OIDC provider metadata parameters to the
	 * specified provider metadata.
	 *
	 * @param opMetadata   The OIDC provider metadata.
	 * @param customParams The custom metadata parameters,
	 *                     {@code null} if not specified.
	 */
	public static void applyCustomParams(final OIDCProviderMetadata opMetadata,
				 @Nullable final Map<String, ?> customParams) {

		if (customParams == null) {
			return;
		}

		// Apply custom parameters
		for (Map.Entry<String,?> en: customParams.entrySet()) {
			// Custom parameters are set one by one and may overwrite existing parameters of the
			// same name.
			opMetadata.setCustomParameter(en.getKey(), en.getValue());
		}
	}


	/**
	 * Applies the specified overlay to the OIDC provider metadata JSON
	 * object: each top-level overlay member replaces the metadata member
	 * of the same name.
	 *
	 * @param opMetadata The OIDC provider metadata JSON object. Must not
	 *                   be {@code null}.
	 * @param overlay    The overlay, {@code null} if none.
	 *
	 * @return The resulting OIDC provider metadata JSON object.
	 */
	public static JSONObject applyOverlay(final JSONObject opMetadata,
					      @Nullable final JSONObject overlay) {

		if (overlay == null) {
			return opMetadata;
		}

		JSONObject out = new JSONObject();
		out.putAll(opMetadata);
		out.putAll(overlay);
		return out;
	}
}
