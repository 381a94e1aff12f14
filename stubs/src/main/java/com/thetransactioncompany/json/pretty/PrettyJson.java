// Stand-in for the maker's JSON pretty-printer class of this name (only the members this project calls).
package com.thetransactioncompany.json.pretty;


import java.util.Collection;
import java.util.Map;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONStyle;
import net.minidev.json.JSONValue;


/**
 * Formats JSON objects for human reading.
 */
public class PrettyJson {


	/**
	 * The format style.
	 */
	public enum Style {

		/**
		 * One object member per line, indented by two spaces; arrays
		 * holding only simple values are kept on one line.
		 */
		COMPACT
	}


	/**
	 * Forward slashes are not escaped.
	 */
	private static final JSONStyle JSON_STYLE = new JSONStyle(JSONStyle.FLAG_PROTECT_4WEB);


	private final Style style;


	public PrettyJson(final Style style) {
		this.style = style;
	}


	public String format(final JSONObject jsonObject) {
		StringBuilder sb = new StringBuilder();
		write(jsonObject, sb, 0);
		return sb.toString();
	}


	private static void indent(final StringBuilder sb, final int level) {
		sb.append('\n');
		for (int i = 0; i < level; i++) {
			sb.append("  ");
		}
	}


	private static boolean isSimple(final Object o) {
		return !(o instanceof Map) && !(o instanceof Collection) && !(o instanceof Object[]);
	}


	private void write(final Object o, final StringBuilder sb, final int level) {

		if (o instanceof Map) {
			Map<?,?> map = (Map<?,?>)o;
			if (map.isEmpty()) {
				sb.append("{}");
				return;
			}
			sb.append('{');
			boolean first = true;
			for (Map.Entry<?,?> en: map.entrySet()) {
				if (!first) sb.append(',');
				first = false;
				indent(sb, level + 1);
				sb.append(JSONValue.toJSONString(String.valueOf(en.getKey()), JSON_STYLE)).append(": ");
				write(en.getValue(), sb, level + 1);
			}
			indent(sb, level);
			sb.append('}');
		} else if (o instanceof Collection || o instanceof Object[]) {
			Collection<?> items = o instanceof Object[] ? java.util.Arrays.asList((Object[])o) : (Collection<?>)o;
			boolean inline = style == Style.COMPACT && items.stream().allMatch(PrettyJson::isSimple);
			sb.append('[');
			boolean first = true;
			for (Object item: items) {
				if (!first) sb.append(inline ? ", " : ",");
				first = false;
				if (!inline) indent(sb, level + 1);
				write(item, sb, level + 1);
			}
			if (!inline && !items.isEmpty()) indent(sb, level);
			sb.append(']');
		} else {
			sb.append(JSONValue.toJSONString(o, JSON_STYLE));
		}
	}
}
