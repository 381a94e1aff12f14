package com.nimbusds.openid.connect.provider.sso;

import com.nimbusds.common.id.SID;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.openid.connect.sdk.nativesso.DeviceSecret;
import com.nimbusds.sessionstore.SessionContext;
import com.nimbusds.sessionstore.SessionQuotaException;
import com.nimbusds.sessionstore.SubjectAuthentication;
import com.nimbusds.sessionstore.SubjectSession;
import com.nimbusds.sessionstore.SubjectSessionStore;
import com.nimbusds.tenants.manager.TenantContext;

import java.util.Map;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Handles back-end channel native client group SSO for the OAuth 2.0 authorisation code grant.
 *
 * <p>Related specifications:
 *
 * <ul>
 *     <li>OpenID Connect Native SSO for Mobile Apps 1.0
 * </ul>
 */
public class NativeClientGroupSSOAuthorizationCodeGrantHandler extends AbstractNativeClientGroupSSOHandler {


	/**
	 * Creates a new native client group SSO authorisation code grant handler.
	 *
	 * @param sessionStore The subject session store. Must not be
	 *                     {@code null}.
	 */
	public NativeClientGroupSSOAuthorizationCodeGrantHandler(final SubjectSessionStore sessionStore) {
		super(sessionStore);
	}


	/**
	 * Handles token issuance control and parameters for SSO with a
	 * native client group session for the specified OAuth 2.0
	 * authorisation code grant.
	 *
	 * @param rp                       The RP (OAuth 2.0 client).
	 *                                 Must not be {@code null}.
	 * @param authorizedScope          The authorised scope, empty or
	 *                                 containing at least
	 *                                 {@code openid}. May be
	 *                                 {@code null}.
	 * @param webSIDKey                Optional hash of the web SSO SID,
	 *                                 {@code null} if not provided.
	 * @param webSession               Optional subject session with web
	 *                                 SSO context, {@code null} if not
	 *                                 provided.
	 * @param clientSuppliedDeviceSecret Optional client supplied device
	 *                                 secret, {@code null} if not
	 *                                 supplied.
	 * @param tenantCtx                The tenant context. Must not be
	 *                                 {@code null}.
	 *
	 * @return The device secret, as carried by the
	 *         {@code device_secret} claim in the token response,
	 *         {@code null} if none.
	 *
	 * @throws SessionQuotaException If the native client group session
	 *                               for the subject is not authorised
	 *                               to add a new RP.
	 */
	@Nullable
	public DeviceSecret handle(final ClientID rp,
				   @Nullable final Scope authorizedScope,
				   @Nullable final Base64URL webSIDKey,
				   @Nullable final SubjectSession webSession,
				   @Nullable final DeviceSecret clientSuppliedDeviceSecret,
				   final TenantContext tenantCtx)
		throws SessionQuotaException {

		// Device SSO must be in the authorised scope; otherwise no device secret is issued and the
		// token response carries none.
		if (! NativeClientGroupSSOUtils.containsDeviceSSO(authorizedScope)) {
			// No SSO requested by RP
			return null;
		}

		// Both the key and the session are needed; without a web session there is no subject
		// authentication to bind the new group session to.
		if (webSIDKey == null || webSession == null) {
			// No SSO with web session
			return null;
		}

		assert SessionContext.WEB.equals(webSession.getContext());

		return resolveTokenResponseDeviceSecret(
			webSession.getSubjectAuthentication(),
			rp,
			clientSuppliedDeviceSecret,
			tenantCtx);
	}


	/**
	 * Returns the device secret to put in the token response, reusing the client's secret when it
	 * names a matching session, else minting a new one.
	 */
	DeviceSecret resolveTokenResponseDeviceSecret(
		final SubjectAuthentication subjectAuth,
		final ClientID rp,
		@Nullable final DeviceSecret clientSuppliedDeviceSecret,
		final TenantContext tenantCtx)
		throws SessionQuotaException {

		if (clientSuppliedDeviceSecret == null) {
			// No device_secret from client in request, create ncg session
			return createNativeClientGroupSession(subjectAuth, rp, tenantCtx);
		}

		// Have device_secret

		// If matching existing ncg session:
		// - update auth of ncg session
		// - add RP if missing
		// - return secret
		// Else:
		// - create ncg session
		// - return secret

		SID deviceSID = new SID(clientSuppliedDeviceSecret.getValue());
		// The device secret doubles as the session ID, so the client-supplied value is looked up
		// directly as a session key.
		SubjectSession subjectSession = sessionStore.get(deviceSID, tenantCtx);

		// Reuse requires the session to be a native client group session for the same subject; a
		// web session ID or another subject's secret falls through and a fresh session is created
		// instead.
		if (subjectSession != null &&
			SessionContext.NCG.equals(subjectSession.getContext()) &&
			subjectSession.getSubject().equals(subjectAuth.getSubject())) {

			// Match

			// Just update auth time
			sessionStore.updateSubjectAuthentication(deviceSID, subjectAuth, tenantCtx);

			// Add ncg client?
			if (subjectSession.getRelyingParties().contains(rp)) {
				return clientSuppliedDeviceSecret;
			} else {
				// May throw SessionQuotaException if the session may not accept another RP; the
				// authentication update above has already been applied by then.
				sessionStore.addRelyingParty(deviceSID, rp, tenantCtx);
				return clientSuppliedDeviceSecret;
			}

		} else {

			// Create new session
			return createNativeClientGroupSession(subjectAuth, rp, tenantCtx);
		}
	}


	/**
	 * Creates a native client group session bound to the subject authentication, with lifetimes
	 * taken from the tenant configuration.
	 */
	DeviceSecret createNativeClientGroupSession(
		final SubjectAuthentication subjectAuth,
		final ClientID rp,
		final TenantContext tenantCtx)
		throws SessionQuotaException {

		// Lifetimes come from tenant configuration, so sessions in different tenants may expire
		// differently.
		final SSOConfiguration config = SSOConfiguration.from(tenantCtx);

		final SubjectSession session = new SubjectSession.Builder(subjectAuth)
			.context(SessionContext.NCG)
			.maxLifetime(config.nativeClientGroup.sessionMaxLifetime)
			.authLifetime(config.nativeClientGroup.sessionAuthLifetime)
			.maxIdleTime(config.nativeClientGroup.sessionMaxIdleTime)
			.build();

		// The RP is added before the session is stored, so the new session already lists the
		// requesting client.
		session.getRelyingParties().add(rp);

		Map.Entry<SID, SubjectSession> entry = sessionStore.add(session, tenantCtx);

		// The store-assigned session ID becomes the device secret, which is what lets a later
		// request map the secret back to this session.
		return new DeviceSecret(entry.getKey().toString());
	}
}
