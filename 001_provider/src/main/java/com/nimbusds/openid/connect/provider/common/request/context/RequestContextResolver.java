package com.nimbusds.openid.connect.provider.common.request.context;

import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jose.util.X509CertUtils;
import com.nimbusds.oauth2.sdk.auth.X509CertificateConfirmation;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.TenantResolver;
import com.nimbusds.tenants.manager.TenantUnavailableException;
import com.nimbusds.tenants.manager.utils.LogUtils;

import java.security.cert.X509Certificate;

import jakarta.servlet.http.HttpServletRequest;

import net.jcip.annotations.ThreadSafe;

/**
 * Token request context resolver.
 */
@ThreadSafe
public class RequestContextResolver {


	/**
	 * The name of the HTTP header expected to hold the request issuer.
	 */
	public static final String ISSUER_HEADER_NAME = "Issuer";


	/**
	 * The name of the HTTP header expected to hold the tenant ID (TID).
	 */
	public static final String TID_HEADER_NAME = "Tenant-ID";


	/**
	 * The tenant resolver.
	 */
	private final TenantResolver tenantResolver;


	/**
	 * Creates a new token request context resolver.
	 *
	 * @param tenantResolver The tenant resolver. Must not be {@code null}.
	 */
	public RequestContextResolver(final TenantResolver tenantResolver) {

		assert tenantResolver != null;
		this.tenantResolver = tenantResolver;
	}


	/**
	 * Resolves the request processing context of the specified HTTP
	 * request.
	 *
	 * @param httpRequest The HTTP request. Must not be {@code null}.
	 *
	 * @return The token request context.
	 *
	 * @throws TenantUnavailableException Tenant is not available in this
	 *                                    single-tenant deployment or there
	 *                                    is no match for the specified
	 *                                    Issuer and/or Tenant-ID HTTP
	 *                                    header values.
	 */
	public RequestContext resolve(final HTTPRequest httpRequest)
			throws TenantUnavailableException {

		// A header value is null when the header is absent; the resolver decides what that means
		// and throws TenantUnavailableException when no tenant matches.
		TenantContext tenantCtx = tenantResolver.resolveTenantContext(
				httpRequest.getHeaderValue(ISSUER_HEADER_NAME),
				httpRequest.getHeaderValue(TID_HEADER_NAME));

		X509CertificateConfirmation x5tCnf = null;

		// The certificate is only fingerprinted here; verifying it is left to later
		// authentication.
		if (httpRequest.getClientX509Certificate() != null) {

			X509Certificate clientCert = httpRequest.getClientX509Certificate();

			Base64URL x5t = X509CertUtils.computeSHA256Thumbprint(clientCert);

			// A thumbprint failure is logged and the request continues without certificate
			// confirmation, so mTLS binding is simply absent instead of failing resolution.
			if (x5t == null) {
				ProviderLoggers.TOKEN.error("[OP0300]{} Couldn't compute client X.509 x5t#S256: {}", LogUtils.log(tenantCtx), X509CertUtils.toPEMString(clientCert));
				return new RequestContext(tenantCtx, httpRequest, null);
			}

			// The SHA-256 thumbprint becomes the x5t#S256 confirmation used to bind tokens to this
			// certificate.
			x5tCnf = new X509CertificateConfirmation(x5t);
		}

		return new RequestContext(tenantCtx, httpRequest, x5tCnf);
	}


	/**
	 * Resolves the tenant context of the specified HTTP servlet request.
	 *
	 * @param httpRequest The HTTP request. Must not be {@code null}.
	 *
	 * @return The resolved tenant context.
	 *
	 * @throws TenantUnavailableException Tenant is not available in this
	 *                                    single-tenant deployment or there
	 *                                    is no match for the specified
	 *                                    Issuer and/or Tenant-ID HTTP
	 *                                    servlet header values.
	 */
	public TenantContext resolveTenantContext(final HttpServletRequest httpRequest)
			throws TenantUnavailableException {

		// Uses the same two headers as resolve(HTTPRequest) so both request types pick the same
		// tenant.
		return tenantResolver.resolveTenantContext(
				httpRequest.getHeader(ISSUER_HEADER_NAME),
				httpRequest.getHeader(TID_HEADER_NAME)
		);
	}
}
