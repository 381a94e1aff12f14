// Stand-in for the maker's OpenID Connect SDK class of this name (only the members this project calls).
package com.nimbusds.openid.connect.sdk;

import java.util.*;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.ResponseType;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.openid.connect.sdk.assurance.claims.VerifiedClaimsSetRequest;
import com.nimbusds.openid.connect.sdk.assurance.request.VerificationSpec;
import com.nimbusds.openid.connect.sdk.claims.ClaimsSetRequest;

/** The claims request parameter (OIDC Core 5.5), with verified claims (OpenID Connect for Identity Assurance 1.0). Immutable. */
public class OIDCClaimsRequest {

	private final ClaimsSetRequest idToken;
	private final ClaimsSetRequest userInfo;
	private final List<VerifiedClaimsSetRequest> idTokenVerified;
	private final List<VerifiedClaimsSetRequest> userInfoVerified;

	/** Creates a new empty claims request. */
	public OIDCClaimsRequest() {
		this(null, null, List.of(), List.of());
	}

	private OIDCClaimsRequest(final ClaimsSetRequest idToken, final ClaimsSetRequest userInfo,
				  final List<VerifiedClaimsSetRequest> idTokenVerified, final List<VerifiedClaimsSetRequest> userInfoVerified) {
		this.idToken = idToken;
		this.userInfo = userInfo;
		this.idTokenVerified = idTokenVerified != null ? List.copyOf(idTokenVerified) : List.of();
		this.userInfoVerified = userInfoVerified != null ? List.copyOf(userInfoVerified) : List.of();
	}

	/** Returns the ID token claims request, {@code null} if none. */
	public ClaimsSetRequest getIDTokenClaimsRequest() {
		return idToken;
	}

	/** Returns the UserInfo claims request, {@code null} if none. */
	public ClaimsSetRequest getUserInfoClaimsRequest() {
		return userInfo;
	}

	/** Returns the ID token verified claims requests, empty list if none. */
	public List<VerifiedClaimsSetRequest> getIDTokenVerifiedClaimsRequestList() {
		return idTokenVerified;
	}

	/** Returns the UserInfo verified claims requests, empty list if none. */
	public List<VerifiedClaimsSetRequest> getUserInfoVerifiedClaimsRequestList() {
		return userInfoVerified;
	}

	/** Returns the ID token verified claims requests with typed verification element, empty list if none. */
	public List<com.nimbusds.openid.connect.sdk.assurance.request.VerifiedClaimsSetRequest> getIDTokenVerifiedClaimsRequests() {
		return toTyped(idTokenVerified);
	}

	/** Returns the UserInfo verified claims requests with typed verification element, empty list if none. */
	public List<com.nimbusds.openid.connect.sdk.assurance.request.VerifiedClaimsSetRequest> getUserInfoVerifiedClaimsRequests() {
		return toTyped(userInfoVerified);
	}

	private static List<com.nimbusds.openid.connect.sdk.assurance.request.VerifiedClaimsSetRequest> toTyped(final List<VerifiedClaimsSetRequest> in) {
		List<com.nimbusds.openid.connect.sdk.assurance.request.VerifiedClaimsSetRequest> out = new ArrayList<>();
		for (VerifiedClaimsSetRequest r: in) {
			out.add(new com.nimbusds.openid.connect.sdk.assurance.request.VerifiedClaimsSetRequest(r.getEntries(), new VerificationSpec(r.getVerificationJSONObject())));
		}
		return out;
	}

	public OIDCClaimsRequest withIDTokenClaimsRequest(final ClaimsSetRequest r) {
		return new OIDCClaimsRequest(r, userInfo, idTokenVerified, userInfoVerified);
	}

	public OIDCClaimsRequest withUserInfoClaimsRequest(final ClaimsSetRequest r) {
		return new OIDCClaimsRequest(idToken, r, idTokenVerified, userInfoVerified);
	}

	public OIDCClaimsRequest withIDTokenVerifiedClaimsRequestList(final List<VerifiedClaimsSetRequest> list) {
		return new OIDCClaimsRequest(idToken, userInfo, list, userInfoVerified);
	}

	public OIDCClaimsRequest withUserInfoVerifiedClaimsRequestList(final List<VerifiedClaimsSetRequest> list) {
		return new OIDCClaimsRequest(idToken, userInfo, idTokenVerified, list);
	}

	private static JSONObject memberJSON(final ClaimsSetRequest r, final List<VerifiedClaimsSetRequest> verified) {
		if (r == null && verified.isEmpty()) {
			return null;
		}
		JSONObject o = r != null ? r.toJSONObject() : new JSONObject();
		if (verified.size() == 1) {
			o.put("verified_claims", verified.get(0).toJSONObject());
		} else if (verified.size() > 1) {
			JSONArray a = new JSONArray();
			verified.forEach(v -> a.add(v.toJSONObject()));
			o.put("verified_claims", a);
		}
		return o;
	}

