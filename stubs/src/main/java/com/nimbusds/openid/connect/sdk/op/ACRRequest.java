// Stand-in for the maker's OpenID Connect SDK class of this name (only the members this project calls).
package com.nimbusds.openid.connect.sdk.op;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.nimbusds.oauth2.sdk.AuthorizationRequest;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.openid.connect.sdk.AuthenticationRequest;
import com.nimbusds.openid.connect.sdk.OIDCClaimsRequest;
import com.nimbusds.openid.connect.sdk.claims.ACR;
import com.nimbusds.openid.connect.sdk.claims.ClaimRequirement;
import com.nimbusds.openid.connect.sdk.claims.ClaimsSetRequest;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;

/**
 * The ACRs requested with an authentication request: essential ones from
 * an essential "acr" ID token claims request, voluntary ones from the
 * acr_values parameter or a voluntary "acr" claim request (OIDC Core 3.1.2.1, 5.5.1.1).
 */
public final class ACRRequest {

	private final List<ACR> essential;

	private final List<ACR> voluntary;

	/** Creates a new ACR request; the lists may be {@code null}. */
	public ACRRequest(final List<ACR> essentialACRs, final List<ACR> voluntaryACRs) {
		this.essential = essentialACRs;
		this.voluntary = voluntaryACRs;
	}

	/** Returns the essential ACRs, {@code null} if none. */
	public List<ACR> getEssentialACRs() {
		return essential;
	}

	/** Returns the voluntary ACRs, {@code null} if none. */
	public List<ACR> getVoluntaryACRs() {
		return voluntary;
	}

	public boolean isEmpty() {
		return (essential == null || essential.isEmpty()) && (voluntary == null || voluntary.isEmpty());
	}

	/** Returns a request with the client's default ACRs as voluntary ACRs if this one is empty. */
	public ACRRequest applyDefaultACRs(final OIDCClientInformation clientInfo) {
		if (!isEmpty() || clientInfo == null || clientInfo.getOIDCMetadata() == null) {
			return this;
		}
		List<ACR> defaults = clientInfo.getOIDCMetadata().getDefaultACRs();
		return defaults != null && !defaults.isEmpty() ? new ACRRequest(null, new ArrayList<>(defaults)) : this;
	}

	/**
	 * Ensures at least one of the essential ACRs is supported, else an
	 * access_denied error to be returned to the client.
	 */
	public void ensureACRSupport(final AuthorizationRequest authzRequest, final List<ACR> supportedACRs) throws GeneralException {
		if (essential == null || essential.isEmpty()) {
			return;
		}
		for (ACR acr: essential) {
			if (supportedACRs != null && supportedACRs.contains(acr)) {
				return;
			}
		}
		String msg = "Requested essential ACR(s) not supported";
		throw new GeneralException(msg, OAuth2Error.ACCESS_DENIED.setDescription(msg), authzRequest.getClientID(),
			authzRequest.getRedirectionURI(), authzRequest.impliedResponseMode(), authzRequest.getState());
	}

	/** Resolves the ACR request of an authorisation request, empty if not an OpenID authentication request. */
	public static ACRRequest resolve(final AuthorizationRequest authzRequest) {
		if (!(authzRequest instanceof AuthenticationRequest)) {
			return new ACRRequest(null, null);
		}
		AuthenticationRequest authRequest = (AuthenticationRequest) authzRequest;
		List<ACR> essentialList = new ArrayList<>();
		List<ACR> voluntaryList = new ArrayList<>();
		if (authRequest.getACRValues() != null) {
			voluntaryList.addAll(authRequest.getACRValues());
		}
		OIDCClaimsRequest claims = authRequest.getOIDCClaims();
		ClaimsSetRequest idTokenClaims = claims != null ? claims.getIDTokenClaimsRequest() : null;
		ClaimsSetRequest.Entry entry = idTokenClaims != null ? idTokenClaims.get("acr") : null;
		if (entry != null) {
			List<String> values = new ArrayList<>();
			if (entry.getValue() != null) {
				values.add(entry.getValue());
			}
			if (entry.getValues() != null) {
				values.addAll(entry.getValues());
			}
			List<ACR> target = ClaimRequirement.ESSENTIAL.equals(entry.getClaimRequirement()) ? essentialList : voluntaryList;
			for (String v: values) {
				ACR acr = new ACR(v);
				if (!target.contains(acr)) {
					target.add(acr);
				}
			}
		}
		return new ACRRequest(essentialList.isEmpty() ? null : Collections.unmodifiableList(essentialList),
			voluntaryList.isEmpty() ? null : Collections.unmodifiableList(voluntaryList));
	}
}
