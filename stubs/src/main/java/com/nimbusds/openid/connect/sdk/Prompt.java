// Stand-in for the maker's OpenID Connect SDK class of this name (only the members this project calls).
package com.nimbusds.openid.connect.sdk;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import com.nimbusds.oauth2.sdk.ParseException;

/** The prompt parameter, a set of prompt types (OIDC Core 3.1.2.1, Initiating User Registration 1.0). */
public class Prompt extends LinkedHashSet<Prompt.Type> {

	private static final long serialVersionUID = 1L;

	/** Prompt type. */
	public enum Type {
		LOGIN, NONE, CONSENT, SELECT_ACCOUNT, CREATE;

		@Override
		public String toString() {
			return name().toLowerCase();
		}

		/** Parses a prompt type value. */
		public static Type parse(final String s) throws ParseException {
			for (Type t: values()) {
				if (t.toString().equals(s)) {
					return t;
				}
			}
			throw new ParseException("Unknown prompt type: " + s);
		}
	}

	/** Creates a new empty prompt. */
	public Prompt() {
	}

	/** Creates a new prompt from the given type values; unknown values are skipped. */
	public Prompt(final String... values) {
		for (String v: values) {
			try {
				add(Type.parse(v));
			} catch (ParseException e) {
				// ignore unknown
			}
		}
	}

	/** Returns {@code true} if "none" is not combined with another type. */
	public boolean isValid() {
		return !(size() > 1 && contains(Type.NONE));
	}

	/** Returns the prompt types as strings. */
	public List<String> toStringList() {
		List<String> list = new ArrayList<>(size());
		forEach(t -> list.add(t.toString()));
		return list;
	}

	/** Returns the space-separated prompt types. */
	@Override
	public String toString() {
		return String.join(" ", toStringList());
	}

	/** Parses a space-separated prompt string, {@code null} if blank. */
	public static Prompt parse(final String s) throws ParseException {
		if (s == null || s.isBlank()) {
			return null;
		}
		Prompt prompt = new Prompt();
		for (String v: s.trim().split("\\s+")) {
			prompt.add(Type.parse(v));
		}
		if (!prompt.isValid()) {
			throw new ParseException("Invalid prompt: none must not be combined with other values");
		}
		return prompt;
	}
}
