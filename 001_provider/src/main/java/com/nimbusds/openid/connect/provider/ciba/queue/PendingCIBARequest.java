package com.nimbusds.openid.connect.provider.ciba.queue;

import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.langtag.LangTagException;
import com.nimbusds.langtag.LangTagUtils;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.ResponseType;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.provider.authz.messages.out.ConsentPrompt;
import com.nimbusds.openid.connect.provider.authz.resolvers.claims.ClaimsRequestResolver;
import com.nimbusds.openid.connect.provider.authz.resolvers.claims.ResolvedClaimsRequest;
import com.nimbusds.openid.connect.sdk.OIDCClaimsRequest;

import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Pending CIBA request, queued for the end-user's authentication device
 * until it's polled.
 *
 * <p>JSON object members: {@code key}, {@code client_id}, {@code iat}
 * (seconds since the epoch), {@code expires_in} (seconds), {@code sid_key},
 * {@code scope}, {@code claims} (OpenID claims request), {@code
 * claims_locales}, {@code acr_values}, {@code binding_message}, {@code
 * user_code}. Other members are ignored when parsing.
 */
@Immutable
public final class PendingCIBARequest {
	
	
	private final Base64URL key;
	
	private final ClientID clientID;
	
	private final Instant created;
	
	private final long expiresIn;
	
	private final @Nullable Base64URL niaSubjectSIDKey;
	
	private final Scope scope;
	
	private final @Nullable JSONObject claims;
	
	private final @Nullable List<String> claimsLocales;
	
	private final @Nullable List<String> acrValues;
	
	private final @Nullable String bindingMessage;
	
