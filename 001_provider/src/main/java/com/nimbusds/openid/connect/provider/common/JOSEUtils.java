package com.nimbusds.openid.connect.provider.common;

import com.nimbusds.jose.Algorithm;

import java.util.Collection;

import org.apache.commons.collections4.CollectionUtils;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * JOSE utilities.
 */
public class JOSEUtils {
	
	
	/**
	 * Concatenates collections of JOSE algorithms.
	 *
	 * @param target The concatenation of the collections. This collection
	 *               must be mutable. If {@code null} nothing is done.
	 * @param src    Source collections, empty or {@code null} ones are
	 *               skipped.
	 */
	public static void concatAlgs(@Nullable final Collection<Algorithm> target, final Collection<? extends Algorithm>... src) {
		
		// A null target turns the whole call into a no-op, even when the sources hold algorithms.
		if (target == null)
			return;
		
		for (Collection<? extends Algorithm> in : src) {
	
			// Skips null and empty sources; duplicates are kept or dropped depending on the target
			// collection's own semantics.
			if (CollectionUtils.isNotEmpty(in)) {
				target.addAll(in);
			}
		}
	}
}
