// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk;

import java.util.*;

import net.minidev.json.JSONObject;

import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.auth.X509CertificateConfirmation;
import com.nimbusds.oauth2.sdk.dpop.JWKThumbprintConfirmation;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.oauth2.sdk.id.*;
import com.nimbusds.oauth2.sdk.token.AccessTokenType;

/** Token introspection success response (RFC 7662 section 2.2); a JSON object with "active" and optional members. */
public class TokenIntrospectionSuccessResponse extends TokenIntrospectionResponse implements SuccessResponse {

	private final JSONObject params;

	public TokenIntrospectionSuccessResponse(final JSONObject params) {
		if (!(params.get("active") instanceof Boolean)) throw new IllegalArgumentException("Missing / invalid boolean active parameter");
		this.params = new JSONObject(params);
	}

	public boolean isActive() { return (Boolean) params.get("active"); }

	private String str(final String name) { Object v = params.get(name); return v instanceof String ? (String) v : null; }

	private Date date(final String name) { Object v = params.get(name); return v instanceof Number ? new Date(((Number) v).longValue() * 1000L) : null; }

	public Scope getScope() { return Scope.parse(str("scope")); }

	public ClientID getClientID() { String s = str("client_id"); return s != null ? new ClientID(s) : null; }

	public AccessTokenType getTokenType() { String s = str("token_type"); return s != null ? new AccessTokenType(s) : null; }

	public Date getExpirationTime() { return date("exp"); }

	public Date getIssueTime() { return date("iat"); }

	public Date getNotBeforeTime() { return date("nbf"); }

	public Subject getSubject() { String s = str("sub"); return s != null ? new Subject(s) : null; }

	public List<Audience> getAudience() {
		Object v = params.get("aud");
		if (v instanceof String) return new Audience((String) v).toSingleAudienceList();
		if (v instanceof List) { List<Audience> out = new ArrayList<>(); for (Object o : (List<?>) v) if (o instanceof String) out.add(new Audience((String) o)); return out; }
		return null;
	}

	public Issuer getIssuer() { String s = str("iss"); return s != null ? new Issuer(s) : null; }

	public JWTID getJWTID() { String s = str("jti"); return s != null ? new JWTID(s) : null; }

	private Object cnf(final String member) { Object c = params.get("cnf"); return c instanceof Map ? ((Map<?, ?>) c).get(member) : null; }

	/** The cnf "x5t#S256" confirmation, null if none. */
	public X509CertificateConfirmation getX509CertificateConfirmation() {
		Object v = cnf("x5t#S256");
		return v instanceof String ? new X509CertificateConfirmation(new Base64URL((String) v)) : null;
	}

	/** The cnf "jkt" confirmation (DPoP), null if none. */
	public JWKThumbprintConfirmation getJWKThumbprintConfirmation() {
		Object v = cnf("jkt");
		return v instanceof String ? new JWKThumbprintConfirmation(new Base64URL((String) v)) : null;
	}

	public JSONObject toJSONObject() { return new JSONObject(params); }

	@Override
	public boolean indicatesSuccess() { return true; }

	@Override
	public HTTPResponse toHTTPResponse() {
		HTTPResponse r = new HTTPResponse(HTTPResponse.SC_OK);
		r.setHeader("Content-Type", HTTPResponse.JSON_CONTENT_TYPE);
		r.setCacheControl("no-store");
		r.setContent(params.toJSONString());
		return r;
	}

	public static TokenIntrospectionSuccessResponse parse(final JSONObject o) throws ParseException {
		try {
			return new TokenIntrospectionSuccessResponse(o);
		} catch (IllegalArgumentException e) {
			throw new ParseException(e.getMessage(), e);
		}
	}

	/** Builder of introspection success responses. */
	public static class Builder {

		private final JSONObject params = new JSONObject();

		public Builder(final boolean active) { params.put("active", active); }

		public Builder(final TokenIntrospectionSuccessResponse response) { params.putAll(response.params); }

		private Builder set(final String name, final Object value) {
			if (value == null) params.remove(name); else params.put(name, value);
			return this;
		}

		public Builder scope(final Scope scope) { return set("scope", scope != null ? scope.toString() : null); }

		public Builder clientID(final ClientID id) { return set("client_id", id != null ? id.getValue() : null); }

		public Builder tokenType(final AccessTokenType type) { return set("token_type", type != null ? type.getValue() : null); }

		public Builder expirationTime(final Date exp) { return set("exp", exp != null ? exp.getTime() / 1000L : null); }

		public Builder issueTime(final Date iat) { return set("iat", iat != null ? iat.getTime() / 1000L : null); }

		public Builder subject(final Subject sub) { return set("sub", sub != null ? sub.getValue() : null); }

		public Builder audience(final List<Audience> aud) { return set("aud", aud != null ? Audience.toStringList(aud) : null); }

		public Builder issuer(final Issuer iss) { return set("iss", iss != null ? iss.getValue() : null); }

		public Builder jwtID(final JWTID jti) { return set("jti", jti != null ? jti.getValue() : null); }

		private Builder cnf(final String member, final String value) {
			Map<String, Object> cnf = new JSONObject();
			if (params.get("cnf") instanceof Map) ((Map<?, ?>) params.get("cnf")).forEach((k, v) -> cnf.put(String.valueOf(k), v));
			if (value == null) cnf.remove(member); else cnf.put(member, value);
			return set("cnf", cnf.isEmpty() ? null : cnf);
		}

		public Builder parameter(final String name, final Object value) { return set(name, value); }

		public TokenIntrospectionSuccessResponse build() { return new TokenIntrospectionSuccessResponse(params); }
	}
}
