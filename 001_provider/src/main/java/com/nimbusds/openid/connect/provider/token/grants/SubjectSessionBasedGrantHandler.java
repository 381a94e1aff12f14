package com.nimbusds.openid.connect.provider.token.grants;

import com.nimbusds.authzstore.AuthorizationStore;
import com.nimbusds.authzstore.IDTokenClaimsSpec;
import com.nimbusds.authzstore.ReadOnlyBaseAuthorization;
import com.nimbusds.authzstore.TokensMetadata;
import com.nimbusds.authzstore.codecs.crypto.ConfiguredJWTSigner;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jwt.JWT;
import com.nimbusds.oauth2.sdk.AuthorizationGrant;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.TokenErrorResponse;
import com.nimbusds.oauth2.sdk.TokenResponse;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.token.Tokens;
import com.nimbusds.openid.connect.provider.clientauth.ClientDetails;
import com.nimbusds.openid.connect.provider.events.SubjectAuthAndConsentEventWithLazySubjectSessionLoading;
import com.nimbusds.openid.connect.provider.idtoken.IDTokenFactory;
import com.nimbusds.openid.connect.provider.jwt.ClientMetadataConflictException;
import com.nimbusds.openid.connect.provider.spi.crypto.JWTSigner;
import com.nimbusds.openid.connect.provider.spi.events.EventContext;
import com.nimbusds.openid.connect.provider.spi.events.SubjectAuthAndConsentEventListener;
import com.nimbusds.openid.connect.provider.sso.NativeClientGroupSSOUtils;
import com.nimbusds.openid.connect.sdk.claims.IDTokenClaimsSet;
import com.nimbusds.openid.connect.sdk.nativesso.DeviceSecret;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.sessionstore.SessionContext;
import com.nimbusds.sessionstore.SubjectSession;
import com.nimbusds.sessionstore.SubjectSessionStore;
import com.nimbusds.tenants.manager.TenantContext;

import java.util.Objects;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Subject session based grant handler.
 */
@ThreadSafe
abstract class SubjectSessionBasedGrantHandler<T extends AuthorizationGrant> extends AbstractGrantHandler<T> {


	/**
	 * The subject session store.
	 */
	protected final SubjectSessionStore subjectSessionStore;


	/**
	 * The optional event listener for subject auth and consent.
	 */
	private final @Nullable SubjectAuthAndConsentEventListener eventListener;


	/**
	 * Creates a new subject session based grant handler.
	 *
	 * @param authzStore           The authorisation store. Not
	 *                             {@code null}.
	 * @param subjectSessionStore  The subject session store. Not
	 *                             {@code null}.
	 * @param idTokenFactory       The ID token factory. Not
	 *                             {@code null}.
	 * @param eventListener        Optional event listener for subject
	 *                             auth and consent, {@code null}
	 *                             none. If enabled it is notified when
	 *                             a subject is authenticated and has
	 *                             consented to access tokens being
	 *                             released (creates a subject
	 *                             session). If not enabled no events
	 *                             are dispatched.
	 */
	SubjectSessionBasedGrantHandler(final AuthorizationStore authzStore,
					final SubjectSessionStore subjectSessionStore,
					final IDTokenFactory idTokenFactory,
					final @Nullable SubjectAuthAndConsentEventListener eventListener) {
		super(authzStore, idTokenFactory);
		this.subjectSessionStore = Objects.requireNonNull(subjectSessionStore);
		this.eventListener = eventListener;
	}


