// Stand-in for the maker's common utilities library class of this name (only the members this project calls).
package com.nimbusds.common.json;


import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.Map;
import java.util.function.Consumer;

import net.minidev.json.JSONAware;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONStyle;
import net.minidev.json.JSONValue;


/**
 * Streams a JSON array to a writer, one element at a time.
 */
public class JSONArrayWriter<T> implements Consumer<T> {

	private final Writer writer;

	private boolean first = true;


	public JSONArrayWriter(final Writer writer) {
		this.writer = writer;
	}


	public void writeStart() {
		write("[");
	}


	/**
	 * Writes the element, as its JSON string.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void accept(final T element) {
		String json;
		if (element instanceof Map) {
			json = JSONObject.toJSONString((Map<String,?>)element, JSONStyle.LT_COMPRESS);
		} else if (element instanceof JSONAware) {
			json = ((JSONAware)element).toJSONString();
		} else {
			json = JSONValue.toJSONString(element);
		}
		write(first ? json : "," + json);
		first = false;
	}


	public void writeEnd() {
		write("]");
		try {
			writer.flush();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}


	private void write(final String s) {
		try {
			writer.write(s);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
