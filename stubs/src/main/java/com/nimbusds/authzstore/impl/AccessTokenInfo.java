// Stand-in for the maker's authorisation store (only what this project needs).
package com.nimbusds.authzstore.impl;

import java.io.Serializable;
import java.time.Instant;
import java.util.List;
import java.util.Set;

import net.minidev.json.JSONObject;

import com.nimbusds.langtag.LangTag;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.auth.X509CertificateConfirmation;
import com.nimbusds.oauth2.sdk.dpop.JWKThumbprintConfirmation;
import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.openid.connect.provider.spi.tokens.AccessTokenAuthorization;


/**
 * The stored authorisation of an issued access token, with the ID of
 * the grant it belongs to.
 */
final class AccessTokenInfo implements AccessTokenAuthorization, Serializable {

	private static final long serialVersionUID = 1L;

	final String grantKey;
	private final Subject subject;
	private final Subject localSubject;
	private final ClientID clientID;
	private final Issuer issuer;
	private final Scope scope;
	private final List<Audience> audienceList;
	private final Instant exp;
	private final Set<String> claimNames;
	private final List<LangTag> claimsLocales;
	private final JSONObject presetClaims;
	private final JSONObject claimsData;
	private final String sidKey;
	private final X509CertificateConfirmation x5t;
	private final JWKThumbprintConfirmation jkt;


	AccessTokenInfo(final String grantKey, final Subject subject, final Subject localSubject, final ClientID clientID,
			final Issuer issuer, final Scope scope, final List<Audience> audienceList, final Instant exp,
			final Set<String> claimNames, final List<LangTag> claimsLocales, final JSONObject presetClaims,
			final JSONObject claimsData, final String sidKey, final X509CertificateConfirmation x5t,
			final JWKThumbprintConfirmation jkt) {
		this.grantKey = grantKey;
		this.subject = subject;
		this.localSubject = localSubject;
		this.clientID = clientID;
		this.issuer = issuer;
		this.scope = scope;
		this.audienceList = audienceList;
		this.exp = exp;
		this.claimNames = claimNames;
		this.claimsLocales = claimsLocales;
		this.presetClaims = presetClaims;
		this.claimsData = claimsData;
		this.sidKey = sidKey;
		this.x5t = x5t;
		this.jkt = jkt;
	}

	@Override public Subject getSubject() { return subject; }

	@Override public Subject getLocalSubject() { return localSubject; }

	@Override public ClientID getClientID() { return clientID; }

	@Override public Issuer getIssuer() { return issuer; }

	@Override public Scope getScope() { return new Scope(scope); }

	@Override public List<Audience> getAudienceList() { return audienceList; }

	@Override public Instant getExpirationTime() { return exp; }

	@Override public Set<String> getClaimNames() { return claimNames; }

	@Override public List<LangTag> getClaimsLocales() { return claimsLocales; }

	@Override public JSONObject getPresetClaims() { return presetClaims; }

	@Override public JSONObject getClaimsData() { return claimsData; }

	@Override public String getSubjectSessionKey() { return sidKey; }

	@Override public X509CertificateConfirmation getClientCertificateConfirmation() { return x5t; }

	@Override public JWKThumbprintConfirmation getJWKThumbprintConfirmation() { return jkt; }
}
