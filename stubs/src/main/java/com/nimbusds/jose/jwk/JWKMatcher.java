// Stand-in for the maker's JOSE library class of this name (only the members this project calls).
package com.nimbusds.jose.jwk;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import com.nimbusds.jose.Algorithm;
import com.nimbusds.jose.util.Base64URL;

/** Criteria a JWK must meet; an unset criterion matches any key. */
public class JWKMatcher {

	private final Set<KeyType> types;
	private final Set<KeyUse> uses;
	private final Set<Algorithm> algs;
	private final Set<String> ids;
	private final Set<Curve> curves;
	private final Set<Base64URL> x5t256s;
	private final boolean privateOnly, publicOnly, withX5C;

	private JWKMatcher(final Builder b) {
		types = b.types; uses = b.uses; algs = b.algs; ids = b.ids; curves = b.curves; x5t256s = b.x5t256s;
		privateOnly = b.privateOnly; publicOnly = b.publicOnly; withX5C = b.withX5C;
	}

	private static <T> boolean ok(final Set<T> allowed, final T value) {
		return allowed == null || allowed.contains(value);
	}

	public boolean matches(final JWK key) {
		if (!ok(types, key.getKeyType()) || !ok(uses, key.getKeyUse()) || !ok(algs, key.getAlgorithm()) || !ok(ids, key.getKeyID()))
			return false;
		if (privateOnly && !key.isPrivate()) return false;
		if (publicOnly && key.isPrivate()) return false;
		if (withX5C && (key.getX509CertChain() == null || key.getX509CertChain().isEmpty())) return false;
		if (curves != null) {
			Curve crv = key instanceof ECKey ? ((ECKey) key).getCurve() : key instanceof OctetKeyPair ? ((OctetKeyPair) key).getCurve() : null;
			if (!curves.contains(crv)) return false;
		}
		return ok(x5t256s, key.getX509CertSHA256Thumbprint());
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		append(sb, "kty", types);
		append(sb, "use", uses);
		append(sb, "alg", algs);
		append(sb, "kid", ids);
		append(sb, "crv", curves);
		append(sb, "x5t#S256", x5t256s);
		if (privateOnly) sb.append("private_only=true ");
		if (publicOnly) sb.append("public_only=true ");
		if (withX5C) sb.append("has_x5c=true ");
		return sb.toString().trim();
	}

	private static void append(final StringBuilder sb, final String name, final Set<?> values) {
		if (values != null) sb.append(name).append('=').append(values.size() == 1 ? String.valueOf(values.iterator().next()) : values.toString()).append(' ');
	}

	/** Builder of JWK matchers. */
	public static class Builder {

		private Set<KeyType> types;
		private Set<KeyUse> uses;
		private Set<Algorithm> algs;
		private Set<String> ids;
		private Set<Curve> curves;
		private Set<Base64URL> x5t256s;
		private boolean privateOnly, publicOnly, withX5C;

		public Builder() {}

		@SafeVarargs
		private static <T> Set<T> set(final T... values) {
			return values == null ? null : new HashSet<>(Arrays.asList(values));
		}

		/** Null means any key type. */
		public Builder keyType(final KeyType kty) { types = kty == null ? null : set(kty); return this; }
		public Builder keyTypes(final KeyType... kty) { types = set(kty); return this; }
		public Builder keyTypes(final Set<KeyType> kty) { types = kty; return this; }
		/** A null value means the key use may also be unspecified. */
		public Builder keyUse(final KeyUse use) { uses = use == null ? null : set(use); return this; }
		public Builder keyUses(final KeyUse... use) { uses = set(use); return this; }
		public Builder keyUses(final Set<KeyUse> use) { uses = use; return this; }
		public Builder algorithm(final Algorithm alg) { algs = alg == null ? null : set(alg); return this; }
		public Builder algorithms(final Algorithm... alg) { algs = set(alg); return this; }
		public Builder keyID(final String kid) { ids = kid == null ? null : set(kid); return this; }
		public Builder keyIDs(final String... kid) { ids = set(kid); return this; }
		public Builder curve(final Curve crv) { curves = crv == null ? null : set(crv); return this; }
		public Builder curves(final Curve... crv) { curves = set(crv); return this; }
		public Builder curves(final Set<Curve> crv) { curves = crv; return this; }
		public Builder x509CertSHA256Thumbprint(final Base64URL t) { x5t256s = t == null ? null : set(t); return this; }
		public Builder privateOnly(final boolean b) { privateOnly = b; return this; }
		public Builder publicOnly(final boolean b) { publicOnly = b; return this; }
		public Builder hasX509CertChain(final boolean b) { withX5C = b; return this; }

		public JWKMatcher build() {
			return new JWKMatcher(this);
		}
	}
}
