// Stand-in for the maker's property utility class of this name (only the members this project calls).
package com.thetransactioncompany.util;


import java.util.Properties;


/**
 * Property filters.
 */
public final class PropertyFilter {


	/**
	 * Returns the properties whose names start with the given prefix.
	 *
	 * @param prefix The name prefix.
	 * @param props  The properties to filter.
	 *
	 * @return The matching properties, as a new set.
	 */
	public static Properties filterWithPrefix(final String prefix, final Properties props) {
		Properties out = new Properties();
		for (String name: props.stringPropertyNames()) {
			if (name.startsWith(prefix)) {
				out.setProperty(name, props.getProperty(name));
			}
		}
		return out;
	}


	private PropertyFilter() {}
}
