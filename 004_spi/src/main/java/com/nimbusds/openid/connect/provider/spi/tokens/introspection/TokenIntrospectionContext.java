package com.nimbusds.openid.connect.provider.spi.tokens.introspection;

import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.openid.connect.provider.spi.claims.AdvancedClaimsSource;
import com.nimbusds.openid.connect.provider.spi.claims.ClaimsSource;
import com.nimbusds.openid.connect.provider.spi.internal.sessionstore.SubjectSession;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.tenants.manager.TenantContext;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Context of a token introspection, passed to a
 * {@link TokenIntrospectionResponseComposer}.
 */
public interface TokenIntrospectionContext {


	/**
	 * Returns the tenant context of the request.
	 *
	 * @return The tenant context.
	 */
	TenantContext getTenantContext();


	/**
	 * Returns the OpenID provider issuer.
	 *
	 * @return The issuer.
	 */
	Issuer getIssuer();


	/**
	 * Returns the identifier of the client to which the introspected
	 * token was issued.
	 *
	 * @return The client ID, {@code null} if not available.
	 */
	@Nullable ClientID getClientID();


	/**
	 * Returns the registered information of the client to which the
	 * introspected token was issued.
	 *
	 * @return The client information, {@code null} if not available.
	 */
	@Nullable OIDCClientInformation getOIDCClientInformation();


	/**
	 * Returns a claims source for the subject of the introspected token,
	 * with the request context set.
	 *
	 * @return The claims source.
	 */
	ClaimsSource getClaimsSource();


	/**
	 * Returns the underlying claims source of the provider.
	 *
	 * @return The advanced claims source.
	 */
	AdvancedClaimsSource getUnderlyingClaimsSource();


	/**
	 * Returns the subject session in which the introspected token was
	 * issued. The default implementation returns {@code null}.
	 *
	 * @return The subject session, {@code null} if none or not
	 *         available.
	 */
	default @Nullable SubjectSession getSubjectSession() {
		return null;
	}
}
