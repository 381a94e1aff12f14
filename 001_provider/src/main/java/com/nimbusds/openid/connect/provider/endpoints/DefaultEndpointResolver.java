/*
 * Builds the provider's endpoint URIs from the issuer. Fixed endpoints are the issuer URI with a
 * constant path appended through IssuerUtils.appendPath. Configurable ones take a per-tenant
 * setting and pass it to IssuerUtils.makeAbsolute: the authorization or logout endpoint, the
 * check-session iframe, or the op.policy, op.tos and op.serviceDocs properties. A relative setting
 * is then placed under the issuer, and an absolute one is kept as given. The class has no fields,
 * so each result depends only on the call's argument.
 */
package com.nimbusds.openid.connect.provider.endpoints;

import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.authz.AuthorizationEndpointConfiguration;
import com.nimbusds.openid.connect.provider.checksession.CheckSessionConfiguration;
import com.nimbusds.openid.connect.provider.logout.endpoint.LogoutEndpointConfiguration;
import com.nimbusds.tenants.manager.TenantContext;
import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;

import java.net.URI;
import java.util.Properties;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The default OpenID Provider endpoint resolver.
 */
@ThreadSafe
public class DefaultEndpointResolver implements EndpointResolver {


	/**
	 * Reads an optional URI property, passing null as the default value. A value that fails to
	 * parse is rethrown as a ProviderException carrying the parse message.
	 */
	private static @Nullable URI parseOptURI(final Properties props, final String propName) {

		try {
			return new PropertyRetriever(props).getOptURI(propName, null);

		} catch (PropertyParseException e) {

			throw new ProviderException(e.getMessage());
		}
	}


	@Override
	public URI resolveJWKSetURI(final Issuer issuer) {

		return IssuerUtils.appendPath(issuer, "/jwks.json");
	}


	@Override
	public URI resolvePAREndpointURI(final Issuer issuer) {

		return IssuerUtils.appendPath(issuer, "/par");
	}


	@Override
	public URI resolveAuthorizationEndpointURI(final TenantContext tenantCtx) {

		// The configured authorization endpoint may be relative, in which case its path is
		// appended to the issuer.
		return IssuerUtils.makeAbsolute(tenantCtx.getIssuer(), AuthorizationEndpointConfiguration.from(tenantCtx).endpoint);
	}


	@Override
	public URI resolveTokenEndpointURI(final Issuer issuer) {

		return IssuerUtils.appendPath(issuer, "/token");
	}


	@Override
	public URI resolveIntrospectionEndpointURI(final Issuer issuer) {

		return IssuerUtils.appendPath(issuer, "/token/introspect");
	}


	@Override
	public URI resolveRevocationEndpointURI(final Issuer issuer) {

		return IssuerUtils.appendPath(issuer, "/token/revoke");
	}


	@Override
	public URI resolveUserInfoEndpointURI(final Issuer issuer) {

		return IssuerUtils.appendPath(issuer, "/userinfo");
	}


	@Override
	public URI resolveCIBAEndpointURI(final Issuer issuer) {

		return IssuerUtils.appendPath(issuer, "/ciba");
	}


	@Override
	public URI resolveSignedJWKSetURI(final Issuer issuer) {

		return IssuerUtils.appendPath(issuer, "/jwks.jwt");
	}


	@Override
	public @Nullable URI resolveEndSessionEndpointURI(final TenantContext tenantCtx) {

		// Returns null when the logout configuration sets no endpoint, because makeAbsolute passes
		// null through.
		return IssuerUtils.makeAbsolute(tenantCtx.getIssuer(), LogoutEndpointConfiguration.from(tenantCtx).endpoint);
	}


	@Override
	public URI resolveRegistrationEndpointURI(final Issuer issuer) {

		return IssuerUtils.appendPath(issuer, "/clients");
	}


	@Override
	public @Nullable URI resolveCheckSessionIframeURI(final TenantContext tenantCtx) {

		// Returns null when no iframe is configured, the same way as the end-session endpoint.
		return IssuerUtils.makeAbsolute(tenantCtx.getIssuer(), CheckSessionConfiguration.from(tenantCtx).iframe);
	}


	@Override
	public URI resolvePolicyURI(final TenantContext tenantCtx) {

		// Returns null when op.policy is absent, and throws ProviderException when it is not a
		// valid URI.
		return IssuerUtils.makeAbsolute(
				tenantCtx.getIssuer(),
				parseOptURI(tenantCtx.getTenantProperties(), "op.policy"));
	}


	@Override
	public URI resolveTermsOfServiceURI(final TenantContext tenantCtx) {

		// Same handling as the policy URI, for the op.tos property.
		return IssuerUtils.makeAbsolute(
				tenantCtx.getIssuer(),
				parseOptURI(tenantCtx.getTenantProperties(), "op.tos"));
	}


	@Override
	public URI resolveServiceDocsURI(final TenantContext tenantCtx) {

		// Same handling as the policy URI, for the op.serviceDocs property.
		return IssuerUtils.makeAbsolute(
				tenantCtx.getIssuer(),
				parseOptURI(tenantCtx.getTenantProperties(), "op.serviceDocs"));
	}


	@Override
	public URI resolveFederationRegistrationEndpoint(final Issuer issuer) {

		return IssuerUtils.appendPath(issuer, "/federation/clients");
	}
}
