// Stand-in for the maker's common utilities library class of this name (only the members this project calls).
package com.nimbusds.common.json;


import java.util.Map;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONStyle;


/**
 * JSON serialisation.
 */
public final class JSON {


	/**
	 * Serialises a JSON object (or map) to a compact string, with forward
	 * slashes left unescaped.
	 */
	public static String toJSON(final Map<String,?> jsonObject) {
		return JSONObject.toJSONString(jsonObject, JSONStyle.LT_COMPRESS);
	}


	private JSON() {}
}
