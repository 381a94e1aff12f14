// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk.id;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

import net.minidev.json.JSONObject;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;

/** Actor in an impersonation or delegation chain, the "act" claim of RFC 8693. */
public final class Actor implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Subject subject;
	private final Issuer issuer;
	private final Actor parent;

	public Actor(final Subject subject) { this(subject, null, null); }

	public Actor(final Subject subject, final Issuer issuer, final Actor parent) {
		this.subject = Objects.requireNonNull(subject);
		this.issuer = issuer;
		this.parent = parent;
	}

	public Subject getSubject() { return subject; }

	public Issuer getIssuer() { return issuer; }

	public JSONObject toJSONObject() {
		JSONObject o = new JSONObject();
		o.put("sub", subject.getValue());
		if (issuer != null) o.put("iss", issuer.getValue());
		if (parent != null) o.put("act", parent.toJSONObject());
		return o;
	}

	/** Parses an actor from its JSON object (with nested "act" as parent). */
	public static Actor parse(final JSONObject o) throws ParseException {
		Subject sub = new Subject(JSONObjectUtils.getNonBlankString(o, "sub"));
		String iss = JSONObjectUtils.getString(o, "iss", null);
		Actor parent = o.get("act") != null ? parse(JSONObjectUtils.getJSONObject(o, "act")) : null;
		return new Actor(sub, iss != null ? new Issuer(iss) : null, parent);
	}

	/** Parses the top-level "act" member of the given claims object, null if none. */
	public static Actor parseTopLevel(final Map<String, Object> claims) throws ParseException {
		Object act = claims.get("act");
		if (act == null) return null;
		if (!(act instanceof Map)) throw new ParseException("The act claim must be a JSON object");
		JSONObject o = new JSONObject();
		for (Map.Entry<?, ?> en : ((Map<?, ?>) act).entrySet()) o.put(String.valueOf(en.getKey()), en.getValue());
		return parse(o);
	}

	@Override
	public String toString() { return toJSONObject().toJSONString(); }

	@Override
	public boolean equals(final Object o) {
		if (!(o instanceof Actor)) return false;
		Actor a = (Actor) o;
		return subject.equals(a.subject) && Objects.equals(issuer, a.issuer) && Objects.equals(parent, a.parent);
	}

	@Override
	public int hashCode() { return Objects.hash(subject, issuer, parent); }
}
