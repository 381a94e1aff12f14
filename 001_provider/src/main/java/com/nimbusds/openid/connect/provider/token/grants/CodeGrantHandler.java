package com.nimbusds.openid.connect.provider.token.grants;

import com.nimbusds.authzstore.AuthorizationStore;
import com.nimbusds.authzstore.IDTokenClaimsSpec;
import com.nimbusds.authzstore.ReadOnlyAuthorization;
import com.nimbusds.authzstore.TokenBinding;
import com.nimbusds.authzstore.TokensMetadata;
import com.nimbusds.authzstore.spi.TokenEncoderSPIContext;
import com.nimbusds.common.id.SID;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.AuthorizationCodeGrant;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.TokenErrorResponse;
import com.nimbusds.oauth2.sdk.TokenResponse;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.token.Tokens;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.clientauth.ClientDetails;
import com.nimbusds.openid.connect.provider.clientauth.ClientType;
import com.nimbusds.openid.connect.provider.common.request.context.RequestContext;
import com.nimbusds.openid.connect.provider.idtoken.IDTokenFactory;
import com.nimbusds.openid.connect.provider.spi.events.SubjectAuthAndConsentEventListener;
import com.nimbusds.openid.connect.provider.sso.NativeClientGroupSSOAuthorizationCodeGrantHandler;
import com.nimbusds.openid.connect.provider.token.ExtractedTokenRequestParameters;
import com.nimbusds.openid.connect.sdk.nativesso.DeviceSecret;
import com.nimbusds.sessionstore.SessionContext;
import com.nimbusds.sessionstore.SessionQuotaException;
import com.nimbusds.sessionstore.SubjectSessionStore;
import com.nimbusds.sessionstore.impl.id.SIDGenerator;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.utils.LogUtils;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Authorisation code grant handler.
 *
 * <p>Related specifications:
 *
 * <ul>
 *     <li>OAuth 2.0 (RFC 6749), sections 1.3.1, 4.1 and 4.1.3.
 *     <li>OpenID Connect Core 1.0, section 3.1.
 * </ul>
 */
@ThreadSafe
public class CodeGrantHandler extends SubjectSessionBasedGrantHandler<AuthorizationCodeGrant> {


	/**
	 * The invalid grant token error response.
	 */
	public static final TokenErrorResponse INVALID_GRANT_RESPONSE = new TokenErrorResponse(OAuth2Error.INVALID_GRANT.setDescription(
		"Invalid or expired authorization code, redirection URI mismatch, or PKCE verification failure"));
	
	
	/**
	 * Handler for native client group SSO.
	 */
	private final NativeClientGroupSSOAuthorizationCodeGrantHandler nativeSSOHandler;


	/**
	 * Creates a new authorisation code grant handler.
	 *
	 * @param authzStore          The authorisation store. Must not be
	 *                            {@code null}.
	 * @param subjectSessionStore The subject session store. Must not be
	 *                            {@code null}.
	 * @param idTokenFactory      The ID token factory. Must not be
	 *                            {@code null}.
	 * @param eventListener       The subject authentication and consent
	 *                            event listener. May be {@code null}.
	 */
	public CodeGrantHandler(final AuthorizationStore authzStore,
				final SubjectSessionStore subjectSessionStore,
				final IDTokenFactory idTokenFactory,
				@Nullable final SubjectAuthAndConsentEventListener eventListener) {
		super(authzStore, subjectSessionStore, idTokenFactory, eventListener);
		nativeSSOHandler = new NativeClientGroupSSOAuthorizationCodeGrantHandler(subjectSessionStore);
	}


