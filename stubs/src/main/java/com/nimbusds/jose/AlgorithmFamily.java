// Stand-in for the maker's JOSE library class of this name (only the members this project calls).
package com.nimbusds.jose;

import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/** An ordered, read-only set of related algorithms. */
public class AlgorithmFamily<T extends Algorithm> extends AbstractSet<T> {

	private final Set<T> members;

	@SafeVarargs
	public AlgorithmFamily(final T... algs) {
		members = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(algs)));
	}

	@SafeVarargs
	static <T extends Algorithm> T[] union(final T[] empty, final Collection<T>... sets) {
		Set<T> all = new LinkedHashSet<>();
		for (Collection<T> s : sets) all.addAll(s);
		return all.toArray(empty);
	}

	@Override
	public Iterator<T> iterator() {
		return members.iterator();
	}

	@Override
	public int size() {
		return members.size();
	}
}
