package com.nimbusds.openid.connect.provider.spi;

import com.nimbusds.oauth2.sdk.id.Issuer;

import java.net.URI;

import jakarta.servlet.ServletContext;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Service provider interface (SPI) initialisation context.
 */
@ThreadSafe
public class SPIInitContext extends ServletInitContext {
	

	/**
	 * The OpenID Connect provider issuer, {@code null} if not
	 * applicable.
	 */
	private final @Nullable Issuer issuer;


	/**
	 * The OpenID Connect provider token endpoint URI, {@code null}
	 * if not applicable.
	 */
	private final @Nullable URI tokenEndpointURI;
	
	
	/**
	 * The OpenID Connect provider service context.
	 */
	private final ServiceContext serviceContext;
	
	
	/**
	 * Creates a new service provider interface (SPI) initialisation
	 * context with no set issuer and token endpoint, and a service
	 * context that answers once its client registry is set.
	 *
	 * @param servletContext The parent servlet context.
	 */
	public SPIInitContext(final ServletContext servletContext) {
		this(servletContext, null, null, new SPIServiceContext());
	}
	
	
	/**
	 * Creates a new service provider interface (SPI) initialisation
	 * context.
	 *
	 * @param servletContext The parent servlet context.
	 * @param issuer         The OpenID Connect provider issuer, 
	 *                       {@code null} if not applicable.
	 * @param tokenEndpointURI The OpenID Connect provider token
	 *                         endpoint {@code null} if not
	 *                         applicable.
	 * @param serviceContext The OpenID Connect provider service
	 *                       context. Must not be {@code null}.
	 */
	public SPIInitContext(final ServletContext servletContext,
			      @Nullable final Issuer issuer,
			      @Nullable final URI tokenEndpointURI,
			      final ServiceContext serviceContext) {
		// The servlet context is handled entirely by the superclass.
		super(servletContext);
		this.issuer = issuer;
		this.tokenEndpointURI = tokenEndpointURI;
		// Checked only when assertions are enabled; otherwise a null service context is stored as
		// is.
		assert serviceContext != null;
		this.serviceContext = serviceContext;
	}
	
	
	/**
	 * Gets the OpenID Connect provider issuer.
	 *
	 * @return The OpenID Connect provider issuer, {@code null} if not
	 *         applicable.
	 */
	public @Nullable Issuer getIssuer() {
		return issuer;
	}
	
	
	/**
	 * Gets the OpenID Connect provider issuer. Returns the same
	 * value as {@link #getIssuer}.
	 *
	 * @return The OpenID Connect provider issuer, {@code null} if not
	 *         applicable.
	 */
	public Issuer getOPIssuer() {
		// Same field as getIssuer(), so it can also return null despite lacking the annotation.
		return issuer;
	}
	
	
	/**
	 * Returns the OpenID Connect provider token endpoint URI.
	 *
	 * @return The OpenID Connect provider token endpoint URI,
	 *         {@code null} if not applicable.
	 */
	public @Nullable URI getTokenEndpointURI() {
		return tokenEndpointURI;
	}
	
	
	/**
	 * Gets the OpenID Connect provider service context.
	 *
	 * @return The OpenID Connect provider service context.
	 */
	public ServiceContext getServiceContext() {
		return serviceContext;
	}
}
