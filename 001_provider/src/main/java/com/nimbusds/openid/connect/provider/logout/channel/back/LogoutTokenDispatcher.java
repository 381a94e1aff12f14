package com.nimbusds.openid.connect.provider.logout.channel.back;

import com.nimbusds.common.log.LogSanitizer;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jwt.JWT;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.ProviderMetadataFactory;
import com.nimbusds.openid.connect.provider.config.Configuration;
import com.nimbusds.openid.connect.provider.config.IssuerAliasMode;
import com.nimbusds.openid.connect.provider.jwt.JWTFacility;
import com.nimbusds.openid.connect.provider.reg.ReadOnlyClientRegistry;
import com.nimbusds.openid.connect.sdk.BackChannelLogoutRequest;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.sessionstore.SubjectSession;
import com.nimbusds.sessionstore.events.SessionEndedEvent;
import com.nimbusds.sessionstore.events.SessionEndedEventListener;
import com.nimbusds.sessionstore.events.SessionExpiredEvent;
import com.nimbusds.sessionstore.events.SessionExpiredEventListener;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.TenantResolver;
import com.nimbusds.tenants.manager.TenantUnavailableException;
import com.nimbusds.tenants.manager.utils.LogUtils;

import java.net.URI;
import java.util.Map;
import java.util.Objects;

/**
 * Dispatcher for back-channel logout tokens.
 */
