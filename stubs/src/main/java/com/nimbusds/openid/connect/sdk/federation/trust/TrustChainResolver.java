// Stand-in for the maker's OpenID Connect SDK class of this name (only the members this project calls).
package com.nimbusds.openid.connect.sdk.federation.trust;

import java.net.URI;
import java.util.*;

import net.minidev.json.JSONObject;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.openid.connect.sdk.federation.entities.EntityID;
import com.nimbusds.openid.connect.sdk.federation.entities.EntityStatement;
import com.nimbusds.openid.connect.sdk.federation.entities.FederationMetadataType;
import com.nimbusds.openid.connect.sdk.federation.trust.constraints.TrustChainConstraints;

/**
 * Resolves the trust chains from a leaf entity to the configured trust
 * anchors by following the authority hints (OpenID Federation 1.0, 10).
 * A trust anchor given without JWK set is trusted with the keys of its
 * own entity configuration.
 */
public class TrustChainResolver {

	private final Map<EntityID, JWKSet> trustAnchors;

	private final TrustChainConstraints constraints;

	private final EntityStatementRetriever retriever;

	public TrustChainResolver(final Map<EntityID, JWKSet> trustAnchors, final TrustChainConstraints constraints, final EntityStatementRetriever retriever) {
		this.trustAnchors = trustAnchors != null ? new HashMap<>(trustAnchors) : Map.of();
		this.constraints = constraints != null ? constraints : new TrustChainConstraints(-1, null, null);
		this.retriever = retriever;
	}

	public EntityStatementRetriever getEntityStatementRetriever() {
		return retriever;
	}

	/** Fetches the target's entity configuration, validates its metadata and resolves its trust chains. */
	public TrustChainSet resolveTrustChains(final EntityID target, final EntityMetadataValidator validator)
		throws ResolveException, InvalidEntityMetadataException {
		EntityStatement leaf = retriever.fetchEntityConfiguration(target);
		if (validator != null) {
			validator.validate(leaf.getEntityID(), leaf.getClaimsSet().getMetadata(validator.getType()));
		}
		return resolveTrustChains(leaf);
	}

	/** Resolves the trust chains of the given leaf entity configuration. */
	public TrustChainSet resolveTrustChains(final EntityStatement leafConfig) throws ResolveException {
		if (trustAnchors.isEmpty()) {
			throw new ResolveException("No trust anchors");
		}
		try {
			leafConfig.verifySignatureOfSelfStatement();
		} catch (JOSEException e) {
			throw new ResolveException("Invalid entity configuration of " + leafConfig.getEntityID() + ": " + e.getMessage(), e);
		}
		if (!constraints.isPermitted(leafConfig.getEntityID())) {
			throw new ResolveException("Entity ID " + leafConfig.getEntityID() + " not permitted by the naming constraints");
		}
		TrustChainSet chains = new TrustChainSet();
		List<String> errors = new ArrayList<>();
		List<EntityStatement> path = new ArrayList<>();
		path.add(leafConfig);
		climb(leafConfig, path, new HashSet<>(Set.of(leafConfig.getEntityID())), chains, errors);
		if (chains.isEmpty()) {
			throw new ResolveException("No trust chain to a trust anchor for " + leafConfig.getEntityID() + (errors.isEmpty() ? "" : ": " + String.join("; ", errors)));
		}
		return chains;
	}

	private void climb(final EntityStatement subjectConfig, final List<EntityStatement> path, final Set<EntityID> visited,
			   final TrustChainSet chains, final List<String> errors) {
		List<EntityID> hints = subjectConfig.getClaimsSet().getAuthorityHints();
		if (hints == null || hints.isEmpty()) {
			errors.add("No authority hints in entity configuration of " + subjectConfig.getEntityID());
			return;
		}
		for (EntityID hint: hints) {
			if (visited.contains(hint)) {
				continue;
			}
			boolean isAnchor = trustAnchors.containsKey(hint);
			int numIntermediates = path.size() - 1;
			if (!isAnchor && (!constraints.isPermitted(numIntermediates + 1) || !constraints.isPermitted(hint))) {
				continue;
			}
			try {
				EntityStatement superiorConfig = retriever.fetchEntityConfiguration(hint);
				JWKSet anchorKeys = isAnchor ? trustAnchors.get(hint) : null;
				if (anchorKeys != null) {
					superiorConfig.verifySignature(anchorKeys);
				} else {
					superiorConfig.verifySignatureOfSelfStatement();
				}
				JSONObject fedMetadata = superiorConfig.getClaimsSet().getMetadata(FederationMetadataType.FEDERATION_ENTITY);
				Object fetch = fedMetadata != null ? fedMetadata.get("federation_fetch_endpoint") : null;
				if (!(fetch instanceof String)) {
					throw new ResolveException("No federation_fetch_endpoint for " + hint);
				}
				EntityStatement stmt = retriever.fetchEntityStatement(URI.create((String) fetch), hint, subjectConfig.getEntityID());
				stmt.verifySignature(anchorKeys != null ? anchorKeys : superiorConfig.getClaimsSet().getJWKSet());
				// The subject's configuration must verify with the keys its superior states for it
				subjectConfig.verifySignature(stmt.getClaimsSet().getJWKSet());
				List<EntityStatement> next = new ArrayList<>(path);
				next.add(stmt);
				if (isAnchor) {
					chains.add(new TrustChain(next, hint));
				} else {
					visited.add(hint);
					climb(superiorConfig, next, visited, chains, errors);
					visited.remove(hint);
				}
			} catch (ResolveException | JOSEException e) {
				errors.add(e.getMessage());
			} catch (RuntimeException e) {
				errors.add("Couldn't resolve via " + hint + ": " + e.getMessage());
			}
		}
	}
}
