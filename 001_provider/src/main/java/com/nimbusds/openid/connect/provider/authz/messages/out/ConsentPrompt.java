package com.nimbusds.openid.connect.provider.authz.messages.out;

import com.nimbusds.common.id.SID;
import com.nimbusds.langtag.LangTag;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.openid.connect.provider.authz.resolvers.ResolvedScopeRequest;
import com.nimbusds.openid.connect.provider.authz.resolvers.claims.ResolvedClaimsRequest;
import com.nimbusds.openid.connect.sdk.Display;
import com.nimbusds.openid.connect.sdk.OIDCClaimsRequest;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.sessionstore.SubjectSession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Consent prompt signal.
 */
@Immutable
public final class ConsentPrompt extends PromptMessage {


	/**
	 * The message type identifier.
	 */
	public static final String TYPE = "consent";


	/**
	 * The resolved scope request.
	 */
	private final ResolvedScopeRequest scopeRequest;


	/**
	 * The resolved claims request.
	 */
	private final ResolvedClaimsRequest resolvedClaimsRequest;


	/**
	 * The raw (unprocessed) claims request from an OpenID Connect
	 * authentication request {@code claims} parameter.
	 */
	private final @Nullable OIDCClaimsRequest rawClaimsRequest;


	/**
	 * If {@code true} other consent should be displayed.
	 */
	private final boolean includeOtherConsent;


	/**
	 * The purpose for requesting the scope / claims (optional).
	 */
	private final @Nullable String purpose;


	/**
	 * Creates a new consent prompt.
	 *
	 * @param sessionID          The session ID. Must not be {@code null}.
	 * @param display            The display mode. Must not be
	 * 	                          {@code null}
	 * @param uiLocales          The UI locales (BCP47 tags) ordered by
	 *                           preference, {@code null} if none or if
	 *                           the UI locales are already given to the
	 *                           RP.
	 * @param impersonatedSubject The impersonated subject, if the
	 *                            authenticated subject is impersonating
	 *                            another subject. {@code null} if not
	 *                            applicable.
	 * @param clientInfo         The client information. Must not be
	 *                           {@code null}.
	 * @param scopeRequest       The resolved scope request. Must not be
	 *                           {@code null}.
	 * @param resolvedClaimsRequest
	 *                           The resolved claims request. Must not be
	 *                           {@code null}.
	 * @param rawClaimsRequest 	 The raw (unprocessed) claims request
	 *                           from an OpenID Connect authentication
	 *                           request {@code claims} parameter, or
	 *                           {@code null} if not specified or not an
	 *                           OpenID Connect request.
	 * @param includeOtherConsent If {@code true} other consent should be
	 *                            displayed.
	 * @param purpose            The purpose for requesting the scope /
	 *                           claims, {@code null} if not specified.
	 * @param paramSelection     The control request parameter selection.
	 *                           Must not be {@code null}.
	 * @param data               Additional JSON object data,
	 *                           {@code null} if not specified.
	 */
	public ConsentPrompt(final SID sessionID,
			     final Display display,
			     final @Nullable List<LangTag> uiLocales,
			     final @Nullable Subject impersonatedSubject,
			     final Map.Entry<SID, SubjectSession> subjectSessionEntry,
			     final OIDCClientInformation clientInfo,
			     final ResolvedScopeRequest scopeRequest,
			     final ResolvedClaimsRequest resolvedClaimsRequest,
			     final @Nullable OIDCClaimsRequest rawClaimsRequest,
			     final boolean includeOtherConsent,
			     final @Nullable String purpose,
			     final RequestParameterSelection paramSelection,
			     final @Nullable JSONObject data) {
		super(
			TYPE,
			sessionID,
			display,
			uiLocales,
			impersonatedSubject,
			subjectSessionEntry,
			clientInfo,
			paramSelection,
			data);

		// These asserts only fire when the JVM runs with assertions enabled. The superclass has
		// already received both values by this point, because the super call must come first.
		assert subjectSessionEntry != null;
		assert clientInfo != null;

		assert scopeRequest != null;
		this.scopeRequest = scopeRequest;

		this.includeOtherConsent = includeOtherConsent;

		assert resolvedClaimsRequest != null;
		this.resolvedClaimsRequest = resolvedClaimsRequest;

		// May be null. formatClaimsRequest then leaves out the "raw_request" member.
		this.rawClaimsRequest = rawClaimsRequest;

		// May be null. toJSONObject then leaves out the "purpose" member.
		this.purpose = purpose;
	}


