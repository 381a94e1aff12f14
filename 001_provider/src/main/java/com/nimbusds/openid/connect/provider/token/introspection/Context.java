package com.nimbusds.openid.connect.provider.token.introspection;

import com.nimbusds.langtag.LangTag;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.openid.connect.provider.reg.ReadOnlyClientRegistry;
import com.nimbusds.openid.connect.provider.spi.claims.AdvancedClaimsSource;
import com.nimbusds.openid.connect.provider.spi.claims.ClaimsSource;
import com.nimbusds.openid.connect.provider.spi.claims.ClaimsSourceRequestContext;
import com.nimbusds.openid.connect.provider.spi.internal.sessionstore.SubjectSession;
import com.nimbusds.openid.connect.provider.spi.tokens.introspection.TokenIntrospectionContext;
import com.nimbusds.openid.connect.sdk.claims.ClaimsTransport;
import com.nimbusds.openid.connect.sdk.claims.UserInfo;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.tenants.manager.TenantContext;

import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Token introspection context.
 */
public class Context implements TokenIntrospectionContext {
	
	
	/**
	 * The tenant context.
	 */
	private final TenantContext tenantContext;
	
	
	/**
	 * The underlying claims source.
	 */
	private final AdvancedClaimsSource claimsSource;
	
	
	/**
	 * The validated OIDC client ID.
	 */
	@Nullable
	private ClientID clientID;
	
	
	/**
	 * The supplier of OIDC client information.
	 */
	@Nullable
	private Supplier<OIDCClientInformation> clientInfoSupplier;
	
	
	/**
	 * The claims data, {@code null} if not specified.
	 */
	@Nullable
	private JSONObject claimsData;
	
	
	/**
	 * The client registry, {@code null} if not specified.
	 */
	@Nullable
	private final ReadOnlyClientRegistry clientRegistry;
	
	
	/**
	 * Supplies the subject session, {@code null} if not specified.
	 */
	@Nullable
	private Supplier<SubjectSession> sessionSupplier;
	
	
	/**
	 * Creates a new token introspection context.
	 *
	 * @param tenantContext The tenant context. Must not be {@code null}.
	 * @param claimsSource  The underlying claims source. Must not be
	 *                      {@code null}.
	 */
	public Context(final TenantContext tenantContext, final AdvancedClaimsSource claimsSource) {
		this(tenantContext, null, claimsSource);
	}
	
	
	/**
	 * Creates a new token introspection context.
	 *
	 * @param tenantContext  The tenant context. Must not be {@code null}.
	 * @param clientRegistry The client registry, to look up the client
	 *                       by its ID, {@code null} if not specified.
	 * @param claimsSource   The advanced claims source. Must not be
	 *                       {@code null}.
	 */
	public Context(final TenantContext tenantContext,
		       final @Nullable ReadOnlyClientRegistry clientRegistry,
		       final AdvancedClaimsSource claimsSource) {
		this.clientRegistry = clientRegistry;
		// These checks run only when assertions are enabled; otherwise a null argument is stored
		// as is.
		assert tenantContext != null;
		this.tenantContext = tenantContext;
		assert claimsSource != null;
		this.claimsSource = claimsSource;
	}
	
	
	@Override
	public TenantContext getTenantContext() {
		return tenantContext;
	}
	
	
	@Override
	public AdvancedClaimsSource getUnderlyingClaimsSource() {
		return claimsSource;
	}
	
	
	@Override
	public Issuer getIssuer() {
		return tenantContext.getIssuer();
	}
	
	
	/**
	 * Sets the supplier for the OIDC client information.
	 *
	 * @param id       The client ID. Must not be {@code null}.
	 * @param supplier The supplier for the OIDC client information. Must
	 *                 not be {@code null}.
	 */
	public void setOIDCClientInformationSupplier(final ClientID id, final Supplier<OIDCClientInformation> supplier) {
		assert id != null;
		// The client ID and the supplier are always set together, so getClientID() and
		// getOIDCClientInformation() refer to the same client.
		this.clientID = id;
		assert supplier != null;
		this.clientInfoSupplier = supplier;
	}
	
	
	@Override
	@Nullable
	public ClientID getClientID() {
		return clientID;
	}
	
	
	@Override
	public OIDCClientInformation getOIDCClientInformation() {
		// The supplier is invoked again on every call, so any lookup it does is repeated. Returns
		// null until setOIDCClientInformationSupplier has been called.
		return clientInfoSupplier != null ? clientInfoSupplier.get() : null;
	}
	
	
	/**
	 * Sets the subject session supplier.
	 *
	 * @param sessionSupplier The subject session supplier, {@code null}
	 *                        if none.
	 */
	public void setSessionSupplier(final @Nullable Supplier<SubjectSession> sessionSupplier) {
		this.sessionSupplier = sessionSupplier;
	}
	
	
	@Override
	@Nullable
	public SubjectSession getSubjectSession() {
		return sessionSupplier != null ? sessionSupplier.get() : null;
	}
	
	
	/**
	 * Sets the claims data, as carried in the subject access token.
	 *
	 * @param claimsData The claims data, {@code null} if not specified.
	 */
	public void setClaimsData(@Nullable final JSONObject claimsData) {
		this.claimsData = claimsData;
	}
	
	
	@Override
	public ClaimsSource getClaimsSource() {
		// A new wrapper is built on each call. It reads claimsData only when getClaims runs, so
		// claims data set after this method returns is still passed on.
		return new ClaimsSource() {
			@Override
			public Set<String> supportedClaims() {
				return claimsSource.supportedClaims();
			}
			
			
			@Override
			@Nullable
			public UserInfo getClaims(final Subject subject,
						  final Set<String> requestedClaims,
						  final List<LangTag> preferredLangTags)
				throws Exception {
				// Adapts the plain ClaimsSource call to the advanced source by supplying a request
				// context built from this introspection context.
				return claimsSource.getClaims(
					subject,
					requestedClaims,
					preferredLangTags,
					new ClaimsSourceRequestContext() {
						@Override
						public Issuer getIssuer() {
							return tenantContext.getIssuer();
						}
						
						
						@Override
						public ClientID getClientID() {
							// The ID is the recorded client ID, so it is available even when the
							// supplier of client information yields null.
							return Context.this.getClientID();
						}
						
						@Override
						public ClaimsTransport getClaimsTransport() {
							// Introspection has no claims transport, client IP or UserInfo access
							// token, so these three return null.
							return null;
						}
						
						
						@Override
						public String getClientIPAddress() {
							return null;
						}
						
						
						@Override
						public AccessToken getUserInfoAccessToken() {
							return null;
						}
						
						
						@Override
						public JSONObject getClaimsData() {
							// Null unless setClaimsData was called with an active token's claims
							// data.
							return claimsData;
						}
					}
				);
			}
		};
	}
}