	/**
	 * Completes processing of a token request.
	 *
	 * @param clientDetails The client details.
	 * @param tokens        The granted tokens. Must not be {@code null}.
	 * @param deviceSecret  The optional "device_secret" issued, to be
	 *                      returned in the response. If a new device
	 *                      grant was activated or the submitted
	 *                      "device_secret" was refreshed.
	 *                      {@code null otherwise.}.
	 * @param tenantCtx     The tenant context. Must contain the advanced
	 *                      claims source, issuer, configuration and ID
	 *                      token factory. Not {@code null}.
	 *
	 * @return The token response.
	 */
	TokenResponse completeProcess(final ClientDetails clientDetails,
				      final Tokens tokens,
				      final @Nullable DeviceSecret deviceSecret,
				      final TenantContext tenantCtx) {

		String idTokenString = TokensMetadata.getIDTokenString(tokens);
		IDTokenClaimsSpec idTokenClaimsSpec = TokensMetadata.getIDTokenClaimsSpec(tokens);
		Subject localSubject = TokensMetadata.getBaseAuthorization(tokens).getSubject();
		Base64URL webSIDKey = TokensMetadata.getSubjectSIDKey(tokens);

		SubjectSession webSession = null;

		// The client is registered with the web session only when an ID token exists or will be
		// built and a session key is present.
		if ((idTokenString != null || idTokenClaimsSpec != null) && webSIDKey != null) {
			// Add RP to the OIDC session if present
			// Only relevant to web authorisation
			webSession = subjectSessionStore.addRelyingParty(
				webSIDKey, clientDetails.getInfo().getID(), tenantCtx);

			// A session returned here is expected to be a web session, never a native client group
			// session.
			assert webSession == null || SessionContext.WEB.equals(webSession.getContext());
		}

		// A prebuilt ID token string is returned as is, with any device secret; no auth and
		// consent event is dispatched on this path.
		if (idTokenString != null) {
			return toTokenResponse(tokens, idTokenString, deviceSecret);
		}

		JWT idToken = null;
		IDTokenClaimsSet idTokenClaimsSet = null;

		if (idTokenClaimsSpec != null) {

			// Add claims for device SSO authorisation to the ID token spec
			NativeClientGroupSSOUtils.addDeviceSSOClaims(deviceSecret, clientDetails.getInfo().getID(), idTokenClaimsSpec);

			// The lambda below needs an effectively final copy of the session variable.
			SubjectSession finalWebSession = webSession;
			// The suppliers defer the HMAC and session access until the factory asks for them.
			idTokenClaimsSet = getIDTokenFactory().createIDTokenClaimsSet(
				clientDetails.getInfo(),
				idTokenClaimsSpec,
				() -> webSIDKey != null ?  subjectSessionStore.applyHMAC(webSIDKey, tenantCtx) : null,
				() -> finalWebSession,
				tokens.getAccessToken().getScope(),
				tenantCtx);

			try {
				// Create ID token
				idToken = getIDTokenFactory().createIDToken(idTokenClaimsSet, localSubject, clientDetails.getInfo(), tenantCtx);
			} catch (ClientMetadataConflictException e) {
				// Here, unlike the refresh handler, a metadata conflict becomes an invalid_client
				// error response.
				return new TokenErrorResponse(OAuth2Error.INVALID_CLIENT.setDescription(e.getMessage()));
			}
		}

		// Dispatched even when no ID token was built, with null claims in that case.
		dispatchSubjectAuthAndConsentEvent(tokens, idTokenClaimsSet, webSession, webSIDKey, clientDetails.getInfo(), tenantCtx);

		return toTokenResponse(tokens, idToken, deviceSecret);
	}


	/**
	 * Dispatches a subject auth and consent event.
	 *
	 * @param tokens            The tokens.
	 * @param idTokenClaimsSet  The ID token claims, if present.
	 * @param webSession        The new web session, if created and
	 *                          available, {@code null} otherwise.
	 * @param webSIDKey         The web session ID hash key. Not
	 *                          {@code null}.
	 * @param clientInfo        The client information. Not {@code
	 *                          null}.
	 * @param tenantCtx         The tenant context. Must contain the
	 *                          JWT signer and issuer. Not
	 *                          {@code null}.
	 */
	void dispatchSubjectAuthAndConsentEvent(final Tokens tokens,
						final @Nullable IDTokenClaimsSet idTokenClaimsSet,
						final @Nullable SubjectSession webSession,
						final Base64URL webSIDKey,
						final OIDCClientInformation clientInfo,
						final TenantContext tenantCtx) {

		// With no listener, or a disabled one, nothing is built or sent.
		if (eventListener == null || ! eventListener.isEnabled()) {
			return;
		}

		ReadOnlyBaseAuthorization baseAuthz = TokensMetadata.getBaseAuthorization(tokens);

		// The session is loaded lazily; a lookup happens only if a listener asks for it and none
		// was obtained while adding the client.
		eventListener.subjectAuthenticatedAndConsented(
			new SubjectAuthAndConsentEventWithLazySubjectSessionLoading(
				this,
				baseAuthz.getSubject(),
				baseAuthz.getClientID(),
				idTokenClaimsSet,
				baseAuthz.getScope(),
				baseAuthz.getClaimNames(),
				baseAuthz.getData(),
				() -> webSession != null ? webSession : subjectSessionStore.get(webSIDKey, true, tenantCtx)),
			new EventContext() {
				@Override
				public Issuer getIssuer() {
					return tenantCtx.getIssuer();
				}

				@Override
				public OIDCClientInformation getOIDCClientInformation() {
					return clientInfo;
				}

				@Override
				public JWTSigner getJWTSigner() {
					// A new signer is created on each call.
					return new ConfiguredJWTSigner(tenantCtx);
				}
			}
		);
	}
}