	private final @Nullable String userCode;
	
	
	/**
	 * Creates a new pending CIBA request.
	 *
	 * @param key              The key of the {@code auth_req_id}. Must
	 *                         not be {@code null}.
	 * @param clientID         The client ID. Must not be {@code null}.
	 * @param created          The creation time. Must not be
	 *                         {@code null}.
	 * @param expiresIn        The lifetime, in seconds.
	 * @param niaSubjectSIDKey The NIA subject session ID key the request is
	 *                         bound to, {@code null} if none.
	 * @param scope            The requested scope. Must not be
	 *                         {@code null}.
	 * @param claims           The OpenID claims request, {@code null} if
	 *                         none.
	 * @param claimsLocales    The claims locales, {@code null} if none.
	 * @param acrValues        The requested ACR values, {@code null} if
	 *                         none.
	 * @param bindingMessage   The binding message, {@code null} if none.
	 * @param userCode         The user code, {@code null} if none.
	 */
	public PendingCIBARequest(final Base64URL key,
				  final ClientID clientID,
				  final Instant created,
				  final long expiresIn,
				  final @Nullable Base64URL niaSubjectSIDKey,
				  final Scope scope,
				  final @Nullable JSONObject claims,
				  final @Nullable List<String> claimsLocales,
				  final @Nullable List<String> acrValues,
				  final @Nullable String bindingMessage,
				  final @Nullable String userCode) {
		this.key = Objects.requireNonNull(key);
		this.clientID = Objects.requireNonNull(clientID);
		this.created = Objects.requireNonNull(created);
		this.expiresIn = expiresIn;
		this.niaSubjectSIDKey = niaSubjectSIDKey;
		this.scope = Objects.requireNonNull(scope);
		this.claims = claims;
		this.claimsLocales = claimsLocales;
		this.acrValues = acrValues;
		this.bindingMessage = bindingMessage;
		this.userCode = userCode;
	}
	
	
	/**
	 * Returns the key of the {@code auth_req_id}.
	 *
	 * @return The key.
	 */
	public Base64URL key() {
		return key;
	}
	
	
	/**
	 * Returns the client ID.
	 *
	 * @return The client ID.
	 */
	public ClientID getClientID() {
		return clientID;
	}
	
	
	/**
	 * Returns the creation time.
	 *
	 * @return The creation time.
	 */
	public Instant created() {
		return created;
	}
	
	
	/**
	 * Returns the lifetime.
	 *
	 * @return The lifetime, in seconds.
	 */
	public long expiresIn() {
		return expiresIn;
	}
	
	
	/**
	 * Returns the NIA subject session ID key the request is bound to.
	 *
	 * @return The session ID key, {@code null} if none.
	 */
	public @Nullable Base64URL niaSubjectSIDKey() {
		return niaSubjectSIDKey;
	}
	
	
	/**
	 * Returns the requested scope.
	 *
	 * @return The scope.
	 */
	public Scope scope() {
		return scope;
	}
	
	
	/**
	 * Returns a copy of this pending request bound to the specified NIA
	 * subject session ID key.
	 *
	 * @param sidKey The session ID key, {@code null} if none.
	 *
	 * @return The pending request.
	 */
	public PendingCIBARequest withNIASubjectSIDKey(final @Nullable Base64URL sidKey) {
		return new PendingCIBARequest(key, clientID, created, expiresIn, sidKey, scope, claims, claimsLocales, acrValues, bindingMessage, userCode);
	}
	
	
	/**
	 * Returns {@code true} if the request has expired.
	 *
	 * @return {@code true} if expired.
	 */
	public boolean isExpired() {
		return Instant.now().isAfter(created.plusSeconds(expiresIn));
	}
	
	
	/**
	 * Returns a JSON object representation of this pending request.
	 *
	 * @return The JSON object.
	 */
	public JSONObject toJSONObject() {
		JSONObject o = new JSONObject();
		o.put("key", key.toString());
		o.put("client_id", clientID.getValue());
		o.put("iat", created.getEpochSecond());
		o.put("expires_in", expiresIn);
		if (niaSubjectSIDKey != null) o.put("sid_key", niaSubjectSIDKey.toString());
		o.put("scope", scope.toStringList());
		if (claims != null) o.put("claims", claims);
		if (claimsLocales != null) o.put("claims_locales", claimsLocales);
		if (acrValues != null) o.put("acr_values", acrValues);
		if (bindingMessage != null) o.put("binding_message", bindingMessage);
		if (userCode != null) o.put("user_code", userCode);
		return o;
	}
	
	
	/**
	 * Returns a JSON object representation of this pending request for
	 * the authentication device, polling the CIBA request queue through
	 * the CIBA sessions API.
	 *
	 * @param subject        The subject. Must not be {@code null}.
	 * @param claimsResolver The claims request resolver. Must not be
	 *                       {@code null}.
	 * @param callbackToken  The callback token for submitting the CIBA
	 *                       authorisation. Must not be {@code null}.
	 *
	 * @return The JSON object.
	 */
	public JSONObject toJSONObjectForAPI(final Subject subject,
					     final ClaimsRequestResolver claimsResolver,
					     final SignedJWT callbackToken) {
		
		OIDCClaimsRequest claimsRequest = null;
		if (claims != null) {
			try {
				claimsRequest = OIDCClaimsRequest.parse(claims);
			} catch (ParseException e) {
				// Validated when the request was received
			}
		}
		
		ResolvedClaimsRequest resolvedClaims;
		try {
			resolvedClaims = claimsResolver.resolve(
				ResponseType.CODE,
				scope,
				claimsRequest,
				claimsLocales != null ? LangTagUtils.parseLangTagList(claimsLocales.toArray(new String[0])) : null,
				Collections.emptySet());
		} catch (LangTagException e) {
			resolvedClaims = claimsResolver.resolve(ResponseType.CODE, scope, claimsRequest, null, Collections.emptySet());
		}
		
		JSONObject o = new JSONObject();
		o.put("callback_token", callbackToken.serialize());
		o.put("sub", subject.getValue());
		o.put("client_id", clientID.getValue());
		o.put("scope", scope.toStringList());
		o.put("claims", ConsentPrompt.formatClaimsRequest(resolvedClaims, claimsRequest, false));
		if (acrValues != null) o.put("acr_values", acrValues);
		if (bindingMessage != null) o.put("binding_message", bindingMessage);
		if (userCode != null) o.put("user_code", userCode);
		o.put("iat", created.getEpochSecond());
		o.put("exp", created.plusSeconds(expiresIn).getEpochSecond());
		return o;
	}
	
	
	@Override
	public boolean equals(final Object o) {
		return o instanceof PendingCIBARequest that && toJSONObject().equals(that.toJSONObject());
	}
	
	
	@Override
	public int hashCode() {
		return key.hashCode();
	}
	
	
	/**
	 * Parses a pending CIBA request from the specified JSON object.
	 *
	 * @param o The JSON object. Must not be {@code null}.
	 *
	 * @return The pending CIBA request.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static PendingCIBARequest parse(final JSONObject o)
		throws ParseException {
		
		String sidKey = JSONObjectUtils.getString(o, "sid_key", null);
		
		return new PendingCIBARequest(
			new Base64URL(JSONObjectUtils.getString(o, "key")),
			new ClientID(JSONObjectUtils.getString(o, "client_id")),
			Instant.ofEpochSecond(JSONObjectUtils.getLong(o, "iat")),
			JSONObjectUtils.getLong(o, "expires_in"),
			sidKey != null ? new Base64URL(sidKey) : null,
			new Scope(JSONObjectUtils.getStringArray(o, "scope", new String[0])),
			JSONObjectUtils.getJSONObject(o, "claims", null),
			JSONObjectUtils.getStringList(o, "claims_locales", null),
			JSONObjectUtils.getStringList(o, "acr_values", null),
			JSONObjectUtils.getString(o, "binding_message", null),
			JSONObjectUtils.getString(o, "user_code", null));
	}
}
