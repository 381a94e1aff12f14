package com.nimbusds.openid.connect.provider;

import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.openid.connect.provider.common.GrantTypeUtils;
import com.nimbusds.openid.connect.provider.common.URIUtils;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Creates an OpenID Provider metadata object from operational configuration
 * parameters and derived provider capabilities.
 */
public final class OIDCProviderMetadataFactory {


	/**
	 * Custom metadata parameter for advertising the request URI quota.
	 */
	public static final String REQUEST_URI_QUOTA_PARAMETER = "request_uri_quota";


	/**
	 * Helper method to make relative URIs absolute.
	 *
	 * @param iss       The issuer identifier. Must not be {@code null}.
	 * @param endpoint  The endpoint URI or {@code null} if not defined.
	 *
	 * @return The absolute endpoint URI or {@code null} if no endpoint
	 *         was specified.
	 */
	public static @Nullable URI makeAbsolute(final Issuer iss, final @Nullable URI endpoint) {
		
		// Null and absolute URIs pass through unchanged, so an unset optional endpoint stays unset
		// in the metadata.
		if (endpoint == null || endpoint.isAbsolute()) {
			return endpoint;
		}
		
		return appendPath(iss, endpoint.getRawPath());
	}
	
	
	/**
	 * Helper method to merge a relative path with the issuer identifier.
	 *
	 * @param iss       The issuer identifier. Must not be {@code null}.
	 * @param path      The relative path.
	 *
	 * @return The merged URI.
	 */
	public static URI appendPath(final Issuer iss, final String path) {
		
		// The issuer value is parsed with URI.create, which throws IllegalArgumentException if the
		// issuer is not valid URI syntax.
		return URIUtils.appendPath(URI.create(iss.getValue()), path);
	}


