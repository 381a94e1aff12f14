package com.nimbusds.openid.connect.provider.sso;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.oauth2.sdk.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minidev.json.JSONObject;
import net.thisptr.jackson.jq.BuiltinFunctionLoader;
import net.thisptr.jackson.jq.JsonQuery;
import net.thisptr.jackson.jq.Scope;
import net.thisptr.jackson.jq.Versions;
import net.thisptr.jackson.jq.exception.JsonQueryException;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * JSON query selector.
 *
 * <p>Invoking {@link #toString} shows the configured JQ filter.
 */
public final class JSONQuerySelector {


	/**
	 * The JSON object mapper.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();


	/**
	 * The compiled JSON query.
	 */
	private final JsonQuery jsonQuery;


	/**
	 * The root JQ scope.
	 */
	private final Scope rootScope;


	/**
	 * Creates a new JSON query selector.
	 *
	 * @param jq The JSON query filter, {@code null} or blank if not
	 *           specified.
	 *
	 * @throws JsonQueryException If the JQ filter is specified but it
	 *                            couldn't be parsed.
	 */
	public JSONQuerySelector(@Nullable final String jq)
		throws JsonQueryException {

		// A blank filter leaves both fields null. matches then always returns false, and toString
		// shows "none".
		if (StringUtils.isBlank(jq)) {
			jsonQuery = null;
			rootScope = null;
			return;
		}

		// The built-in functions are loaded for the same JQ 1.6 version used to compile below.
		// Without them, filters that call built-ins wouldn't resolve.
		rootScope = Scope.newEmptyScope();
		BuiltinFunctionLoader.getInstance().loadFunctions(Versions.JQ_1_6, rootScope);

		// A parse error throws from the constructor, so a selector is never created with a filter
		// that doesn't compile.
		jsonQuery = JsonQuery.compile(jq, Versions.JQ_1_6);
	}


	/**
	 * Returns the compiled JSON query.
	 *
	 * @return The JSON query filter, {@code null} if not configured.
	 */
	public JsonQuery getJSONQuery() {

		return jsonQuery;
	}


	/**
	 * Checks if the specified JSON object matches the configured query
	 * filter.
	 *
	 * @param jsonObject The JSON object. Must not be {@code null}.
	 *
	 * @return {@code true} if the JSON object matches the filter, else
	 *         {@code false}.
	 */
	public boolean matches(final JSONObject jsonObject)
		throws JsonProcessingException {

		return matches(jsonObject.toJSONString());
	}


	/**
	 * Checks if the specified JSON object string matches the configured
	 * query filter.
	 *
	 * @param json The JSON object string. Must not be {@code null}.
	 *
	 * @return {@code true} if the JSON object matches the filter, else
	 *         {@code false}.
	 */
	public boolean matches(final String json)
		throws JsonProcessingException {

		// The string is wrapped in a supplier, so all matching logic lives in one overload.
		return matches(() -> json);
	}


	/**
	 * Checks if the specified JSON object string matches the configured
	 * query filter.
	 *
	 * @param jsonSupplier The JSON object string supplier. Must not be
	 *                     {@code null}.
	 *
	 * @return {@code true} if the JSON object matches the filter, else
	 *         {@code false}.
	 */
	public boolean matches(final Supplier<String> jsonSupplier)
		throws JsonProcessingException {

		// An unconfigured selector matches nothing, and the supplier is never called, so no JSON
		// is parsed.
		if (jsonQuery == null) {
			return false;
		}

		// Malformed JSON throws JsonProcessingException to the caller instead of returning false.
		JsonNode in = MAPPER.readTree(jsonSupplier.get());

		List<JsonNode> out = new ArrayList<>();

		// Every output is collected, because a filter may emit zero, one or several values.
		jsonQuery.apply(rootScope, in, out::add);

		// Only a single output counts. For example, select(.a) on a non-matching object emits
		// nothing, and .[] over two fields emits two; both give false.
		if (out.size() != 1) {
			return false;
		}

		// booleanValue is false for any non-boolean node, so only JSON true matches. A single
		// output of 1 or "true" does not.
		return out.get(0).booleanValue();
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {

		return jsonQuery != null ? jsonQuery.toString() : "none";
	}
}