	@Override
	public TokenResponse process(final AuthorizationCodeGrant code,
				     final ExtractedTokenRequestParameters tokenRequestParams,
				     final ClientDetails clientDetails,
				     final RequestContext requestCtx) {
		
		// Using atomic ref to capture values in exchange lambda
		AtomicReference<Subject> localSubject = new AtomicReference<>();
		AtomicReference<String> idTokenString = new AtomicReference<>();
		AtomicReference<IDTokenClaimsSpec> idTokenClaimsSpec = new AtomicReference<>();
		AtomicReference<Base64URL> webSIDKey = new AtomicReference<>();
		AtomicReference<DeviceSecret> deviceSecret = new AtomicReference<>();
		
		// Tokens are bound to the client certificate and JWK thumbprint of this request; the last
		// flag is set for every client type other than confidential.
		Tokens tokens = getAuthorizationStore().exchange(
			clientDetails.getInfo().getID(),
			code,
			new TokenBinding(
				requestCtx.getClientX509CertificateConfirmation(),
				requestCtx.getVerifiedJWKThumbprintConfirmation(),
				! ClientType.CONFIDENTIAL.equals(clientDetails.getType())
			),
			(Function<ReadOnlyAuthorization, Base64URL>) codeAuthZ -> {
				localSubject.set(codeAuthZ.getSubject());
				idTokenString.set(codeAuthZ.getIDTokenString());
				idTokenClaimsSpec.set(codeAuthZ.getIDTokenClaimsSpec());
				webSIDKey.set(codeAuthZ.getSubjectSIDKey());
				
				// An ID token already issued with the code means the existing web session key is
				// kept as is.
				if (idTokenString.get() != null) {
					// Return the same key
					return webSIDKey.get();
				}
				
				// A claims spec without a stored ID token triggers native client group SSO,
				// looking up the web session with the subject's SID key.
				if (idTokenClaimsSpec.get() != null) {
					// Native client group SSO
					try {
						deviceSecret.set(
							nativeSSOHandler.handle(
								clientDetails.getInfo().getID(),
								codeAuthZ.getScope(),
								webSIDKey.get(),
								subjectSessionStore.get(webSIDKey.get(), SessionContext.WEB, true, requestCtx),
								tokenRequestParams.getDeviceSecret(),
								requestCtx
							)
						);
					} catch (SessionQuotaException e) {
						// A session quota failure does not fail the token request; the web session
						// key is used instead and no device secret is returned.
						ProviderLoggers.TOKEN.info("[OP6227]{} Native client group SSO failed: {}: sub={} client_id={}",
							LogUtils.log(requestCtx),
							e.getMessage(),
							localSubject.get(),
							clientDetails.getInfo().getID()
						);
						// Continue
						return webSIDKey.get();
					}
					
					// A device secret value doubles as a session ID, so its session key becomes
					// the key for the issued tokens.
					if (deviceSecret.get() != null) {
						// Derive the session key from the device secret
						return SIDGenerator.extractSIDKey(new SID(deviceSecret.get().getValue()));
					}
				}
				
				// Return the same key
				return webSIDKey.get();
			},
			new TokenEncoderSPIContext(clientDetails.getInfo(), getAdvancedClaimsSource()),
			requestCtx
		);
		
		// Any exchange failure yields one fixed invalid_grant response, so code, redirect URI and
		// PKCE failures look the same to the caller.
		if (tokens == null) {
			return INVALID_GRANT_RESPONSE;
		}
		
		// The metadata records the original web session key, even when the lambda returned a key
		// derived from a device secret.
		TokensMetadata.setSubjectSIDKey(tokens, webSIDKey.get());
		
		// The device secret is null unless native SSO produced one.
		return completeProcess(clientDetails, tokens, deviceSecret.get(), requestCtx);
	}


	/**
	 * Revokes the specified authorisation code.
	 *
	 * @param codeGrant The code grant to revoke. Must not be
	 *                  {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return {@code true} if the code was successfully revoked,
	 *         {@code false} if not found.
	 */
	public boolean revokeAuthorizationCode(final AuthorizationCodeGrant codeGrant,
					       final TenantContext tenantCtx) {
		// The store returns the revoked entry or null, and null maps to false.
		return getAuthorizationStore().revokeAuthorizationCode(codeGrant.getAuthorizationCode(), tenantCtx) != null;
	}
}
