// Stand-in for the maker's JOSE library class of this name (only the members this project calls).
package com.nimbusds.jose;

import java.io.Serializable;

import net.minidev.json.JSONAware;
import net.minidev.json.JSONValue;

/** A JOSE algorithm name; equal to any other algorithm of the same name. */
public class Algorithm implements JSONAware, Serializable {

	private static final long serialVersionUID = 1L;

	/** No algorithm (unsecured JOSE object). */
	public static final Algorithm NONE = new Algorithm("none");

	private final String name;

	public Algorithm(final String name) {
		if (name == null) throw new IllegalArgumentException("The algorithm name must not be null");
		this.name = name;
	}

	public final String getName() {
		return name;
	}

	@Override
	public final boolean equals(final Object o) {
		return o instanceof Algorithm && name.equals(((Algorithm) o).getName());
	}

	@Override
	public final int hashCode() {
		return name.hashCode();
	}

	@Override
	public final String toString() {
		return name;
	}

	@Override
	public final String toJSONString() {
		return "\"" + JSONValue.escape(name) + "\"";
	}
}
