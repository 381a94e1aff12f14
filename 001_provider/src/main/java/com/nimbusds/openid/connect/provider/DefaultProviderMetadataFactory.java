/*
 * Builds the OpenID Provider discovery metadata for a tenant from four sources: endpoint URIs from
 * the EndpointResolver, fixed capabilities from ProviderSpec, the tenant's Configuration, and the
 * grant types handled by SPI plugins. compose fills an OIDCProviderMetadata in a fixed order:
 * endpoints first, then configured options, then the conditional CIBA, federation and assurance
 * sections, and last the custom parameters. In a single-tenant deployment the finished object is
 * cached per issuer and returned on later calls without reading the configuration again.
 * composeWithOptionalOverlay builds on compose, turning the result into JSON and applying the
 * configured overlay on every call.
 */
package com.nimbusds.openid.connect.provider;

import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.openid.connect.provider.common.GrantTypeUtils;
import com.nimbusds.openid.connect.provider.config.Configuration;
import com.nimbusds.openid.connect.provider.config.CustomMetadataUtils;
import com.nimbusds.openid.connect.provider.endpoints.EndpointResolver;
import com.nimbusds.openid.connect.sdk.federation.registration.ClientRegistrationType;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;
import com.nimbusds.tenants.manager.TenantContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minidev.json.JSONObject;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Default OpenID Provider metadata factory.
 */
public final class DefaultProviderMetadataFactory implements ProviderMetadataFactory {


	/**
	 * The endpoint resolver.
	 */
	private final EndpointResolver endpointResolver;


	/**
	 * The grant types handled by SPI plugins.
	 */
	private final Set<GrantType> spiHandledGrantTypes;
	
	
	/**
	 * The cache of pre-composed metadata for the single-tenant Issuer
	 * mapping.
	 */
	private final Map<Issuer, OIDCProviderMetadata> cachedSingleTenantMetadata = new ConcurrentHashMap<>();
	
	
	/**
	 * Creates a new default OpenID Provider metadata factory.
	 *
	 * @param endpointResolver        The endpoint resolver. Must not be
	 *                                {@code null}.
	 * @param spiHandledGrantTypes    The grant types handled by SPI
	 *                                plugins. Must not be {@code null}.
	 */
	public DefaultProviderMetadataFactory(final EndpointResolver endpointResolver,
					      final Set<GrantType> spiHandledGrantTypes) {
		// Both arguments are checked here, so a null fails at construction with a
		// NullPointerException rather than later inside compose.
		this.endpointResolver = Objects.requireNonNull(endpointResolver);
		// The set is read on every uncached compose call, and its elements are appended to the
		// advertised grant types.
		this.spiHandledGrantTypes = Objects.requireNonNull(spiHandledGrantTypes);
	}
	