	/** Returns the claims request JSON object. */
	public JSONObject toJSONObject() {
		JSONObject o = new JSONObject();
		JSONObject it = memberJSON(idToken, idTokenVerified);
		if (it != null) {
			o.put("id_token", it);
		}
		JSONObject ui = memberJSON(userInfo, userInfoVerified);
		if (ui != null) {
			o.put("userinfo", ui);
		}
		return o;
	}

	@Override
	public String toString() {
		return toJSONObject().toJSONString();
	}

	@SuppressWarnings("unchecked")
	private static List<VerifiedClaimsSetRequest> parseVerified(final Object vc) throws ParseException {
		List<VerifiedClaimsSetRequest> list = new ArrayList<>();
		if (vc == null) {
			return list;
		}
		if (vc instanceof Map) {
			list.add(VerifiedClaimsSetRequest.parse((Map<String, Object>) vc));
		} else if (vc instanceof List) {
			for (Object o: (List<?>) vc) {
				if (!(o instanceof Map)) {
					throw new ParseException("Invalid verified_claims element");
				}
				list.add(VerifiedClaimsSetRequest.parse((Map<String, Object>) o));
			}
		} else {
			throw new ParseException("Invalid verified_claims: must be a JSON object or array");
		}
		return list;
	}

	/** Parses a claims request JSON object. */
	@SuppressWarnings("unchecked")
	public static OIDCClaimsRequest parse(final JSONObject json) throws ParseException {
		ClaimsSetRequest[] sets = new ClaimsSetRequest[2];
		List<List<VerifiedClaimsSetRequest>> verified = new ArrayList<>();
		String[] members = {"id_token", "userinfo"};
		for (int i = 0; i < 2; i++) {
			Object m = json.get(members[i]);
			if (m == null) {
				verified.add(List.of());
				continue;
			}
			if (!(m instanceof Map)) {
				throw new ParseException("Invalid claims request: the " + members[i] + " member must be a JSON object");
			}
			Map<String, Object> map = (Map<String, Object>) m;
			verified.add(parseVerified(map.get("verified_claims")));
			ClaimsSetRequest r = ClaimsSetRequest.parse(map);
			sets[i] = r.getEntries().isEmpty() && map.containsKey("verified_claims") ? null : r;
		}
		return new OIDCClaimsRequest(sets[0], sets[1], verified.get(0), verified.get(1));
	}

	/** Parses a claims request JSON object string. */
	public static OIDCClaimsRequest parse(final String json) throws ParseException {
		try {
			Object o = new net.minidev.json.parser.JSONParser(net.minidev.json.parser.JSONParser.MODE_JSON_SIMPLE).parse(json);
			if (!(o instanceof JSONObject)) {
				throw new ParseException("The claims request must be a JSON object");
			}
			return parse((JSONObject) o);
		} catch (net.minidev.json.parser.ParseException e) {
			throw new ParseException("Invalid claims request JSON: " + e.getMessage(), e);
		}
	}

	/** Resolves the claims request implied by the scope, merged with the explicit claims request. */
	public static OIDCClaimsRequest resolve(final ResponseType rt, final Scope scope, final OIDCClaimsRequest claimsRequest) {
		return resolve(rt, scope, claimsRequest, null);
	}

	/**
	 * Resolves the claims request implied by the scope (standard OpenID and
	 * custom scope values), merged with the explicit claims request. Scope
	 * claims go to the ID token when the response type issues no access
	 * token (id_token only), else to UserInfo (OIDC Core 5.4).
	 */
	public static OIDCClaimsRequest resolve(final ResponseType rt, final Scope scope, final OIDCClaimsRequest claimsRequest,
						final Map<Scope.Value, Set<String>> customClaims) {
		Set<String> scopeClaims = OIDCScopeValue.resolveClaimNames(scope, customClaims);
		OIDCClaimsRequest cr = claimsRequest != null ? claimsRequest : new OIDCClaimsRequest();
		if (scopeClaims.isEmpty()) {
			return cr;
		}
		boolean toIDToken = rt != null && rt.contains(OIDCResponseTypeValue.ID_TOKEN) && !rt.contains(ResponseType.Value.TOKEN) && !rt.contains(ResponseType.Value.CODE);
		ClaimsSetRequest base = toIDToken ? cr.getIDTokenClaimsRequest() : cr.getUserInfoClaimsRequest();
		ClaimsSetRequest merged = new ClaimsSetRequest();
		for (String name: scopeClaims) {
			merged = merged.add(name);
		}
		if (base != null) {
			for (ClaimsSetRequest.Entry e: base.getEntries()) {
				merged = merged.add(e);
			}
		}
		return toIDToken ? cr.withIDTokenClaimsRequest(merged) : cr.withUserInfoClaimsRequest(merged);
	}
}
