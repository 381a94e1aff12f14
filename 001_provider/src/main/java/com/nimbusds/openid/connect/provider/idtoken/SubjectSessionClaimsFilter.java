package com.nimbusds.openid.connect.provider.idtoken;

import com.nimbusds.sessionstore.SubjectSession;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Selects the subject session claims to include in ID tokens, by name;
 * {@code *} selects all.
 */
@Immutable
public final class SubjectSessionClaimsFilter {
	
	
	/**
	 * The wildcard selecting all claims.
	 */
	public static final String WILDCARD = "*";
	
	
	/**
	 * The selected claim names, empty if none.
	 */
	private final Set<String> names;
	
	
	/**
	 * Creates a new subject session claims filter.
	 *
	 * @param names The claim names to select, {@code *} for all,
	 *              {@code null} or empty for none.
	 */
	public SubjectSessionClaimsFilter(final @Nullable List<String> names) {
		this.names = names != null ? Collections.unmodifiableSet(new LinkedHashSet<>(names)) : Collections.emptySet();
	}
	
	
	/**
	 * Returns the selected claim names.
	 *
	 * @return The claim names, empty set if none.
	 */
	public Set<String> getNames() {
		return names;
	}
	
	
	/**
	 * Returns the selected claims of the specified subject session.
	 *
	 * @param session The subject session, {@code null} if none.
	 *
	 * @return The selected claims, empty JSON object if none.
	 */
	public JSONObject filter(final @Nullable SubjectSession session) {
		
		JSONObject out = new JSONObject();
		if (session == null || names.isEmpty() || session.getClaims() == null) {
			return out;
		}
		if (names.contains(WILDCARD)) {
			out.putAll(session.getClaims());
			return out;
		}
		for (String name: names) {
			if (session.getClaims().containsKey(name)) {
				out.put(name, session.getClaims().get(name));
			}
		}
		return out;
	}
	
	
	/**
	 * Returns the selected claims of the supplied subject session. The
	 * supplier is only called if claims are selected.
	 *
	 * @param sessionSupplier The subject session supplier. Must not be
	 *                        {@code null}.
	 *
	 * @return The selected claims, empty JSON object if none.
	 */
	public JSONObject filter(final Supplier<SubjectSession> sessionSupplier) {
		
		if (names.isEmpty()) {
			return new JSONObject();
		}
		return filter(sessionSupplier.get());
	}
	
	
	@Override
	public String toString() {
		return names.isEmpty() ? "none" : String.join(", ", names);
	}
}