	/**
	 * Builds the metadata step by step; each later step may read or replace what an earlier step
	 * set, as the CIBA block does with the grant types.
	 */
	@Override
	public OIDCProviderMetadata compose(final TenantContext tenantCtx) {

		// For single-tenant deployments, a cached instance for the issuer is returned as is, so
		// configuration read later is not reflected and all callers share that same object.
		// Multi-tenant requests skip the cache and are always built afresh.
		if (tenantCtx.isSingleTenantDeployment()) {
			OIDCProviderMetadata opMetadata = cachedSingleTenantMetadata.get(tenantCtx.getIssuer());
			if (opMetadata != null) {
				return opMetadata;
			}
		}

		// The constructor takes the issuer, a mutable copy of the fixed subject types and the JWK
		// set URI, the values every metadata instance needs before anything else is set.
		OIDCProviderMetadata opMetadata = new OIDCProviderMetadata(
			tenantCtx.getIssuer(),
			new ArrayList<>(ProviderSpec.SUBJECT_TYPES),
			endpointResolver.resolveJWKSetURI(tenantCtx.getIssuer()));

		// Pushed Authorization Request (PAR) endpoint
		opMetadata.setPushedAuthorizationRequestEndpointURI(endpointResolver.resolvePAREndpointURI(tenantCtx.getIssuer()));
		// Assertions run only when the JVM enables them; these checks document that the resolver
		// returns a non-null URI for this endpoint.
		assert opMetadata.getPushedAuthorizationRequestEndpointURI() != null; // mandatory

		// Authorisation endpoint
		opMetadata.setAuthorizationEndpointURI(endpointResolver.resolveAuthorizationEndpointURI(tenantCtx));
		assert opMetadata.getAuthorizationEndpointURI() != null; // mandatory

		// Token endpoint
		opMetadata.setTokenEndpointURI(endpointResolver.resolveTokenEndpointURI(tenantCtx.getIssuer()));
		assert opMetadata.getTokenEndpointURI() != null; // mandatory

		// Introspection endpoint
		opMetadata.setIntrospectionEndpointURI(endpointResolver.resolveIntrospectionEndpointURI(tenantCtx.getIssuer()));
		assert opMetadata.getIntrospectionEndpointURI() != null;

		// Token revocation endpoint
		opMetadata.setRevocationEndpointURI(endpointResolver.resolveRevocationEndpointURI(tenantCtx.getIssuer()));
		assert opMetadata.getRevocationEndpointURI() != null;

		// UserInfo endpoint
		opMetadata.setUserInfoEndpointURI(endpointResolver.resolveUserInfoEndpointURI(tenantCtx.getIssuer()));
		assert opMetadata.getUserInfoEndpointURI() != null; // mandatory

		// Registration endpoint (dynamic clients)
		opMetadata.setRegistrationEndpointURI(endpointResolver.resolveRegistrationEndpointURI(tenantCtx.getIssuer()));
		assert opMetadata.getRegistrationEndpointURI() != null;

		// End session endpoint
		opMetadata.setEndSessionEndpointURI(endpointResolver.resolveEndSessionEndpointURI(tenantCtx));

		// Check session iframe
		opMetadata.setCheckSessionIframeURI(endpointResolver.resolveCheckSessionIframeURI(tenantCtx));

		// Privacy policy and Terms of Service
		opMetadata.setPolicyURI(endpointResolver.resolvePolicyURI(tenantCtx));
		// Policy, terms and service docs URIs are resolved from the full tenant context, not just
		// the issuer, like the end-session and check-session URIs above.
		opMetadata.setTermsOfServiceURI(endpointResolver.resolveTermsOfServiceURI(tenantCtx));
		opMetadata.setServiceDocsURI(endpointResolver.resolveServiceDocsURI(tenantCtx));

		// The tenant configuration is read only once the endpoint URIs are in place; every option
		// below comes from it.
		Configuration config = Configuration.from(tenantCtx);

		// options
		opMetadata.setResponseTypes(List.copyOf(config.authz.responseTypes));
		// List.copyOf gives unmodifiable copies and throws NullPointerException if the configured
		// collection or any element is null.
		opMetadata.setResponseModes(List.copyOf(config.authz.responseModes));

		// Grant types are assembled in order: those inferred from the response types, then
		// refresh_token, then token exchange when native SSO is on, then the SPI types. Nothing
		// removes duplicates, so a type found in two sources is listed twice.
		List<GrantType> grantTypes = new ArrayList<>(GrantTypeUtils.inferGrantTypes(config.authz.responseTypes));
		grantTypes.add(GrantType.REFRESH_TOKEN);
		if (config.sso.nativeClientGroup.enable) {
			grantTypes.add(GrantType.TOKEN_EXCHANGE); // native SSO
		}
		grantTypes.addAll(spiHandledGrantTypes);  // SPI plugin grant types
		opMetadata.setGrantTypes(Collections.unmodifiableList(grantTypes));

		// The advertised PKCE methods are the configured allowed ones, copied as is.
		opMetadata.setCodeChallengeMethods(List.copyOf(config.authz.allowedPKCE));

		// Token endpoint
		opMetadata.setTokenEndpointAuthMethods(List.copyOf(config.token.authMethods));

		// For this and the similar guards below, a null or empty configured collection leaves the
		// metadata field unset instead of setting an empty list.
		if (CollectionUtils.isNotEmpty(config.token.authJWSAlgs)) {
			opMetadata.setTokenEndpointJWSAlgs(new ArrayList<>(config.token.authJWSAlgs));
		}

		// Certificate-bound access tokens are advertised unconditionally, whatever the
		// configuration says.
		opMetadata.setSupportsTLSClientCertificateBoundAccessTokens(true);

		// Authorisation endpoint
		opMetadata.setSupportsAuthorizationResponseIssuerParam(true);
		if (CollectionUtils.isNotEmpty(config.authz.responseJWSAlgs)) {
			opMetadata.setAuthorizationJWSAlgs(new ArrayList<>(config.authz.responseJWSAlgs));
		}
		if (CollectionUtils.isNotEmpty(config.authz.responseJWEAlgs)) {
			opMetadata.setAuthorizationJWEAlgs(new ArrayList<>(config.authz.responseJWEAlgs));
		}
		if (CollectionUtils.isNotEmpty(config.authz.responseJWEEncs)) {
			opMetadata.setAuthorizationJWEEncs(new ArrayList<>(config.authz.responseJWEEncs));
		}

		// DPoP algorithms and, below, prompt types and claim types come from fixed ProviderSpec
		// constants, not from the tenant configuration.
		opMetadata.setDPoPJWSAlgs(new ArrayList<>(ProviderSpec.DPOP_JWS_ALGS));

		opMetadata.setPromptTypes(new ArrayList<>(ProviderSpec.PROMPT_TYPES));

		if (CollectionUtils.isNotEmpty(config.rar.supportedTypes)) {
			opMetadata.setAuthorizationDetailsTypes(new ArrayList<>(config.rar.supportedTypes));
		}

		// ID token
		opMetadata.setIDTokenJWSAlgs(new ArrayList<>(config.idToken.jwsAlgs));
		if (CollectionUtils.isNotEmpty(config.idToken.jweAlgs)) {
			opMetadata.setIDTokenJWEAlgs(new ArrayList<>(config.idToken.jweAlgs));
		}
		if (CollectionUtils.isNotEmpty(config.idToken.jweEncs)) {
			opMetadata.setIDTokenJWEEncs(new ArrayList<>(config.idToken.jweEncs));
		}

		// UserInfo
		if (CollectionUtils.isNotEmpty(config.userinfo.jwsAlgs)) {
			opMetadata.setUserInfoJWSAlgs(new ArrayList<>(config.userinfo.jwsAlgs));
		}
		if (CollectionUtils.isNotEmpty(config.userinfo.jweAlgs)) {
			opMetadata.setUserInfoJWEAlgs(new ArrayList<>(config.userinfo.jweAlgs));
		}
		if (CollectionUtils.isNotEmpty(config.userinfo.jweEncs)) {
			opMetadata.setUserInfoJWEEncs(new ArrayList<>(config.userinfo.jweEncs));
		}

		// ACRs
		if (CollectionUtils.isNotEmpty(config.authz.advertisedACRs)) {
			// The configured ACR list is passed directly instead of as a new ArrayList, as are the
			// scopes below.
			opMetadata.setACRs(config.authz.advertisedACRs);
		}

		// Scope
		opMetadata.setScopes(config.authz.advertisedScopes);

		// Claims
		opMetadata.setClaimTypes(new ArrayList<>(ProviderSpec.CLAIM_TYPES));
		if (CollectionUtils.isNotEmpty(config.authz.advertisedClaims)) {
			opMetadata.setClaims(new ArrayList<>(config.authz.advertisedClaims));
		}
		if (CollectionUtils.isNotEmpty(config.authz.advertisedDisplayTypes)) {
			opMetadata.setDisplays(new ArrayList<>(config.authz.advertisedDisplayTypes));
		}
		if (CollectionUtils.isNotEmpty(config.authz.advertisedUILocales)) {
			opMetadata.setUILocales(new ArrayList<>(config.authz.advertisedUILocales));
		}

		// Claims, request and request_uri parameter support are always advertised as true, and
		// request_uri registration is always required.
		opMetadata.setSupportsClaimsParams(true);

		opMetadata.setSupportsRequestParam(true);
		opMetadata.setSupportsRequestURIParam(true);
		opMetadata.setRequiresRequestURIRegistration(true);
		// A non-standard parameter carrying the configured request URI quota from the registration
		// settings.
		opMetadata.setCustomParameter("request_uri_quota", config.reg.requestURIQuota);

		// Request object
		opMetadata.setRequestObjectJWSAlgs(new ArrayList<>(config.authz.requestJWSAlgs));
		opMetadata.setRequestObjectJWEAlgs(new ArrayList<>(config.authz.requestJWEAlgs));
		opMetadata.setRequestObjectJWEEncs(new ArrayList<>(config.authz.requestJWEEncs));

		// Front- and back-channel logout
		opMetadata.setSupportsFrontChannelLogout(true);
		// All four logout capability flags are fixed to true.
		opMetadata.setSupportsFrontChannelLogoutSession(true);
		opMetadata.setSupportsBackChannelLogout(true);
		opMetadata.setSupportsBackChannelLogoutSession(true);

		// SSO
		opMetadata.setSupportsNativeSSO(config.sso.nativeClientGroup.enable);

		// CIBA
		if (config.ciba.enable) {

			// The list set earlier is unmodifiable, so it is copied into a mutable list before
			// CIBA is appended; CIBA therefore comes after the SPI grant types.
			List<GrantType> modGrantTypes = new LinkedList<>(opMetadata.getGrantTypes());
			modGrantTypes.add(GrantType.CIBA);
			opMetadata.setGrantTypes(Collections.unmodifiableList(modGrantTypes));

			opMetadata.setBackChannelAuthenticationEndpointURI(endpointResolver.resolveCIBAEndpointURI(tenantCtx.getIssuer()));

			opMetadata.setBackChannelTokenDeliveryModes(new ArrayList<>(config.ciba.tokenDeliveryModes));

			opMetadata.setBackChannelAuthenticationRequestJWSAlgs(new ArrayList<>(config.ciba.requestJWSAlgs));

			opMetadata.setSupportsBackChannelUserCodeParam(config.ciba.supportUserCode);
		}

		// Federation
		if (config.federation.enable) {

			opMetadata.setSignedJWKSetURI(endpointResolver.resolveSignedJWKSetURI(tenantCtx.getIssuer()));
			// The configured registration types, the organisation name and the signed JWK set URI
			// are advertised only when federation is enabled.
			opMetadata.setClientRegistrationTypes(config.federation.clientRegistrationTypes);
			opMetadata.setOrganizationName(config.federation.organizationName);

			// Explicit and automatic registration are checked independently, so when both types
			// are configured both the endpoint and the authentication methods are set.
			if (config.federation.clientRegistrationTypes.contains(ClientRegistrationType.EXPLICIT)) {
				opMetadata.setFederationRegistrationEndpointURI(endpointResolver.resolveFederationRegistrationEndpoint(tenantCtx.getIssuer()));
			}

			if (config.federation.clientRegistrationTypes.contains(ClientRegistrationType.AUTOMATIC)) {
				opMetadata.setClientRegistrationAuthnMethods(config.federation.autoClientAuthMethods);
			}
		}

		// Assurance
		opMetadata.setSupportsVerifiedClaims(config.assurance.supportsVerifiedClaims);
		// When verified claims are not supported, the flag is still written as false but every
		// assurance field below stays unset.
		if (config.assurance.supportsVerifiedClaims) {

			if (CollectionUtils.isNotEmpty(config.assurance.supportedTrustFrameworks)) {
				opMetadata.setIdentityTrustFrameworks(new ArrayList<>(config.assurance.supportedTrustFrameworks));
			}
			if (CollectionUtils.isNotEmpty(config.assurance.supportedIdentityEvidenceTypes)) {
				opMetadata.setIdentityEvidenceTypes(new ArrayList<>(config.assurance.supportedIdentityEvidenceTypes));
			}
			if (CollectionUtils.isNotEmpty(config.assurance.supportedDocumentTypes)) {
				opMetadata.setDocumentTypes(new ArrayList<>(config.assurance.supportedDocumentTypes));
			}
			if (CollectionUtils.isNotEmpty(config.assurance.supportedIDDocumentTypes)) {
				opMetadata.setIdentityDocumentTypes(new ArrayList<>(config.assurance.supportedIDDocumentTypes));
			}
			if (CollectionUtils.isNotEmpty(config.assurance.supportedIdentityVerificationMethods)) {
				opMetadata.setIdentityVerificationMethods(new ArrayList<>(config.assurance.supportedIdentityVerificationMethods));
			}
			if (CollectionUtils.isNotEmpty(config.assurance.supportedMethodsForDocuments)) {
				opMetadata.setDocumentMethods(new ArrayList<>(config.assurance.supportedMethodsForDocuments));
			}
			if (CollectionUtils.isNotEmpty(config.assurance.supportedValidationMethodsForDocuments)) {
				opMetadata.setDocumentValidationMethods(new ArrayList<>(config.assurance.supportedValidationMethodsForDocuments));
			}
			if (CollectionUtils.isNotEmpty(config.assurance.supportedVerificationMethodsForDocuments)) {
				opMetadata.setDocumentVerificationMethods(new ArrayList<>(config.assurance.supportedVerificationMethodsForDocuments));
			}
			if (CollectionUtils.isNotEmpty(config.assurance.supportedElectronicRecordTypes)) {
				opMetadata.setElectronicRecordTypes(new ArrayList<>(config.assurance.supportedElectronicRecordTypes));
			}
			if (CollectionUtils.isNotEmpty(config.assurance.supportedVerifiedClaims)) {
				opMetadata.setVerifiedClaims(new ArrayList<>(config.assurance.supportedVerifiedClaims));
			}
			// Unlike its neighbours, the attachment list is set even when empty, so the
			// configuration must supply a non-null collection.
			assert config.assurance.supportedAttachments != null;
			opMetadata.setAttachmentTypes(new ArrayList<>(config.assurance.supportedAttachments));
			if (CollectionUtils.isNotEmpty(config.assurance.supportedDigestAlgs)) {
				opMetadata.setAttachmentDigestAlgs(new ArrayList<>(config.assurance.supportedDigestAlgs));
			}
		}

		// Apply custom metadata parameters and overrides
		CustomMetadataUtils.applyCustomParams(opMetadata, config.customMetadata);
		
		if (tenantCtx.isSingleTenantDeployment()) {
			// If two threads build the same issuer's metadata at once, both results are put and
			// the last one stays in the cache.
			cachedSingleTenantMetadata.put(tenantCtx.getIssuer(), opMetadata);
		}

		return opMetadata;
	}
	
	
	/**
	 * Returns JSON rather than the metadata object, so the overlay can replace any part of the
	 * serialised document.
	 */
	@Override
	public JSONObject composeWithOptionalOverlay(final TenantContext tenantCtx) {

		// This may be the cached instance; the overlay is applied to a JSON copy made by
		// toJSONObject, and it is read from the configuration on every call, so overlay settings
		// are not cached.
		OIDCProviderMetadata opMetadata = compose(tenantCtx);

		// Optionally apply a complete OP metadata JSON object overlay
		return CustomMetadataUtils.applyOverlay(opMetadata.toJSONObject(),
			Configuration.from(tenantCtx).metadataOverlay);
	}
}
