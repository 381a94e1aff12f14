// Stand-in for the maker's OpenID Connect SDK class of this name (only the members this project calls).
package com.nimbusds.openid.connect.sdk.assurance.claims;

import java.util.Collection;
import java.util.Map;

import net.minidev.json.JSONObject;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.openid.connect.sdk.claims.ClaimsSetRequest;

/** A verified claims request, an element of the "verified_claims" member (OpenID Connect for Identity Assurance 1.0, 6). */
public class VerifiedClaimsSetRequest extends ClaimsSetRequest {

	private final JSONObject verification;

	/** Creates a new verified claims request with the claim entries and the verification element. */
	public VerifiedClaimsSetRequest(final Collection<ClaimsSetRequest.Entry> entries, final JSONObject verification) {
		super(entries);
		this.verification = verification;
	}

	/** Returns the verification element, {@code null} if none. */
	public JSONObject getVerificationJSONObject() {
		return verification;
	}

	/** Returns the verified claims request JSON object with "verification" and "claims" members. */
	@Override
	public JSONObject toJSONObject() {
		JSONObject o = new JSONObject();
		o.put("verification", verification != null ? verification : new JSONObject());
		o.put("claims", super.toJSONObject());
		return o;
	}

	/** Parses a verified claims request JSON object. */
	@SuppressWarnings("unchecked")
	public static VerifiedClaimsSetRequest parse(final Map<String, Object> json) throws ParseException {
		Object v = json.get("verification");
		Object c = json.get("claims");
		if (!(v instanceof Map)) {
			throw new ParseException("Missing or invalid verified_claims verification element");
		}
		if (!(c instanceof Map) || ((Map<?, ?>) c).isEmpty()) {
			throw new ParseException("Missing or invalid verified_claims claims element");
		}
		return new VerifiedClaimsSetRequest(ClaimsSetRequest.parse((Map<String, Object>) c).getEntries(), new JSONObject((Map<String, Object>) v));
	}
}
