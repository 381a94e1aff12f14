// Stand-in for the maker's OpenID Connect SDK class of this name (only the members this project calls).
package com.nimbusds.openid.connect.sdk.federation.policy.factories;

import java.util.Map;
import java.util.Objects;

import net.minidev.json.JSONObject;

import com.nimbusds.openid.connect.sdk.federation.policy.MetadataPolicy;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;

/**
 * Formulates the RP metadata policy of an explicit registration response:
 * "value" operators turning the requested metadata into the registered
 * one, with the issued client_id (and client_secret).
 */
public class DefaultRPMetadataPolicyFactory {

	public MetadataPolicy create(final OIDCClientMetadata requested, final OIDCClientInformation registered) throws PolicyFormulationException {
		if (registered == null || registered.getOIDCMetadata() == null) {
			throw new PolicyFormulationException("Missing registered client information");
		}
		JSONObject req = requested != null ? requested.toJSONObject() : new JSONObject();
		JSONObject reg = registered.getOIDCMetadata().toJSONObject();
		MetadataPolicy policy = new MetadataPolicy();
		for (Map.Entry<String, Object> en: reg.entrySet()) {
			if (!Objects.equals(String.valueOf(en.getValue()), String.valueOf(req.get(en.getKey())))) {
				policy.put(en.getKey(), Map.of("value", en.getValue()));
			}
		}
		for (String name: req.keySet()) {
			if (!reg.containsKey(name)) {
				java.util.HashMap<String, Object> op = new java.util.HashMap<>();
				op.put("value", null);
				policy.put(name, op);
			}
		}
		policy.put("client_id", Map.of("value", registered.getID().getValue()));
		if (registered.getSecret() != null) {
			policy.put("client_secret", Map.of("value", registered.getSecret().getValue()));
		}
		return policy;
	}
}
