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
 * The authorisation behind a valid access token, as found by inspecting
 * the token.
 */
public interface AccessTokenAuthorization {


	/**
	 * Returns the token subject, as it appears in the token.
	 *
	 * @return The subject.
	 */
	Subject getSubject();


	/**
	 * Returns the local subject, if different from the token subject
	 * (e.g. for a pairwise subject).
	 *
	 * @return The local subject, {@code null} if not specified.
	 */
	@Nullable Subject getLocalSubject();


	/**
	 * Returns the identifier of the client to which the token was
	 * issued.
	 *
	 * @return The client ID.
	 */
	ClientID getClientID();


	/**
	 * Returns the token issuer.
	 *
	 * @return The issuer, {@code null} if not specified.
	 */
	@Nullable Issuer getIssuer();


	/**
	 * Returns the authorised scope.
	 *
	 * @return The scope.
	 */
	Scope getScope();


	/**
	 * Returns the token audience.
	 *
	 * @return The audience, {@code null} if not specified.
	 */
	@Nullable List<Audience> getAudienceList();


	/**
	 * Returns the token expiration time.
	 *
	 * @return The expiration time.
	 */
	Instant getExpirationTime();


	/**
	 * Returns the names of the consented claims for the UserInfo
	 * endpoint.
	 *
	 * @return The claim names, {@code null} or empty if none.
	 */
	@Nullable Set<String> getClaimNames();


	/**
	 * Returns the preferred claims locales.
	 *
	 * @return The locales, {@code null} if not specified.
	 */
	@Nullable List<LangTag> getClaimsLocales();


	/**
	 * Returns the preset claims for the UserInfo endpoint.
	 *
	 * @return The preset claims, {@code null} if none.
	 */
	@Nullable JSONObject getPresetClaims();


	/**
	 * Returns the optional claims data for the claims sources.
	 *
	 * @return The claims data, {@code null} if none.
	 */
	@Nullable JSONObject getClaimsData();


	/**
	 * Returns the key of the subject session in which the token was
	 * issued, Base64URL-encoded.
	 *
	 * @return The subject session key, {@code null} if not specified.
	 */
	@Nullable String getSubjectSessionKey();


	/**
	 * Returns the client X.509 certificate confirmation (RFC 8705) to
	 * which the token is bound.
	 *
	 * @return The certificate confirmation, {@code null} if none.
	 */
	@Nullable X509CertificateConfirmation getClientCertificateConfirmation();


	/**
	 * Returns the JWK thumbprint confirmation (DPoP, RFC 9449) to which
	 * the token is bound.
	 *
	 * @return The JWK thumbprint confirmation, {@code null} if none.
	 */
	@Nullable JWKThumbprintConfirmation getJWKThumbprintConfirmation();
}