	/**
	 * Creates an OpenID Provider metadata object.
	 *
	 * @param configuration                     The provider
	 *                                          configuration. Must not be
	 *                                          {@code null}.
	 * @param includePasswordGrant              If {@code true} supports
	 *                                          password grant.
	 * @param includeClientCredentialsGrant     If {@code true} supports
	 *                                          client credentials grant.
	 * @param includeJWTBearerGrant             If {@code true} supports
	 *                                          JWT bearer grant.
	 *
	 * @return An OIDC provider metadata object.
	 */
	public static OIDCProviderMetadata createOIDCProviderMetadata(final Configuration configuration,
								      final boolean includePasswordGrant,
								      final boolean includeClientCredentialsGrant,
								      final boolean includeJWTBearerGrant) {

		// The JWKS URI and the token, introspection, revocation, userinfo and registration
		// endpoints are fixed paths under the issuer. Only the authorisation, end-session,
		// check-session and document URIs come from configuration.
		OIDCProviderMetadata opMetadata = new OIDCProviderMetadata(
			configuration.issuer,
			new ArrayList<>(ProviderCapabilities.SUBJECT_TYPES),
			appendPath(configuration.issuer, "/jwks.json"));

		opMetadata.setAuthorizationEndpointURI(makeAbsolute(configuration.issuer, configuration.authz.endpoint));
		opMetadata.setTokenEndpointURI(appendPath(configuration.issuer, "/token"));
		opMetadata.setIntrospectionEndpointURI(appendPath(configuration.issuer, "/token/introspect"));
		opMetadata.setRevocationEndpointURI(appendPath(configuration.issuer, "/token/revoke"));
		opMetadata.setUserInfoEndpointURI(appendPath(configuration.issuer, "/userinfo"));
		opMetadata.setEndSessionEndpointURI(makeAbsolute(configuration.issuer, configuration.logout.endpoint));
		opMetadata.setRegistrationEndpointURI(appendPath(configuration.issuer, "/clients"));
		// The check-session iframe is set only when configured; the other makeAbsolute calls may
		// pass null through to the setters.
		if (configuration.checkSession.iframe != null) {
			opMetadata.setCheckSessionIframeURI(makeAbsolute(configuration.issuer, configuration.checkSession.iframe));
		}
		opMetadata.setPolicyURI(makeAbsolute(configuration.issuer, configuration.policy));
		opMetadata.setTermsOfServiceURI(makeAbsolute(configuration.issuer, configuration.tos));
		opMetadata.setServiceDocsURI(makeAbsolute(configuration.issuer, configuration.serviceDocs));

		// Collections are copied before they are handed to the metadata, so later changes to the
		// configuration sets are not reflected in it.
		opMetadata.setResponseTypes(Collections.unmodifiableList(new ArrayList<>(configuration.authz.responseTypes)));

		opMetadata.setResponseModes(Collections.unmodifiableList(new ArrayList<>(configuration.authz.responseModes)));

		// Grant types start from those implied by the enabled response types. Refresh token is
		// always added, and the other grants follow the caller's flags in a fixed order.
		List<GrantType> grantTypes = new ArrayList<>(GrantTypeUtils.inferGrantTypes(configuration.authz.responseTypes));
		grantTypes.add(GrantType.REFRESH_TOKEN);
		if (includePasswordGrant) {
			grantTypes.add(GrantType.PASSWORD);
		}
		if (includeClientCredentialsGrant) {
			grantTypes.add(GrantType.CLIENT_CREDENTIALS);
		}
		if (includeJWTBearerGrant) {
			grantTypes.add(GrantType.JWT_BEARER);
		}
		opMetadata.setGrantTypes(Collections.unmodifiableList(grantTypes));

		opMetadata.setCodeChallengeMethods(Collections.unmodifiableList(new ArrayList<>(ProviderCapabilities.CODE_CHALLENGE_METHODS)));

		opMetadata.setTokenEndpointAuthMethods(Collections.unmodifiableList(new ArrayList<>(configuration.token.authMethods)));

		// Optional algorithm and claim lists are set only when non-empty, so empty configured sets
		// leave the metadata parameter absent rather than advertising an empty list.
		if (CollectionUtils.isNotEmpty(configuration.token.authJWSAlgs)) {
			opMetadata.setTokenEndpointJWSAlgs(new ArrayList<>(configuration.token.authJWSAlgs));
		}

		// This matches ProviderCapabilities.SUPPORTS_CLIENT_X509_CERT_BOUND_ACCESS_TOKENS and is
		// not taken from configuration.
		opMetadata.setSupportsMutualTLSSenderConstrainedAccessTokens(true);

		opMetadata.setIDTokenJWSAlgs(new ArrayList<>(configuration.idToken.jwsAlgs));

		if (CollectionUtils.isNotEmpty(configuration.idToken.jweAlgs)) {
			opMetadata.setIDTokenJWEAlgs(new ArrayList<>(configuration.idToken.jweAlgs));
		}

		if (CollectionUtils.isNotEmpty(configuration.idToken.jweEncs)) {
			opMetadata.setIDTokenJWEEncs(new ArrayList<>(configuration.idToken.jweEncs));
		}

		if (CollectionUtils.isNotEmpty(configuration.userinfo.jwsAlgs)) {
			opMetadata.setUserInfoJWSAlgs(new ArrayList<>(configuration.userinfo.jwsAlgs));
		}

		if (CollectionUtils.isNotEmpty(configuration.userinfo.jweAlgs)) {
			opMetadata.setUserInfoJWEAlgs(new ArrayList<>(configuration.userinfo.jweAlgs));
		}

		if (CollectionUtils.isNotEmpty(configuration.userinfo.jweEncs)) {
			opMetadata.setUserInfoJWEEncs(new ArrayList<>(configuration.userinfo.jweEncs));
		}

		if (CollectionUtils.isNotEmpty(configuration.authz.advertisedACRs)) {
			// ACRs and scopes are passed without copying, unlike the other lists. Scopes are set
			// even when empty or null.
			opMetadata.setACRs(configuration.authz.advertisedACRs);
		}

		opMetadata.setScopes(configuration.authz.advertisedScopes);

		opMetadata.setClaimTypes(new ArrayList<>(ProviderCapabilities.CLAIM_TYPES));

		if (CollectionUtils.isNotEmpty(configuration.authz.advertisedClaims)) {
			opMetadata.setClaims(new ArrayList<>(configuration.authz.advertisedClaims));
		}

		if (CollectionUtils.isNotEmpty(configuration.authz.advertisedDisplayTypes)) {
			opMetadata.setDisplays(new ArrayList<>(configuration.authz.advertisedDisplayTypes));
		}

		if (CollectionUtils.isNotEmpty(configuration.authz.advertisedUILocales)) {
			opMetadata.setUILocales(new ArrayList<>(configuration.authz.advertisedUILocales));
		}

		opMetadata.setSupportsClaimsParams(configuration.authz.supportClaimsParam);

		opMetadata.setSupportsRequestParam(true);
		opMetadata.setSupportsRequestURIParam(true);
		// These three flags repeat the constants in ProviderCapabilities, so the two must be kept
		// in step by hand.
		opMetadata.setRequiresRequestURIRegistration(true);

		// This is advertised as a non-standard metadata parameter under the "request_uri_quota"
		// name.
		opMetadata.setCustomParameter(REQUEST_URI_QUOTA_PARAMETER, configuration.reg.requestURIQuota);

		opMetadata.setRequestObjectJWSAlgs(new ArrayList<>(configuration.authz.requestJWSAlgs));
		// Request object encryption is never advertised, consistent with the empty REQUEST_OBJ_JWE
		// sets in ProviderCapabilities.
		opMetadata.setRequestObjectJWEAlgs(null);
		opMetadata.setRequestObjectJWEEncs(null);

		return opMetadata;
	}
}
