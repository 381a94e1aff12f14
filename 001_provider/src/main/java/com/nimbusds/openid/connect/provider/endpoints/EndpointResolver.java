package com.nimbusds.openid.connect.provider.endpoints;

import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.tenants.manager.TenantContext;

import java.net.URI;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * OpenID Provider endpoint resolver.
 */
public interface EndpointResolver
	extends
		PAREndpointResolver,
		TokenEndpointResolver,
		IntrospectionEndpointResolver,
		RegistrationEndpointResolver,
		FederationEndpointResolver {


	/**
	 * Resolves the JSON Web Key (JWK) set endpoint URI.
	 *
	 * @param issuer The issuer identifier. Must not be {@code null}.
	 *
	 * @return The JWK set endpoint URI.
	 */
	URI resolveJWKSetURI(final Issuer issuer);


	/**
	 * Resolves the OpenID Provider Authorisation endpoint URI.
	 *
	 * @return The Authorisation endpoint URI.
	 */
	URI resolveAuthorizationEndpointURI(final TenantContext tenantCtx);


	/**
	 * Resolves the OpenID Provider Token Revocation endpoint URI.
	 *
	 * @param issuer The issuer identifier. Must not be {@code null}.
	 *
	 * @return The Token Revocation endpoint URI.
	 */
	URI resolveRevocationEndpointURI(final Issuer issuer);


	/**
	 * Resolves the OpenID Provider UserInfo endpoint URI.
	 *
	 * @param issuer The issuer identifier. Must not be {@code null}.
	 *
	 * @return The UserInfo endpoint URI.
	 */
	URI resolveUserInfoEndpointURI(final Issuer issuer);


	URI resolveCIBAEndpointURI(final Issuer issuer);


	URI resolveSignedJWKSetURI(final Issuer issuer);


	/**
	 * Null when the tenant has no end-session endpoint configured.
	 */
	@Nullable
	URI resolveEndSessionEndpointURI(final TenantContext tenantCtx);


	/**
	 * Null when the tenant has no check session iframe configured.
	 */
	@Nullable
	URI resolveCheckSessionIframeURI(final TenantContext tenantCtx);


	/**
	 * Null when the op.policy tenant property is not set.
	 */
	@Nullable
	URI resolvePolicyURI(final TenantContext tenantCtx);


	/**
	 * Null when the op.tos tenant property is not set.
	 */
	@Nullable
	URI resolveTermsOfServiceURI(final TenantContext tenantCtx);


	/**
	 * Resolves the OpenID Provider service documentation URI.
	 *
	 * @return The service documentation URI, {@code null} if not
	 *         specified.
	 */
	@Nullable
	URI resolveServiceDocsURI(final TenantContext tenantCtx);
}
