package com.nimbusds.openid.connect.provider.claims;

import com.nimbusds.common.id.SID;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.openid.connect.provider.reg.ReadOnlyClientRegistry;
import com.nimbusds.openid.connect.provider.spi.SPIConverters;
import com.nimbusds.openid.connect.provider.spi.claims.ClaimsSourceRequestContext;
import com.nimbusds.openid.connect.sdk.claims.ClaimsTransport;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.sessionstore.SubjectSession;
import com.nimbusds.tenants.manager.TenantContext;

import java.util.function.Supplier;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Immutable claims source request context implementation.
 */
@Immutable
public final class ClaimsRequestContext implements ClaimsSourceRequestContext {


	/**
	 * The issuer.
	 */
	private final Issuer issuer;


	/**
	 * The ID of the OAuth 2.0 / OpenID Connect RP client asking for the
	 * claims.
	 */
	private final ClientID clientID;


	/**
	 * Claims transport.
	 */
	private final ClaimsTransport claimsTransport;


	/**
	 * Claims data as specified in the original authorisation or
	 * ID token request, {@code null} if not specified.
	 */
	private final @Nullable JSONObject claimsData;


	/**
	 * Optional client IP address.
	 */
	private final @Nullable String clientIPAddress;


	/**
	 * The UserInfo endpoint access token, {@code null} if UserInfo
	 * endpoint auth. wasn't available.
	 */
	private final @Nullable AccessToken accessToken;


	/**
	 * Supplies the client information, {@code null} if not specified.
	 */
	private @Nullable Supplier<OIDCClientInformation> clientInfoSupplier;


	/**
	 * Supplies the subject session ID, {@code null} if not specified.
	 */
	private @Nullable Supplier<SID> subjectSessionIDSupplier;


	/**
	 * Supplies the subject session, {@code null} if not specified.
	 */
	private @Nullable Supplier<SubjectSession> subjectSessionSupplier;


	/**
	 * The authorised scope, {@code null} if not specified.
	 */
	private @Nullable Scope scope;


	/**
	 * Creates a new claims source request context instance.
	 *
	 * @param issuer          The OpenID Provider (OP) issuer identifier
	 *                        URI. Must not be {@code null}.
	 * @param clientID        The OAuth 2.0 / OpenID Connect client ID.
	 *                        May be the OAuth 2.0 generic ones not used
	 *                        by the OIDC profile. Must not be
	 *                        {@code null}.
	 * @param claimsTransport The claims transport. Must not be
	 *                        {@code null}.
	 * @param claimsData      Claims data as specified in the original
	 *                        authorisation or ID token request,
	 *                        {@code null} if not specified.
	 * @param clientIPAddress The optional client IP address,
	 *                        {@code null} if not specified or if not
	 *                        applicable.
	 * @param accessToken     The UserInfo endpoint access token,
	 *                        {@code null} if UserInfo endpoint auth.
	 *                        wasn't available.
	 */
	public ClaimsRequestContext(final Issuer issuer,
				    final ClientID clientID,
				    final ClaimsTransport claimsTransport,
				    final @Nullable JSONObject claimsData,
				    final @Nullable String clientIPAddress,
				    final @Nullable AccessToken accessToken) {
		// These checks run only with assertions enabled. Without them, a null is stored and
		// surfaces later in callers.
		assert issuer != null;
		this.issuer = issuer;
		assert clientID != null;
		this.clientID = clientID;
		assert claimsTransport != null;
		this.claimsTransport = claimsTransport;
		this.claimsData = claimsData;
		this.clientIPAddress = clientIPAddress;
		this.accessToken = accessToken;
	}


	/**
	 * Creates a new claims source request context instance. The client
	 * registry is not kept.
	 *
	 * @param clientID                 The client ID. Must not be
	 *                                 {@code null}.
	 * @param clientInfoSupplier       Supplies the client information.
	 * @param clientRegistry           The client registry.
	 * @param claimsTransport          The claims transport. Must not be
	 *                                 {@code null}.
	 * @param claimsData               Claims data as specified in the
	 *                                 original authorisation or ID token
	 *                                 request, {@code null} if not
	 *                                 specified.
	 * @param clientIPAddress          The optional client IP address,
	 *                                 {@code null} if not applicable.
	 * @param accessToken              The UserInfo endpoint access
	 *                                 token, {@code null} if not
	 *                                 applicable.
	 * @param subjectSessionIDSupplier Supplies the subject session ID.
	 * @param subjectSessionSupplier   Supplies the subject session.
	 * @param scope                    The authorised scope, {@code null}
	 *                                 if not specified.
	 * @param tenantCtx                The tenant context, supplying the
	 *                                 issuer. Must not be {@code null}.
	 */
	public ClaimsRequestContext(final ClientID clientID,
				    final Supplier<OIDCClientInformation> clientInfoSupplier,
				    final ReadOnlyClientRegistry clientRegistry,
				    final ClaimsTransport claimsTransport,
				    final @Nullable JSONObject claimsData,
				    final @Nullable String clientIPAddress,
				    final @Nullable AccessToken accessToken,
				    final Supplier<SID> subjectSessionIDSupplier,
				    final Supplier<SubjectSession> subjectSessionSupplier,
				    final @Nullable Scope scope,
				    final TenantContext tenantCtx) {
		this(tenantCtx.getIssuer(), clientID, claimsTransport, claimsData, clientIPAddress, accessToken);
		this.clientInfoSupplier = clientInfoSupplier;
		this.subjectSessionIDSupplier = subjectSessionIDSupplier;
		this.subjectSessionSupplier = subjectSessionSupplier;
		this.scope = scope;
	}


	// Docs inherited from interface ClaimsSourceRequestContext
	@Override
	public Issuer getIssuer() {

		return issuer;
	}


	// Docs inherited from interface ClaimsSourceRequestContext
	@Override
	public ClientID getClientID() {

		return clientID;
	}


	// Docs inherited from interface ClaimsSourceRequestContext
	@Override
	public ClaimsTransport getClaimsTransport() {

		return claimsTransport;
	}

	
	// Docs inherited from interface ClaimsSourceRequestContext
	@Override
	public @Nullable JSONObject getClaimsData() {

		return claimsData;
	}
	
	
	// Docs inherited from interface ClaimsSourceRequestContext
	@Override
	public @Nullable String getClientIPAddress() {

		return clientIPAddress;
	}
	
	
	// Docs inherited from interface ClaimsSourceRequestContext
	@Override
	public @Nullable AccessToken getUserInfoAccessToken() {

		return accessToken;
	}


	// Docs inherited from interface ClaimsSourceRequestContext
	@Override
	public @Nullable OIDCClientInformation getOIDCClientInformation() {

		return clientInfoSupplier != null ? clientInfoSupplier.get() : null;
	}


	// Docs inherited from interface ClaimsSourceRequestContext
	@Override
	public @Nullable SID getSubjectSessionID() {

		return subjectSessionIDSupplier != null ? subjectSessionIDSupplier.get() : null;
	}


	// Docs inherited from interface ClaimsSourceRequestContext
	@Override
	public com.nimbusds.openid.connect.provider.spi.internal.sessionstore.@Nullable SubjectSession getSubjectSession() {

		return subjectSessionSupplier != null ? SPIConverters.toSPISubjectSession(subjectSessionSupplier.get()) : null;
	}


	// Docs inherited from interface ClaimsSourceRequestContext
	@Override
	public @Nullable Scope getScope() {

		return scope;
	}
}
