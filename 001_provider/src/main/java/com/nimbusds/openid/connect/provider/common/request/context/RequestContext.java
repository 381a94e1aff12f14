package com.nimbusds.openid.connect.provider.common.request.context;

import com.nimbusds.oauth2.sdk.auth.X509CertificateConfirmation;
import com.nimbusds.oauth2.sdk.dpop.JWKThumbprintConfirmation;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.tenants.manager.IssuerAliases;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.Tenant;
import com.nimbusds.tenants.manager.TenantContext;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Wrapper for contextual information about the request, such as the tenant
 * properties and the HTTP request data.
 */
public final class RequestContext implements TenantContext, HTTPRequestContext {
	
	
	/**
	 * Empty request context.
	 */
	public static final RequestContext EMPTY;
	
	
	static {
		// The checked URL constructor forces a try block even in a static initialiser; the literal
		// is well formed, so the catch only satisfies the compiler.
		try {
			Properties props = new Properties();
			props.setProperty("op.issuer", "https://openid.example.com");
			// The placeholder issuer and token URL let code that needs a context run without a
			// real request; no client certificate is attached.
			EMPTY = new RequestContext(
				new Tenant(props),
				new HTTPRequest(HTTPRequest.Method.GET, new URL("https://openid.example.com/token")),
				null);
		} catch (MalformedURLException e) {
			// A checked exception cannot leave a static initialiser, so it is rethrown unchecked
			// and would fail class loading.
			throw new RuntimeException(e);
		}
	}
	
	
	/**
	 * The tenant context.
	 */
	private final TenantContext tenantContext;
	
	
	/**
	 * The HTTP request data.
	 */
	private final HTTPRequest httpRequest;
	
	
	/**
	 * The X.509 certificate confirmation of the client, or {@code null}
	 */
	private final @Nullable X509CertificateConfirmation clientCertCnf;
	
	
	/**
	 * The verified JWK thumbprint confirmation, or {@code null}
	 */
	private @Nullable JWKThumbprintConfirmation jwkCnf;
	
	
	/**
	 * Creates a new request context.
	 *
	 * @param tenantContext The tenant context, or for single-tenant
	 *                      deployments an empty context. Must not be
	 *                      {@code null}.
	 * @param httpRequest   The attached HTTP request data. Must not be
	 *                      {@code null}.
	 * @param clientCertCnf The X.509 certificate confirmation of the
	 *                      client, or {@code null}.
	 * */
	public RequestContext(final TenantContext tenantContext,
			      final HTTPRequest httpRequest,
			      final @Nullable X509CertificateConfirmation clientCertCnf) {
		
		// Both collaborators are required; failing here keeps every delegating getter below free
		// of null checks.
		this.tenantContext = Objects.requireNonNull(tenantContext);
		
		this.httpRequest = Objects.requireNonNull(httpRequest);
		
		// Null means no client certificate was forwarded or mTLS is not configured.
		this.clientCertCnf = clientCertCnf;
	}
	
	
	/**
	 * All tenant methods below delegate unchanged, so this context reports exactly what the
	 * wrapped tenant context reports.
	 */
	@Override
	public boolean isSingleTenantDeployment() {
	
		return tenantContext.isSingleTenantDeployment();
	}
	
	
	@Override
	public boolean isMultiTenantDeployment() {
	
		return tenantContext.isMultiTenantDeployment();
	}
	
	
	@Override
	public Issuer getIssuer() {
	
		return tenantContext.getIssuer();
	}
	
	
	@Override
	public IssuerAliases getIssuerAliases() {
	
		return tenantContext.getIssuerAliases();
	}
	
	
	@Override
	public @Nullable TID getTenantID() {
	
		return tenantContext.getTenantID();
	}
	
	
	@Override
	public boolean isEnabled() {
	
		return tenantContext.isEnabled();
	}
	
	
	@Override
	public Properties getTenantProperties() {
		
		return tenantContext.getTenantProperties();
	}
	
	
	@Override
	public <T> T getAttribute(final String name, final Class<T> clazz) {
	
		return tenantContext.getAttribute(name, clazz);
	}
	
	
	/**
	 * Attributes are written to the wrapped tenant context, so they are visible to every holder of
	 * that context, not just this request.
	 */
	@Override
	public void setAttribute(final String name, final Object value) {
	
		tenantContext.setAttribute(name, value);
	}
	
	
	@Override
	public Set<String> getAttributeNames() {
	
		return tenantContext.getAttributeNames();
	}
	
	
	@Override
	public HTTPRequest getHTTPRequest() {
	
		return httpRequest;
	}
	
	
	@Deprecated
	public @Nullable String getClientIPAddress() {
		return httpRequest.getClientIPAddress();
	}
	
	
	/**
	 * Returns the forwarded X.509 certificate confirmation of the client.
	 *
	 * @return The X.509 cert confirmation, or {@code null} if none or not
	 *         configured.
	 */
	public @Nullable X509CertificateConfirmation getClientX509CertificateConfirmation() {
		
		return clientCertCnf;
	}
	
	
	/**
	 * Sets the verified JWK thumbprint confirmation to avoid re-checking
	 * at the next process stages.
	 *
	 * @param jwkCnf The JWK thumbprint confirmation, {@code null} if DPoP
	 *               is not applicable.
	 */
	public void setVerifiedJWKThumbprintConfirmation(final @Nullable JWKThumbprintConfirmation jwkCnf) {
		
		// This is the only mutable field, and it has no synchronisation, so it should be set and
		// read on the thread handling the request. Null clears a previous value.
		this.jwkCnf = jwkCnf;
	}
	
	
	/**
	 * Returns the verified JWK thumbprint confirmation (if DPoP is
	 * applicable).
	 *
	 * @return The verified JWK thumbprint confirmation, {@code null} if
	 *         DPoP is not applicable or verification failed.
	 */
	public @Nullable JWKThumbprintConfirmation getVerifiedJWKThumbprintConfirmation() {
		
		return jwkCnf;
	}
}
