// Stand-in for the maker's OpenID Connect SDK class of this name (only the members this project calls).
package com.nimbusds.openid.connect.sdk.federation.trust;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

import net.minidev.json.JSONObject;

import com.nimbusds.openid.connect.sdk.federation.entities.EntityID;
import com.nimbusds.openid.connect.sdk.federation.entities.EntityStatement;
import com.nimbusds.openid.connect.sdk.federation.entities.FederationMetadataType;
import com.nimbusds.openid.connect.sdk.federation.policy.MetadataPolicy;
import com.nimbusds.openid.connect.sdk.federation.policy.language.PolicyViolationException;

/**
 * A resolved trust chain: the leaf entity configuration followed by the
 * subordinate statements up to the one issued by the trust anchor
 * (OpenID Federation 1.0, 4).
 */
public final class TrustChain {

	private final List<EntityStatement> statements;

	private final EntityID trustAnchor;

	/** Creates a trust chain from the leaf configuration and the superior statements, leaf first. */
	public TrustChain(final List<EntityStatement> statements, final EntityID trustAnchor) {
		if (statements.size() < 2) {
			throw new IllegalArgumentException("A trust chain has the leaf configuration and at least one superior statement");
		}
		this.statements = List.copyOf(statements);
		this.trustAnchor = trustAnchor;
	}

	public EntityStatement getLeafConfiguration() {
		return statements.get(0);
	}

	public EntityStatement getLeafSelfStatement() {
		return statements.get(0);
	}

	public EntityID getTrustAnchorEntityID() {
		return trustAnchor;
	}

	/** Returns the number of statements in the chain. */
	public int length() {
		return statements.size();
	}

	/** Iterates the statements from the leaf configuration up. */
	public Iterator<EntityStatement> iteratorFromLeaf() {
		return statements.iterator();
	}

	/** Returns the earliest expiration time of the statements in the chain. */
	public Date resolveExpirationTime() {
		Date min = null;
		for (EntityStatement s: statements) {
			Date exp = s.getClaimsSet().getExpirationTime();
			if (exp != null && (min == null || exp.before(min))) {
				min = exp;
			}
		}
		return min;
	}

	/** Combines the metadata policies of the superior statements for the type, from the trust anchor down. */
	public MetadataPolicy resolveCombinedMetadataPolicy(final FederationMetadataType type) throws PolicyViolationException {
		MetadataPolicy combined = new MetadataPolicy();
		for (int i = statements.size() - 1; i >= 1; i--) {
			JSONObject json = statements.get(i).getClaimsSet().getMetadataPolicyJSONObject(type);
			if (json != null) {
				combined = MetadataPolicy.combine(combined, MetadataPolicy.parse(json));
			}
		}
		return combined;
	}
}
