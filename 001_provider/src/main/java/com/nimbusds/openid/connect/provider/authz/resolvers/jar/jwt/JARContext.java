package com.nimbusds.openid.connect.provider.authz.resolvers.jar.jwt;

import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.openid.connect.provider.authz.ClientContext;
import com.nimbusds.tenants.manager.TenantContext;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Request object (JAR) context.
 */
public final class JARContext implements SecurityContext {
	
	
	/**
	 * The registered client context.
	 */
	private final ClientContext clientCtx;
	
	
	/**
	 * The tenant context.
	 */
	private final TenantContext tenantCtx;
	
	
	/**
	 * The request JWS flag.
	 */
	private final AtomicBoolean jwsDetected = new AtomicBoolean(false);
	
	
	/**
	 * Creates a new request object (JAR) context.
	 *
	 * @param clientCtx The registered client context. Must not be
	 *                  {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 */
	public JARContext(final ClientContext clientCtx, final TenantContext tenantCtx) {
		// Null checks run only when assertions are enabled; without them a null is stored and
		// fails later on use.
		assert clientCtx != null;
		this.clientCtx = clientCtx;
		assert tenantCtx != null;
		this.tenantCtx = tenantCtx;
	}
	
	
	/**
	 * The registered client context supplies the client_id, the metadata and the federation flag
	 * used by the verifier and key selectors.
	 */
	public ClientContext getClientContext() {
		return clientCtx;
	}
	
	
	/**
	 * The tenant context supplies the issuer, the endpoint configuration and the OP JWK set.
	 */
	public TenantContext getTenantContext() {
		return tenantCtx;
	}
	
	
	/**
	 * Called by the JWS key selector to set or clear the flag for a
	 * detected request JWS algorithm.
	 *
	 * @param jws {@code true} if a request JWS algorithm is detected in
	 *            the request object header, otherwise {@code false}.
	 */
	public void setJWSDetected(final boolean jws) {
		// An atomic flag, so a value set during key selection is visible to later reads on any
		// thread.
		jwsDetected.set(jws);
	}
	
	
	/**
	 * Returns the flag for a detected request JWS algorithm.
	 *
	 * @return {@code true} if a request JWS algorithm is detected in the
	 *         request object header, otherwise {@code false}.
	 */
	public boolean getJWSDetected() {
		return jwsDetected.get();
	}
}
