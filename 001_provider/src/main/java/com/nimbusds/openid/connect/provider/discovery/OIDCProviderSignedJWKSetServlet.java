/*
 * Answers each GET with a JWT that carries the tenant's exported OP keys, signed with the tenant's
 * federation key. The tenant resolver is fetched once in init and shared by all requests. doGet
 * resolves the tenant from request headers, checks that federation is enabled, then builds, signs
 * and writes the JWT. Failures after tenant resolution end as a logged status 500.
 */
package com.nimbusds.openid.connect.provider.discovery;

import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.oauth2.sdk.http.JakartaServletUtils;
import com.nimbusds.openid.connect.provider.ProviderContext;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.federation.FederationConfiguration;
import com.nimbusds.openid.connect.provider.federation.discovery.OPEntityStatementServlet;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.TenantResolver;
import com.nimbusds.tenants.manager.TenantUnavailableException;
import com.nimbusds.tenants.manager.utils.CachingJWKSetLoader;

import java.io.PrintWriter;
import java.util.Date;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Serves the tenant's public OpenID Provider JWK set, as at the
 * {@code jwks_uri}, in a JWT signed with the federation key (the
 * {@code signed_jwks_uri} of OpenID Federation 1.0), or a JSON error when
 * federation is disabled for the tenant.
 */
public class OIDCProviderSignedJWKSetServlet extends HttpServlet {


	/**
	 * The signed JWK set JOSE object type.
	 */
	private static final JOSEObjectType JOSE_OBJECT_TYPE = new JOSEObjectType("jwk-set+jwt");


	/**
	 * Set in init, and doGet depends on it, so init must run before any request is served.
	 */
	private TenantResolver tenantResolver;


	@Override
	public void init(final ServletConfig servletConfig)
		throws ServletException {

		super.init(servletConfig);

		tenantResolver = ProviderContext.from(servletConfig.getServletContext()).getTenantResolver();
	}


	@Override
	public void doGet(final HttpServletRequest httpRequest, final HttpServletResponse httpResponse) {

		try {
			TenantContext tenantCtx;

			// Both header values are passed as given and are null when a header is absent; the
			// resolver decides which tenant they name.
			try {
				tenantCtx = tenantResolver.resolveTenantContext(
					httpRequest.getHeader("Issuer"),
					httpRequest.getHeader("Tenant-ID"));

			} catch (TenantUnavailableException e) {
				// The exception supplies its own HTTP error response, which is written instead of
				// taking the 500 path below.
				JakartaServletUtils.applyHTTPResponse(e.toHTTPResponse(), httpResponse);
				return;
			}

			// Checked before any key loading, so a tenant without federation never loads its
			// federation keys.
			if (! FederationConfiguration.from(tenantCtx).enable) {
				OPEntityStatementServlet.outputFederationNotEnabled(httpResponse);
				return;
			}

			// Signed with the first federation key, as the entity statement
			RSAKey signingJWK = (RSAKey) CachingJWKSetLoader.loadForFederation(tenantCtx).getKeys().get(0);

			// Issuer and subject are both the tenant issuer. The keys claim takes only the array
			// under "keys" of the exported OP set, so the payload reads as a JWK set plus iss, sub
			// and iat.
			JWTClaimsSet claimsSet = new JWTClaimsSet.Builder()
				.issuer(tenantCtx.getIssuer().getValue())
				.subject(tenantCtx.getIssuer().getValue())
				.issueTime(new Date())
				.claim("keys", PublicJWKSetExporter.export(CachingJWKSetLoader.loadForOP(tenantCtx)).toJSONObject().get("keys"))
				.build();

			// The kid header names the federation key that signed the JWT, so verifiers can select
			// it.
			SignedJWT jwt = new SignedJWT(
				new JWSHeader.Builder(JWSAlgorithm.RS256).type(JOSE_OBJECT_TYPE).keyID(signingJWK.getKeyID()).build(),
				claimsSet);
			jwt.sign(new RSASSASigner(signingJWK));

			httpResponse.setContentType("application/jwk-set+jwt; charset=UTF-8");
			PrintWriter writer = httpResponse.getWriter();
			writer.print(jwt.serialize());
			writer.close();

		} catch (Exception e) {
			ProviderLoggers.DISCOVERY.error("[OP8001] Couldn't output signed JWK set: {}", e.getMessage(), e);
			httpResponse.setStatus(500);
		}
	}
}
