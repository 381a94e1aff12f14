// Stand-in for the maker's OpenID Connect SDK class of this name (only the members this project calls).
package com.nimbusds.openid.connect.sdk.federation.entities;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.openid.connect.sdk.claims.ClaimsSet;
import com.nimbusds.openid.connect.sdk.federation.policy.MetadataPolicy;
import com.nimbusds.openid.connect.sdk.federation.trust.constraints.TrustChainConstraints;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;

/** Claims of an entity statement (OpenID Federation 1.0, 3). */
public class EntityStatementClaimsSet extends ClaimsSet {

	/** Creates a new entity statement claims set; the JWK set is published with public keys only. */
	public EntityStatementClaimsSet(final Issuer iss, final Subject sub, final Date iat, final Date exp, final JWKSet jwks) {
		setIssuer(iss);
		setClaim("sub", sub);
		setDateClaim("iat", iat);
		setDateClaim("exp", exp);
		if (jwks != null) {
			setClaim("jwks", new JSONObject(jwks.toJSONObject(true)));
		}
	}

	private EntityStatementClaimsSet(final Map<String, Object> json) throws ParseException {
		super(json);
		ensure("iss", "sub", "iat", "exp");
		if (getIssuer() == null || getSubject() == null || getDateClaim("iat") == null || getDateClaim("exp") == null) {
			throw new ParseException("Invalid entity statement: iss, sub, iat and exp required");
		}
		if (getClaim("jwks") != null && !(getClaim("jwks") instanceof Map)) {
			throw new ParseException("Invalid entity statement jwks claim");
		}
	}

	/** Parses an entity statement claims set from a JWT claims set. */
	public static EntityStatementClaimsSet parse(final JWTClaimsSet jwtClaims) throws ParseException {
		JSONObject o = new JSONObject();
		jwtClaims.getClaims().forEach((k, v) -> o.put(k, v instanceof Date ? ((Date) v).getTime() / 1000L : v));
		return new EntityStatementClaimsSet(o);
	}

	/** Returns {@code true} for an entity configuration (iss = sub). */
	public boolean isSelfStatement() {
		return getIssuer().getValue().equals(getSubject().getValue());
	}

	public Date getExpirationTime() {
		return getDateClaim("exp");
	}

	/** Returns the public JWK set, {@code null} if none or invalid. */
	public JWKSet getJWKSet() {
		Object o = getClaim("jwks");
		if (!(o instanceof Map)) {
			return null;
		}
		try {
			return JWKSet.parse(new JSONObject(castMap(o)).toJSONString());
		} catch (java.text.ParseException e) {
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> castMap(final Object o) {
		return (Map<String, Object>) o;
	}

	public List<EntityID> getAuthorityHints() {
		List<String> list = getStringListClaim("authority_hints");
		if (list == null) {
			return null;
		}
		List<EntityID> out = new ArrayList<>();
		for (String s: list) {
			try {
				out.add(EntityID.parse(s));
			} catch (ParseException e) {
				// skip invalid hint
			}
		}
		return out;
	}

	public void setAuthorityHints(final List<EntityID> hints) {
		setClaim("authority_hints", hints);
	}

	/** Returns the metadata for the entity type, {@code null} if none. */
	public JSONObject getMetadata(final FederationMetadataType type) {
		Object md = getClaim("metadata");
		if (!(md instanceof Map)) {
			return null;
		}
		Object o = ((Map<?, ?>) md).get(type.getValue());
		return o instanceof Map ? new JSONObject(castMap(o)) : null;
	}

	/** Sets the metadata for the entity type; {@code null} removes it. */
	public void setMetadata(final FederationMetadataType type, final JSONObject metadata) {
		JSONObject md = getClaim("metadata") instanceof Map ? new JSONObject(castMap(getClaim("metadata"))) : new JSONObject();
		if (metadata == null) {
			md.remove(type.getValue());
		} else {
			md.put(type.getValue(), metadata);
		}
		setClaim("metadata", md.isEmpty() ? null : md);
	}

	public void setOPMetadata(final OIDCProviderMetadata opMetadata) {
		setMetadata(FederationMetadataType.OPENID_PROVIDER, opMetadata != null ? opMetadata.toJSONObject() : null);
	}

	/** Sets the federation_entity metadata; its trust marks go into the trust_marks claim. */
	public void setFederationEntityMetadata(final FederationEntityMetadata metadata) {
		setMetadata(FederationMetadataType.FEDERATION_ENTITY, metadata != null ? metadata.toJSONObject() : null);
		List<SignedJWT> marks = metadata != null ? metadata.getTrustMarks() : null;
		if (marks == null || marks.isEmpty()) {
			setClaim("trust_marks", null);
			return;
		}
		JSONArray a = new JSONArray();
		for (SignedJWT jwt: marks) {
			JSONObject tm = new JSONObject();
			try {
				Object type = jwt.getJWTClaimsSet().getClaim("trust_mark_type");
				tm.put("trust_mark_type", type != null ? type : jwt.getJWTClaimsSet().getClaim("id"));
			} catch (java.text.ParseException e) {
				// leave the type out
			}
			tm.put("trust_mark", jwt.serialize());
			a.add(tm);
		}
		setClaim("trust_marks", a);
	}

	public void setConstraints(final TrustChainConstraints constraints) {
		setClaim("constraints", constraints != null ? constraints.toJSONObject() : null);
	}

	/** Returns the metadata policy for the entity type, {@code null} if none. */
	public JSONObject getMetadataPolicyJSONObject(final FederationMetadataType type) {
		Object mp = getClaim("metadata_policy");
		if (!(mp instanceof Map)) {
			return null;
		}
		Object o = ((Map<?, ?>) mp).get(type.getValue());
		return o instanceof Map ? new JSONObject(castMap(o)) : null;
	}

	public void setMetadataPolicy(final FederationMetadataType type, final MetadataPolicy policy) {
		JSONObject mp = getClaim("metadata_policy") instanceof Map ? new JSONObject(castMap(getClaim("metadata_policy"))) : new JSONObject();
		if (policy == null) {
			mp.remove(type.getValue());
		} else {
			mp.put(type.getValue(), policy.toJSONObject());
		}
		setClaim("metadata_policy", mp.isEmpty() ? null : mp);
	}

	/** Sets the trust anchor of an explicit registration response (trust_anchor). */
	public void setTrustAnchorID(final EntityID trustAnchor) {
		setClaim("trust_anchor", trustAnchor);
	}
}
