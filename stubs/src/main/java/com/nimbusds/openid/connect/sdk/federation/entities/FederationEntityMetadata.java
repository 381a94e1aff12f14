// Stand-in for the maker's OpenID Connect SDK class of this name (only the members this project calls).
package com.nimbusds.openid.connect.sdk.federation.entities;

import java.net.URI;
import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import com.nimbusds.jwt.SignedJWT;

/** Metadata of the federation_entity entity type (OpenID Federation 1.0, 5.1.1, 5.2.2). */
public class FederationEntityMetadata {

	private final URI fetchEndpoint;
	private String name;
	private List<String> contacts;
	private URI policyURI;
	private URI homepageURI;
	private List<SignedJWT> trustMarks;

	/** Creates new federation entity metadata with the optional fetch endpoint. */
	public FederationEntityMetadata(final URI federationFetchEndpoint) {
		this.fetchEndpoint = federationFetchEndpoint;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public void setContacts(final List<String> contacts) {
		this.contacts = contacts;
	}

	public void setPolicyURI(final URI policyURI) {
		this.policyURI = policyURI;
	}

	public void setHomepageURI(final URI homepageURI) {
		this.homepageURI = homepageURI;
	}

	/** Sets the trust marks of the entity, published in the entity configuration's trust_marks claim. */
	public void setTrustMarks(final List<SignedJWT> trustMarks) {
		this.trustMarks = trustMarks;
	}

	public List<SignedJWT> getTrustMarks() {
		return trustMarks;
	}

	public JSONObject toJSONObject() {
		JSONObject o = new JSONObject();
		if (fetchEndpoint != null) {
			o.put("federation_fetch_endpoint", fetchEndpoint.toString());
		}
		if (name != null) {
			o.put("organization_name", name);
		}
		if (contacts != null) {
			o.put("contacts", toJSONArray(contacts));
		}
		if (policyURI != null) {
			o.put("policy_uri", policyURI.toString());
		}
		if (homepageURI != null) {
			o.put("homepage_uri", homepageURI.toString());
		}
		return o;
	}

	private static JSONArray toJSONArray(final java.util.Collection<?> c) {
		JSONArray a = new JSONArray();
		a.addAll(c);
		return a;
	}
}