	/**
	 * Returns the resolved scope request.
	 *
	 * @return The resolved scope request.
	 */
	public ResolvedScopeRequest getScopeRequest() {
		return scopeRequest;
	}


	/**
	 * Returns the resolved claims request.
	 *
	 * @return The resolved claims request.
	 */
	public ResolvedClaimsRequest getResolvedClaimsRequest() {
		return resolvedClaimsRequest;
	}


	/**
	 * Returns {@code true} to include the other consented OAuth 2.0
	 * scope and claims entries in the prompt (optional).
	 *
	 * @return {@code true} if other consented scope and claims entries
	 *         should be displayed.
	 */
	public boolean includeOtherConsent() {
		return includeOtherConsent;
	}


	/**
	 * Returns the raw (unprocessed) claims request.
	 *
	 * @return The raw (unprocessed) claims request from an OpenID
	 * 	   Connect authentication request {@code claims}
	 * 	   parameter, {@code null} if not specified.
	 */
	public @Nullable OIDCClaimsRequest getRawClaimsRequest() {
		return rawClaimsRequest;
	}


	/**
	 * Returns the purpose of requesting the scope / claims (optional).
	 *
	 * @return The purpose of requesting the scope / claims,
	 *         {@code null} if not specified.
	 */
	public @Nullable String getPurpose() {
		return purpose;
	}


	/**
	 * Formats the specified scope request.
	 *
	 * @param scopeRequest        The scope request. Must not be
	 *                            {@code null}.
	 * @param includeOtherConsent If {@code true} other consent should be
	 *                            displayed.
	 *
	 * @return The scope request as a JSON object.
	 */
	public static JSONObject formatScopeRequest(final ResolvedScopeRequest scopeRequest,
						    final boolean includeOtherConsent) {
		final JSONObject o = new JSONObject();
		// The "new" and "consented" members are always written, whatever includeOtherConsent is.
		o.put("new", scopeRequest.getNewlyRequestedScope().toStringList());
		o.put("consented", scopeRequest.getConsentedScope().toStringList());

		// When the flag is false the "other_consented" key is left out entirely, not written as an
		// empty list.
		if (includeOtherConsent) {
			o.put("other_consented", scopeRequest.getOtherConsentedScope().toStringList());
		}

		return o;
	}


	/**
	 * Formats this prompt's newly requested, previously consented and
	 * other consented scope.
	 *
	 * @return The scope request as a JSON object.
	 */
	public JSONObject formatScopeRequest() {
		return formatScopeRequest(scopeRequest, includeOtherConsent);
	}


