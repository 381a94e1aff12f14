package com.nimbusds.openid.connect.provider.logout.endpoint;

import com.nimbusds.common.id.SID;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.util.DateUtils;
import com.nimbusds.langtag.LangTag;
import com.nimbusds.langtag.LangTagException;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.State;
import com.nimbusds.openid.connect.provider.ProviderException;

import java.net.URI;
import java.text.ParseException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Logout (end-session) endpoint session.
 */
@Immutable
public final class LogoutSession {
	
	
	/**
	 * The subject (user) session identifier.
	 */
	private final SID subjectSID;
	
	
	/**
	 * The client ID.
	 */
	private final @Nullable ClientID clientID;
	
	
	/**
	 * The post-logout redirect URI, {@code null} if not requested.
	 */
	private final @Nullable URI postLogoutRedirectURI;
	
	
	/**
	 * The state, {@code null} if not specified.
	 */
	private final @Nullable State state;
	
	
	/**
	 * The end-user's preferred UI locales, {@code null} if not specified.
	 */
	private final @Nullable List<LangTag> uiLocales;
	
	
	/**
	 * The expiration date.
	 */
	private final Date exp;
	
	
	/**
	 * Creates a new logout (end-session) session instance from just a
	 * subject session identifier. Used to initiate logout process by the
	 * OpenID Provider.
	 *
	 * @param subjectSID The subject session identifier. Must not be
	 *                   {@code null}.
	 * @param uiLocales  The end-user's preferred UI locales, {@code null}
	 *                   if not specified.
	 * @param exp        The expiration date. Must not be {@code null}.
	 */
	public LogoutSession(final SID subjectSID, final @Nullable List<LangTag> uiLocales, final Date exp) {
		// An OP-initiated session has no client, redirect URI or state.
		this(subjectSID, null, null, null, uiLocales, exp);
	}
	
	
	/**
	 * Creates a new logout (end-session) session instance. Used to
	 * initiate logout process by the Relying Party.
	 *
	 * @param subjectSID           The subject session identifier. Must
	 *                             not be {@code null}.
	 * @param clientID             The client ID, {@code null} if the
	 *                             session is initiated by the OpenID
	 *                             Provider.
	 * @param postLogoutRedirectURI The post-logout redirect URI,
	 *                              {@code null} if not requested.
	 * @param state                The state, {@code null} if not
	 *                             specified.
	 * @param uiLocales            The end-user's preferred UI locales,
	 *                             {@code null} if not specified.
	 * @param exp                  The expiration date. Must not be
	 *                             {@code null}.
	 */
	public LogoutSession(final SID subjectSID,
			     final @Nullable ClientID clientID,
			     final @Nullable URI postLogoutRedirectURI,
			     final @Nullable State state,
			     final @Nullable List<LangTag> uiLocales,
			     final Date exp) {
		// Both subject SID and expiration are required, so a session can always be serialised with
		// sub_sid and exp.
		if (subjectSID == null) {
			throw new IllegalArgumentException("The subject SID must not be null");
		}
		this.subjectSID = subjectSID;
		
		this.clientID = clientID;
		
		this.postLogoutRedirectURI = postLogoutRedirectURI;
		
		this.state = state;
		
		this.uiLocales = uiLocales;
		
		if (exp == null) {
			throw new IllegalArgumentException("The expiration must not be null");
		}
		this.exp = exp;
	}
	
	
	/**
	 * Returns the subject (user) session identifier.
	 *
	 * @return The subject session identifier.
	 */
	public SID getSubjectSID() {
		return subjectSID;
	}
	
	
	/**
	 * Returns the client ID.
	 *
	 * @return The client ID, {@code null} if the session is initiated by
	 *         the OpenID Provider.
	 */
	public @Nullable ClientID getClientID() {
		return clientID;
	}
	
	
	/**
	 * Returns the post-logout redirect URI.
	 *
	 * @return The post-logout redirect URI, {@code null} if not requested.
	 */
	public @Nullable URI getPostLogoutRedirectURI() {
		return postLogoutRedirectURI;
	}
	
	
	/**
	 * Returns the state.
	 *
	 * @return The state, {@code null} if not specified.
	 */
	public @Nullable State getState() {
		return state;
	}
	
	
	/**
	 * Returns the end-user's preferred UI locales.
	 *
	 * @return The UI locales, {@code null} if not specified.
	 */
	public @Nullable List<LangTag> getUILocales() {
		return uiLocales;
	}
	
	
	/**
	 * Returns the expiration date.
	 *
	 * @return The expiration date.
	 */
	public Date getExpiration() {
		return exp;
	}
	
	
	/**
	 * Returns the JSON object representation of this logout
	 * (end-session) session.
	 *
	 * @return The JSON object representation, suitable for a JWT claims
	 *         set.
	 */
	public JSONObject toJSONObject() {
		
		JSONObject o = new JSONObject();
		
		// The claim names written here must match those read in parse; changing one side breaks
		// round-tripping.
		o.put("sub_sid", subjectSID.toString());
		
		if (clientID != null) {
			o.put("cid", clientID.getValue());
		}
		
		if (postLogoutRedirectURI != null) {
			o.put("rur", postLogoutRedirectURI.toString());
		}
		
		if (state != null) {
			o.put("state", state.getValue());
		}
		
		if (uiLocales != null) {
			List<String> tags = new LinkedList<>();
			uiLocales.forEach(tag -> tags.add(tag.toString()));
			o.put("uil", tags);
		}
		
		// The expiration is stored in whole seconds, so any sub-second part of the Date is lost on
		// a round trip.
		o.put("exp", DateUtils.toSecondsSinceEpoch(exp));
		
		return o;
	}
	
	
	/**
	 * Returns the JWT claims set representation of this logout
	 * (end-session) session.
	 *
	 * @return The JWT claims set representation.
	 */
	public JWTClaimsSet toJWTClaimsSet() {
		
		try {
			// The object built here always holds valid claim types, so a ParseException is not
			// expected and is raised as unchecked.
			return JWTClaimsSet.parse(toJSONObject());
			
		} catch (ParseException e) {
			throw new ProviderException(e.getMessage(), e);
		}
	}
	
	
	/**
	 * Parses a logout session from the specified JWT claims set.
	 *
	 * @param claimsSet The JWT claims set. Must not be {@code null}.
	 *
	 * @return The logout session.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static LogoutSession parse(final JWTClaimsSet claimsSet)
		throws ParseException {
		
		// A missing sub_sid is rejected here, before the constructor, so callers see a
		// ParseException rather than an IllegalArgumentException.
		if (claimsSet.getStringClaim("sub_sid") == null) {
			throw new ParseException("Missing sub_sid claim", 0);
		}
		SID subjectSID = new SID(claimsSet.getStringClaim("sub_sid"));
		
		ClientID clientID = null;
		// The presence check uses getClaim, while the value comes from the typed getter, which
		// throws ParseException if the claim is not a string.
		if (claimsSet.getClaim("cid") != null) {
			clientID = new ClientID(claimsSet.getStringClaim("cid"));
		}
		
		URI postLogoutRedirectURI = null;
		if (claimsSet.getClaim("rur") != null) {
			postLogoutRedirectURI = claimsSet.getURIClaim("rur");
		}
		
		State state = null;
		if (claimsSet.getClaim("state") != null) {
			state = new State(claimsSet.getStringClaim("state"));
		}
		
		List<LangTag> uiLocales = null;
		if (claimsSet.getClaim("uil") != null) {
			uiLocales = new LinkedList<>();
			for (String tag: claimsSet.getStringListClaim("uil")) {
				try {
					uiLocales.add(LangTag.parse(tag));
				} catch (LangTagException e) {
					throw new ParseException("Invalid uil claim: " + e.getMessage(), 0);
				}
			}
		}
		
		// A missing exp claim is rejected, because the constructor requires an expiration.
		if (claimsSet.getExpirationTime() == null) {
			throw new ParseException("Missing exp claim", 0);
		}
		Date exp = claimsSet.getExpirationTime();
		
		return new LogoutSession(subjectSID, clientID, postLogoutRedirectURI, state, uiLocales, exp);
	}
}
