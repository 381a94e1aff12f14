// Stand-in for the maker's OpenID Connect SDK class of this name (only the members this project calls).
package com.nimbusds.openid.connect.sdk.federation.trust.constraints;

import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import com.nimbusds.openid.connect.sdk.federation.entities.EntityID;

/** Trust chain constraints: max path length and naming constraints (OpenID Federation 1.0, 6.2). */
public final class TrustChainConstraints {

	private final int maxPathLength;
	private final List<EntityIDConstraint> permitted;
	private final List<EntityIDConstraint> excluded;

	/** Creates new constraints; a negative max path length means none. */
	public TrustChainConstraints(final int maxPathLength, final List<EntityIDConstraint> permitted, final List<EntityIDConstraint> excluded) {
		this.maxPathLength = maxPathLength;
		this.permitted = permitted != null ? List.copyOf(permitted) : List.of();
		this.excluded = excluded != null ? List.copyOf(excluded) : List.of();
	}

	public int getMaxPathLength() {
		return maxPathLength;
	}

	public List<EntityIDConstraint> getPermittedEntities() {
		return permitted;
	}

	public List<EntityIDConstraint> getExcludedEntities() {
		return excluded;
	}

	/** Returns {@code true} if the number of intermediates is within the max path length. */
	public boolean isPermitted(final int numIntermediates) {
		return maxPathLength < 0 || numIntermediates <= maxPathLength;
	}

	/** Returns {@code true} if the entity ID passes the naming constraints. */
	public boolean isPermitted(final EntityID entityID) {
		for (EntityIDConstraint c: excluded) {
			if (c.matches(entityID)) {
				return false;
			}
		}
		if (permitted.isEmpty()) {
			return true;
		}
		for (EntityIDConstraint c: permitted) {
			if (c.matches(entityID)) {
				return true;
			}
		}
		return false;
	}

	public JSONObject toJSONObject() {
		JSONObject o = new JSONObject();
		if (maxPathLength >= 0) {
			o.put("max_path_length", maxPathLength);
		}
		JSONObject naming = new JSONObject();
		if (!permitted.isEmpty()) {
			JSONArray a = new JSONArray();
			permitted.forEach(c -> a.add(c.toString()));
			naming.put("permitted", a);
		}
		if (!excluded.isEmpty()) {
			JSONArray a = new JSONArray();
			excluded.forEach(c -> a.add(c.toString()));
			naming.put("excluded", a);
		}
		if (!naming.isEmpty()) {
			o.put("naming_constraints", naming);
		}
		return o;
	}

	@Override
	public String toString() {
		return toJSONObject().toJSONString();
	}
}
