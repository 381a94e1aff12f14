// Stand-in for the maker's JOSE library class of this name (only the members this project calls).
package com.nimbusds.jose;

import java.io.Serializable;

import net.minidev.json.JSONAware;
import net.minidev.json.JSONValue;

/** JOSE "typ" header value; compared case-insensitively (RFC 7515 section 4.1.9). */
public final class JOSEObjectType implements JSONAware, Serializable {

	private static final long serialVersionUID = 1L;

	private final String type;

	public JOSEObjectType(final String type) {
		if (type == null) throw new IllegalArgumentException("The object type must not be null");
		this.type = type;
	}

	public String getType() {
		return type;
	}

	@Override
	public boolean equals(final Object o) {
		return o instanceof JOSEObjectType && type.equalsIgnoreCase(((JOSEObjectType) o).type);
	}

	@Override
	public int hashCode() {
		return type.toLowerCase().hashCode();
	}

	@Override
	public String toString() {
		return type;
	}

	@Override
	public String toJSONString() {
		return "\"" + JSONValue.escape(type) + "\"";
	}
}