public class LogoutTokenDispatcher
	implements SessionEndedEventListener, SessionExpiredEventListener, HTTPClient.Callback {
	
	
	/**
	 * The tenant resolver.
	 */
	private final TenantResolver tenantResolver;

	
	/**
	 * The client registry.
	 */
	private final ReadOnlyClientRegistry clientRegistry;
	
	
	/**
	 * The logout token factory.
	 */
	private final LogoutTokenFactory logoutTokenFactory;
	
	
	/**
	 * The HTTP client.
	 */
	private final HTTPClient httpClient;
	
	
	/**
	 * Creates a new logout token dispatcher.
	 *
	 * @param config         The back-channel logout configuration. Must
	 *                       not be {@code null}.
	 * @param tenantResolver Resolver for the tenant contexts. Must not be
	 *                       {@code null}.
	 * @param opMetadataFactory Factory for the provider metadata. Must not
	 *                       be {@code null}.
	 * @param clientRegistry Resolver for the registered clients. Must not be
	 *                       {@code null}.
	 * @param jwtFacility    Facility for JWT processing. Must not be
	 *                       {@code null}.
	 */
	public LogoutTokenDispatcher(final BackChannelLogoutConfiguration config,
				     final TenantResolver tenantResolver,
				     final ProviderMetadataFactory opMetadataFactory,
				     final ReadOnlyClientRegistry clientRegistry,
				     final JWTFacility jwtFacility) {
		// Delegates to the main constructor with an asynchronous client built from the configured
		// connect and read timeouts, so config must not be null.
		this(tenantResolver, opMetadataFactory, clientRegistry, jwtFacility, new AsyncHTTPClient(config.httpConnectTimeout, config.httpReadTimeout));
	}
	
	
	/**
	 * Creates a new logout token dispatcher.
	 *
	 * @param tenantResolver   Resolver for the tenant contexts. Must not
	 *                         be {@code null}.
	 * @param opMetadataFactory Factory for the provider metadata. Must not
	 *                       be {@code null}.
	 * @param clientRegistry   Resolver for the registered clients. Must not
	 *                         be {@code null}.
	 * @param jwtFacility      Facility for JWT processing. Must not be
	 *                         {@code null}.
	 * @param httpClient       The HTTP client. Must not be {@code null}.
	 */
	public LogoutTokenDispatcher(final TenantResolver tenantResolver,
				     final ProviderMetadataFactory opMetadataFactory,
				     final ReadOnlyClientRegistry clientRegistry,
				     final JWTFacility jwtFacility,
				     final HTTPClient httpClient) {
		this.tenantResolver = Objects.requireNonNull(tenantResolver);
		this.clientRegistry = Objects.requireNonNull(clientRegistry);
		// Only the factory arguments are not null-checked here; they are handed straight to the
		// logout token factory.
		this.logoutTokenFactory = new LogoutTokenFactory(opMetadataFactory, jwtFacility);
		this.httpClient = Objects.requireNonNull(httpClient);
	}
	
	
	@Override
	public void notify(final SessionEndedEvent event) {
		
		// Without a session object there is no subject or relying party list, so nothing can be
		// dispatched and the event is dropped with a debug log.
		if (event.getSession() == null) {
			ProviderLoggers.BACK_CHANNEL_LOGOUT.debug("[OP2780]{} Missing session object in subject session ended event: sid_key={}", LogUtils.log(event.getTenantID()), event.getSIDKey());
			return;
		}
		
		// Tenant context may be unavailable
		final TenantContext tenantCtx;
		try {
			// Ended events carry an issuer, which is passed along with the tenant ID; expired
			// events resolve by tenant ID alone.
			tenantCtx = tenantResolver.resolveTenantContext(event.getIssuer(), event.getTenantID());
			
		} catch (TenantUnavailableException e) {
			// An unresolvable tenant ends processing for this event; no relying party is notified.
			ProviderLoggers.BACK_CHANNEL_LOGOUT.error("[OP2781]{} Received subject session ended event for invalid tenant", LogUtils.log(event.getTenantID()));
			return;
		}
		
		dispatchEvent(event.getSIDKey(), event.getSession(), tenantCtx);
	}
	
	
	@Override
	public void notify(final SessionExpiredEvent event) {
		
		if (event.getSession() == null) {
			ProviderLoggers.BACK_CHANNEL_LOGOUT.debug("[OP2790]{} Missing session object in subject session expired event: sid_key={}", LogUtils.log(event.getTenantID()), event.getSIDKey());
			return;
		}
		
		// Tenant context may be unavailable
		final TenantContext tenantCtx;
		try {
			// Expired events carry no issuer, so the tenant is resolved with a null issuer and the
			// tenant ID only.
			tenantCtx = tenantResolver.resolveTenantContext(null, event.getTenantID());
			
		} catch (TenantUnavailableException e) {
			ProviderLoggers.BACK_CHANNEL_LOGOUT.error("[OP2791]{} Received subject session expired event for invalid tenant", LogUtils.log(event.getTenantID()));
			return;
		}
		
		// When issuer aliases are configured and the mode isolates persisted grants, expiration
		// notifications are skipped entirely; ended events are not subject to this check.
		if (tenantCtx.getIssuerAliases().areConfigured() &&
			IssuerAliasMode.PERSISTED_GRANT_ISOLATION.equals(Configuration.from(tenantCtx).issuerAliasMode)) {
			// Back-channel logout notification on session
			// expiration is disabled in this mode
			
			ProviderLoggers.BACK_CHANNEL_LOGOUT.debug("[OP2789]{} Issuer aliasing mode {} disables back-channel logout notifications on session expiration", LogUtils.log(tenantCtx), IssuerAliasMode.PERSISTED_GRANT_ISOLATION);
			return;
		}
		
		dispatchEvent(event.getSIDKey(), event.getSession(), tenantCtx);
	}
	
	
	/**
	 * Dispatches a session ended or expired event.
	 *
	 * @param sidKey     The session ID key.
	 * @param sessionCtx The subject session.
	 * @param tenantCtx  The tenant context.
	 */
	private void dispatchEvent(final Base64URL sidKey, final SubjectSession sessionCtx, final TenantContext tenantCtx) {
		
		// Each relying party of the session gets its own logout token and request, so one failing
		// client does not stop the others.
		for (ClientID clientID: sessionCtx.getRelyingParties()) {
			
			final OIDCClientInformation clientInfo = clientRegistry.getClient(clientID, tenantCtx);
			
			// A client removed after joining the session yields null here and is skipped instead
			// of aborting the loop.
			if (clientInfo == null) {
				// Can't find client, skip notification
				ProviderLoggers.BACK_CHANNEL_LOGOUT.debug("[OP2782]{} Client deleted during subject session: client_id={}", LogUtils.log(tenantCtx), LogSanitizer.sanitize(clientID));
				continue;
			}
			
			Map.Entry<URI,JWT> logoutTokenSpec = logoutTokenFactory.createLogoutToken(sessionCtx.getSubject(), sidKey, clientInfo, tenantCtx);
			
			// A null result means the factory produced no token for this client, so no request is
			// sent.
			if (logoutTokenSpec == null) {
				continue;
			}
			
			// Delivery is handed to the HTTP client with this dispatcher as callback; results
			// arrive through the on... methods below, not as a return value.
			httpClient.dispatch(new BackChannelLogoutRequest(logoutTokenSpec.getKey(), logoutTokenSpec.getValue()), tenantCtx.getTenantID(), clientID, this);
		}
	}
	
	
	/**
	 * Callbacks only log the outcome; no retry is made for any status.
	 */
	@Override
	public void on200Success(final TID tid, final ClientID rp, final String backChannelUrl) {
		ProviderLoggers.BACK_CHANNEL_LOGOUT.info("[OP2784]{} Logout token delivered: client_id={} url={}", LogUtils.log(tid), LogSanitizer.sanitize(rp), backChannelUrl);
	}
	
	
	@Override
	public void on501LogoutFailed(final TID tid, final ClientID rp, final String backChannelUrl) {
		ProviderLoggers.BACK_CHANNEL_LOGOUT.info("[OP2785]{} Logout failed (status 501): client_id={} url={}", LogUtils.log(tid), LogSanitizer.sanitize(rp), backChannelUrl);
	}
	
	
	@Override
	public void on504DownstreamLogoutFailed(final TID tid, final ClientID rp, final String backChannelUrl) {
		ProviderLoggers.BACK_CHANNEL_LOGOUT.info("[OP2786]{} Downstream logout failed (status 504): client_id={} url={}", LogUtils.log(tid), LogSanitizer.sanitize(rp), backChannelUrl);
	}
	
	
	@Override
	public void onOtherHTTPStatus(final int httpStatus, final TID tid, final ClientID rp, final String backChannelUrl) {
		ProviderLoggers.BACK_CHANNEL_LOGOUT.info("[OP2787]{} Logout delivery error: http_status={} client_id={} url={}", LogUtils.log(tid), httpStatus, LogSanitizer.sanitize(rp), backChannelUrl);
	}
	
	
	@Override
	public void onException(final Throwable t, final TID tid, final ClientID rp, final String backChannelUrl) {
		// The throwable is passed as the last argument so the logger can record it with the
		// message.
		ProviderLoggers.BACK_CHANNEL_LOGOUT.error("[OP2788]{} Couldn't deliver logout token: client_id={} url={} error={}", LogUtils.log(tid), LogSanitizer.sanitize(rp), backChannelUrl, t);
	}
	
	
	/**
	 * Shuts down this logout token dispatcher.
	 */
	public void shutdown() {
		// Shuts down only the HTTP client; in-flight handling depends on that client.
		httpClient.shutdown();
	}
}
