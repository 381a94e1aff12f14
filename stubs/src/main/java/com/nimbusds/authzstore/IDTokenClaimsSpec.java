// Stand-in for the maker's authorisation store class of this name (only the members this project calls).
package com.nimbusds.authzstore;

import java.util.List;
import java.util.Set;

import net.minidev.json.JSONObject;

import com.nimbusds.langtag.LangTag;
import com.nimbusds.openid.connect.sdk.claims.IDTokenClaimsSet;


/**
 * Spec of an ID token to be issued later: the ready claims and the
 * names of the claims still to be sourced.
 */
public final class IDTokenClaimsSpec {

	private final IDTokenClaimsSet readyClaims;
	private final Set<String> claimsToSource;
	private final List<LangTag> claimsToSourceLocales;
	private final JSONObject claimsData;


	public IDTokenClaimsSpec(final IDTokenClaimsSet readyClaims,
				 final Set<String> claimsToSource,
				 final List<LangTag> claimsToSourceLocales,
				 final JSONObject claimsData) {
		this.readyClaims = java.util.Objects.requireNonNull(readyClaims);
		this.claimsToSource = claimsToSource;
		this.claimsToSourceLocales = claimsToSourceLocales;
		this.claimsData = claimsData;
	}

	/** The ready claims (mutable). */
	public IDTokenClaimsSet getReadyClaims() { return readyClaims; }

	public Set<String> getClaimsToSource() { return claimsToSource; }

	public List<LangTag> getClaimsToSourceLocales() { return claimsToSourceLocales; }

	public JSONObject getClaimsData() { return claimsData; }
}