	/**
	 * Formats the specified resolved claims request.
	 *
	 * @param resolvedClaimsRequest The claims request. Must not be
	 *                              {@code null}.
	 * @param rawClaimsRequest      The raw (unprocessed) claims request
	 *                              from an OpenID Connect authentication
	 *                              request {@code claims} parameter, or
	 *                              {@code null} if not specified or not an
	 *                              OpenID Connect request.
	 * @param includeOtherConsent   If {@code true} the other consented
	 *                              claims entries should be displayed.
	 *
	 * @return The claims request as a JSON object.
	 */
	public static JSONObject formatClaimsRequest(final ResolvedClaimsRequest resolvedClaimsRequest,
						     final @Nullable OIDCClaimsRequest rawClaimsRequest,
						     final boolean includeOtherConsent) {

		// Output shape:
		// {"new":{"essential":[..],"voluntary":[..]},"consented":{"essential":[..],"voluntary":[..]}}.
		// The optional members "other_consented", "locales", "raw_request", "purposes" and
		// "verification" are added below.
		JSONObject claims = new JSONObject();

		JSONObject newClaimsObj = new JSONObject();
		JSONArray claimsList = new JSONArray();
		// The left side of the pair is written as "essential" and the right side as "voluntary".
		claimsList.addAll((Collection) resolvedClaimsRequest.getNewlyRequestedClaims().getLeft());
		newClaimsObj.put("essential", claimsList);
		// Each key gets a fresh array. Reusing the previous one would make both keys point at the
		// same list.
		claimsList = new JSONArray();
		claimsList.addAll((Collection) resolvedClaimsRequest.getNewlyRequestedClaims().getRight());
		newClaimsObj.put("voluntary", claimsList);
		claims.put("new", newClaimsObj);

		JSONObject consentedClaimsObj = new JSONObject();
		claimsList = new JSONArray();
		claimsList.addAll((Collection) resolvedClaimsRequest.getConsentedClaims().getLeft());
		consentedClaimsObj.put("essential", claimsList);
		claimsList = new JSONArray();
		claimsList.addAll((Collection) resolvedClaimsRequest.getConsentedClaims().getRight());
		consentedClaimsObj.put("voluntary", claimsList);
		claims.put("consented", consentedClaimsObj);

		if (includeOtherConsent) {
				// Written as a flat list, not split into essential and voluntary like the members
				// above.
				claims.put("other_consented", new ArrayList<>(resolvedClaimsRequest.getOtherConsentedClaims()));
		}
		// Written only when locales are non-null and non-empty. Order is kept and each tag is
		// written as its string form, e.g. ["en-US","de"].
		if (resolvedClaimsRequest.getClaimsLocales() != null && ! resolvedClaimsRequest.getClaimsLocales().isEmpty()) {
			List<String> localesList = new ArrayList<>(resolvedClaimsRequest.getClaimsLocales().size());
			for (LangTag lang: resolvedClaimsRequest.getClaimsLocales()) {
				localesList.add(lang.toString());
			}
			claims.put("locales", localesList);
		}
		// Written as a nested JSON object built from the request's own serialisation, not as a
		// string.
		if (rawClaimsRequest != null) {
			claims.put("raw_request", rawClaimsRequest.toJSONObject());
		}
		// Only null is tested, so an empty purposes map still produces "purposes":{}.
		if (resolvedClaimsRequest.getPurposes() != null) {
			JSONObject o = new JSONObject();
			o.putAll(resolvedClaimsRequest.getPurposes());
			claims.put("purposes", o);
		}
		// "verification" is written only if at least one of the ID token or UserInfo verification
		// parts is non-null. Each part is added under "id_token" or "userinfo" separately.
		if (resolvedClaimsRequest.getVerificationForIDTokenClaims() != null ||
			resolvedClaimsRequest.getVerificationForUserInfoClaims() != null) {
			JSONObject o = new JSONObject();
			if (resolvedClaimsRequest.getVerificationForIDTokenClaims() != null) {
				o.put("id_token", resolvedClaimsRequest.getVerificationForIDTokenClaims());
			}
			if (resolvedClaimsRequest.getVerificationForUserInfoClaims() != null) {
				o.put("userinfo", resolvedClaimsRequest.getVerificationForUserInfoClaims());
			}
			if (! o.isEmpty()) {
				claims.put("verification", o);
			}
		}
		return claims;
	}


	/**
	 * Formats this prompt's newly requested, previously consented and
	 * other claims request.
	 *
	 * @return The claims request as a JSON object.
	 */
	public JSONObject formatClaimsRequest() {
		return formatClaimsRequest(resolvedClaimsRequest, rawClaimsRequest, includeOtherConsent);
	}


	/**
	 * Returns a JSON object representation of this prompt.
	 *
	 * @return The prompt as a JSON object.
	 */
	@Override
	public JSONObject toJSONObject() {

		// The superclass members are written first. A same-named key put below replaces the
		// superclass value.
		JSONObject o = super.toJSONObject();

		// The "scope" and "claims" objects are always present in the prompt.
		o.put("scope", formatScopeRequest());
		o.put("claims", formatClaimsRequest());

		if (purpose != null) {
			o.put("purpose", purpose);
		}

		return o;
	}
}
