/*
 * Takes a snapshot of another access token authorisation by reading each of its getters once in
 * the constructor, then serves those values back through the same interface. Only the audience can
 * change afterwards, through withAudienceList, which returns the same object so calls can be
 * chained; every other field is final. Values are held as the references the source returned, so
 * the source's null members stay null here too.
 */
package com.nimbusds.openid.connect.provider.spi.tokens;

import com.nimbusds.langtag.LangTag;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.auth.X509CertificateConfirmation;
import com.nimbusds.oauth2.sdk.dpop.JWKThumbprintConfirmation;
import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.id.Subject;

import java.time.Instant;
import java.util.List;
import java.util.Set;

import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Mutable access token authorisation, made as a copy of another one.
 */
public class MutableAccessTokenAuthorization implements AccessTokenAuthorization {


	// The copied authorisation details, see the getters.

	private final Subject subject;

	private final @Nullable Subject localSubject;

	private final ClientID clientID;

	private final @Nullable Issuer issuer;

	private final Scope scope;

	/**
	 * Not final, unlike the other fields, so withAudienceList can replace it after construction.
	 */
	private @Nullable List<Audience> audienceList;

	private final Instant expirationTime;

	private final @Nullable Set<String> claimNames;

	private final @Nullable List<LangTag> claimsLocales;

	private final @Nullable JSONObject presetClaims;

	private final @Nullable JSONObject claimsData;

	private final @Nullable String subjectSessionKey;

	private final @Nullable X509CertificateConfirmation clientCertificateConfirmation;

	private final @Nullable JWKThumbprintConfirmation jwkThumbprintConfirmation;


	/**
	 * Creates a new mutable copy of the specified access token
	 * authorisation.
	 *
	 * @param source The access token authorisation to copy. Must not be
	 *               {@code null}.
	 */
	public MutableAccessTokenAuthorization(final AccessTokenAuthorization source) {
		// Each getter of the source is called exactly once, here; a null source fails with a
		// NullPointerException on this first call.
		subject = source.getSubject();
		localSubject = source.getLocalSubject();
		clientID = source.getClientID();
		issuer = source.getIssuer();
		scope = source.getScope();
		// This is only the initial audience, which withAudienceList may later overwrite; a null
		// from the source stays null.
		audienceList = source.getAudienceList();
		expirationTime = source.getExpirationTime();
		claimNames = source.getClaimNames();
		claimsLocales = source.getClaimsLocales();
		presetClaims = source.getPresetClaims();
		claimsData = source.getClaimsData();
		subjectSessionKey = source.getSubjectSessionKey();
		clientCertificateConfirmation = source.getClientCertificateConfirmation();
		// Both proof-of-possession bindings are carried over, so a token bound by client
		// certificate or by DPoP keeps that binding in the copy.
		jwkThumbprintConfirmation = source.getJWKThumbprintConfirmation();
	}


	@Override
	public Subject getSubject() {
		return subject;
	}


	@Override
	public @Nullable Subject getLocalSubject() {
		return localSubject;
	}


	@Override
	public ClientID getClientID() {
		return clientID;
	}


	@Override
	public @Nullable Issuer getIssuer() {
		return issuer;
	}


	@Override
	public Scope getScope() {
		return scope;
	}


	@Override
	public @Nullable List<Audience> getAudienceList() {
		// Returns the latest value given to withAudienceList, or the copied audience if that
		// method was never called.
		return audienceList;
	}


	@Override
	public Instant getExpirationTime() {
		return expirationTime;
	}


	@Override
	public @Nullable Set<String> getClaimNames() {
		return claimNames;
	}


	@Override
	public @Nullable List<LangTag> getClaimsLocales() {
		return claimsLocales;
	}


	@Override
	public @Nullable JSONObject getPresetClaims() {
		return presetClaims;
	}


	@Override
	public @Nullable JSONObject getClaimsData() {
		return claimsData;
	}


	@Override
	public @Nullable String getSubjectSessionKey() {
		return subjectSessionKey;
	}


	@Override
	public @Nullable X509CertificateConfirmation getClientCertificateConfirmation() {
		return clientCertificateConfirmation;
	}


	@Override
	public @Nullable JWKThumbprintConfirmation getJWKThumbprintConfirmation() {
		return jwkThumbprintConfirmation;
	}


	/**
	 * Sets the token audience.
	 *
	 * @param audList The audience, {@code null} if not specified.
	 *
	 * @return This object.
	 */
	public MutableAccessTokenAuthorization withAudienceList(final @Nullable List<Audience> audList) {
		// Replaces the audience in place rather than building a new object, so every holder of
		// this instance sees the change; null clears it.
		this.audienceList = audList;
		return this;
	}
}
