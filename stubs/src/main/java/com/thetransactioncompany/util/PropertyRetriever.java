// Stand-in for the maker's property utility class of this name (only the members this project calls).
package com.thetransactioncompany.util;


import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.*;


/**
 * Typed retrieval of property values. Values are trimmed. A blank value
 * counts as absent. Optionally, Java system properties override the given
 * properties of the same name.
 */
public class PropertyRetriever {

	private final Properties props;


	public PropertyRetriever(final Properties props) {
		this(props, false);
	}


	public PropertyRetriever(final Properties props, final boolean sysPropOverride) {
		if (sysPropOverride) {
			this.props = new Properties();
			this.props.putAll(props);
			this.props.putAll(System.getProperties());
		} else {
			this.props = Objects.requireNonNull(props);
		}
	}


	private String value(final String key) {
		String v = props.getProperty(key);
		if (v == null) {
			return null;
		}
		v = v.trim();
		return v.isEmpty() ? null : v;
	}


	private String required(final String key)
		throws PropertyParseException {
		String v = value(key);
		if (v == null) {
			throw new PropertyParseException("Missing property", key);
		}
		return v;
	}


	public String getString(final String key)
		throws PropertyParseException {
		return required(key);
	}


	public String getOptString(final String key, final String def)
		throws PropertyParseException {
		String v = value(key);
		return v != null ? v : def;
	}


	private static boolean parseBoolean(final String key, final String v)
		throws PropertyParseException {
		if ("true".equalsIgnoreCase(v)) {
			return true;
		}
		if ("false".equalsIgnoreCase(v)) {
			return false;
		}
		throw new PropertyParseException("Invalid boolean value", key, v);
	}


	public boolean getBoolean(final String key)
		throws PropertyParseException {
		return parseBoolean(key, required(key));
	}


	public boolean getOptBoolean(final String key, final boolean def)
		throws PropertyParseException {
		String v = value(key);
		if (v == null) {
			return def;
		}
		return parseBoolean(key, v);
	}


	private static long parseLong(final String key, final String v, final long min, final long max)
		throws PropertyParseException {
		try {
			long l = Long.parseLong(v);
			if (l < min || l > max) {
				throw new PropertyParseException("Number out of range", key, v);
			}
			return l;
		} catch (NumberFormatException e) {
			throw new PropertyParseException("Invalid number", key, v);
		}
	}


	public int getInt(final String key)
		throws PropertyParseException {
		return (int)parseLong(key, required(key), Integer.MIN_VALUE, Integer.MAX_VALUE);
	}


	public int getOptInt(final String key, final int def)
		throws PropertyParseException {
		return (int)getOptLong(key, def, Integer.MIN_VALUE, Integer.MAX_VALUE);
	}


	public long getLong(final String key)
		throws PropertyParseException {
		return parseLong(key, required(key), Long.MIN_VALUE, Long.MAX_VALUE);
	}


	public long getOptLong(final String key, final long def)
		throws PropertyParseException {
		return getOptLong(key, def, Long.MIN_VALUE, Long.MAX_VALUE);
	}


	private long getOptLong(final String key, final long def, final long min, final long max)
		throws PropertyParseException {
		String v = value(key);
		if (v == null) {
			return def;
		}
		return parseLong(key, v, min, max);
	}


	public URI getOptURI(final String key, final URI def)
		throws PropertyParseException {
		String v = value(key);
		if (v == null) {
			return def;
		}
		try {
			return new URI(v);
		} catch (URISyntaxException e) {
			throw new PropertyParseException("Invalid URI: " + e.getMessage(), key, v);
		}
	}


	public URL getURL(final String key)
		throws PropertyParseException {
		String v = required(key);
		try {
			return new URI(v).toURL();
		} catch (URISyntaxException | MalformedURLException | IllegalArgumentException e) {
			throw new PropertyParseException("Invalid URL: " + e.getMessage(), key, v);
		}
	}


	public <E extends Enum<E>> E getOptEnum(final String key, final Class<E> enumClass, final E def)
		throws PropertyParseException {
		String v = value(key);
		if (v == null) {
			return def;
		}
		for (E e: enumClass.getEnumConstants()) {
			if (e.name().equalsIgnoreCase(v) || e.toString().equalsIgnoreCase(v)) {
				return e;
			}
		}
		throw new PropertyParseException("Invalid value, must be one of " + Arrays.toString(enumClass.getEnumConstants()), key, v);
	}


	/**
	 * Splits a list value at commas and / or white space.
	 */
	private static List<String> split(final String v) {
		List<String> list = new ArrayList<>();
		for (String item: v.split("[\\s,]+")) {
			if (!item.isEmpty()) {
				list.add(item);
			}
		}
		return list;
	}


	public List<String> getOptStringList(final String key, final List<String> def)
		throws PropertyParseException {
		String v = value(key);
		return v != null ? split(v) : def;
	}


	/**
	 * Returns the values of all properties whose names start with the
	 * given prefix, ordered by property name; {@code null} if none.
	 */
	private List<String> multi(final String prefix) {
		List<String> list = new ArrayList<>();
		for (String name: new TreeSet<>(props.stringPropertyNames())) {
			if (name.startsWith(prefix)) {
				String v = value(name);
				if (v != null) {
					list.add(v);
				}
			}
		}
		return list.isEmpty() ? null : list;
	}


	public List<String> getOptStringListMulti(final String prefix, final List<String> def)
		throws PropertyParseException {
		List<String> list = multi(prefix);
		return list != null ? list : def;
	}


	public List<String> getStringListMulti(final String prefix)
		throws PropertyParseException {
		List<String> list = multi(prefix);
		if (list == null) {
			throw new PropertyParseException("Missing property", prefix + "*");
		}
		return list;
	}


	private static List<String> checkEnum(final String key, final String v, final Collection<String> allowed)
		throws PropertyParseException {
		List<String> list = split(v);
		for (String item: list) {
			if (!allowed.contains(item)) {
				throw new PropertyParseException("Invalid value " + item + ", must be one of " + allowed, key, v);
			}
		}
		return list;
	}


	public List<String> getEnumStringList(final String key, final String[] allowed)
		throws PropertyParseException {
		return checkEnum(key, required(key), Arrays.asList(allowed));
	}


	public List<String> getOptEnumStringList(final String key, final List<String> allowed, final List<String> def)
		throws PropertyParseException {
		String v = value(key);
		if (v == null) {
			return def;
		}
		return checkEnum(key, v, allowed);
	}
}
