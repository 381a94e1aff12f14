package com.nimbusds.openid.connect.provider.sso;

import com.nimbusds.common.id.SID;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTParser;
import com.nimbusds.jwt.proc.BadJWTException;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.token.Token;
import com.nimbusds.oauth2.sdk.token.TokenTypeURI;
import com.nimbusds.oauth2.sdk.tokenexchange.TokenExchangeGrant;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.authz.resolvers.claims.CustomClaimsMap;
import com.nimbusds.openid.connect.provider.clientauth.ClientDetails;
import com.nimbusds.openid.connect.provider.clientauth.ClientType;
import com.nimbusds.openid.connect.provider.idtoken.IDTokenValidator;
import com.nimbusds.openid.connect.provider.idtoken.SubjectCodec;
import com.nimbusds.openid.connect.provider.jwt.ClientMetadataConflictException;
import com.nimbusds.openid.connect.provider.spi.ExtendedServiceLoaderUtility;
import com.nimbusds.openid.connect.provider.spi.InitContext;
import com.nimbusds.openid.connect.provider.spi.SPIConverters;
import com.nimbusds.openid.connect.provider.spi.grants.TokenExchangeAuthorization;
import com.nimbusds.openid.connect.provider.spi.grants.TokenRequestParameters;
import com.nimbusds.openid.connect.provider.spi.nativesso.DeviceSSOBackChannelAuthorization;
import com.nimbusds.openid.connect.provider.spi.nativesso.DeviceSSOHandler;
import com.nimbusds.openid.connect.provider.spi.nativesso.DeviceSSOHandlerContext;
import com.nimbusds.openid.connect.sdk.OIDCError;
import com.nimbusds.openid.connect.sdk.OIDCScopeValue;
import com.nimbusds.openid.connect.sdk.claims.DeviceSecretHash;
import com.nimbusds.openid.connect.sdk.claims.IDTokenClaimsSet;
import com.nimbusds.openid.connect.sdk.nativesso.DeviceSSOScopeValue;
import com.nimbusds.openid.connect.sdk.nativesso.DeviceSecret;
import com.nimbusds.sessionstore.SessionContext;
import com.nimbusds.sessionstore.SubjectSession;
import com.nimbusds.sessionstore.SubjectSessionStore;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.utils.CachingJWKSetLoader;

import java.text.ParseException;
import java.time.Instant;
import java.util.Objects;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Handles back-channel native client group SSO for the OAuth 2.0 token exchange grant.
 *
 * <p>Related specifications:
 *
 * <ul>
 *     <li>OpenID Connect Native SSO for Mobile Apps 1.0
 * </ul>
 */
public class NativeClientGroupSSOTokenExchangeGrantHandler extends AbstractNativeClientGroupSSOHandler {


	/**
	 * The ID token validator.
	 */
	private final IDTokenValidator idTokenValidator;


	/**
	 * The device SSO handler SPI, {@code null} if not available.
	 */
	@Nullable
	private final DeviceSSOHandler deviceSSOHandlerSPI;


	/**
	 * Creates a new native client group SSO token exchange grant handler.
	 *
	 * @param deviceSSOHandlerSPI The device SSO handler SPI, required
	 *                            on the OP side to authorise
	 *                            device token requests and/or emit
	 *                            auxiliary ID token claims, {@code
	 *                            null} if not available.
	 * @param sessionStore        The subject session store. Must not be
	 *                            {@code null}.
	 * @param idTokenValidator    The ID token validator. Must not be
	 *                            {@code null}.
	 */
	public NativeClientGroupSSOTokenExchangeGrantHandler(@Nullable final DeviceSSOHandler deviceSSOHandlerSPI,
							     final SubjectSessionStore sessionStore,
							     final IDTokenValidator idTokenValidator) {

		super(sessionStore);
		this.deviceSSOHandlerSPI = deviceSSOHandlerSPI;
		this.idTokenValidator = Objects.requireNonNull(idTokenValidator);
	}


	/**
	 * Loads and verifies the optional device SSO handler SPI.
	 *
	 * @param initCtx The SPI initialisation context. Must not be
	 *                {@code null}.
	 *
	 * @return The device SSO handler SPI, {@code null} if none is
	 *         available.
	 */
	@Nullable
	public static DeviceSSOHandler loadSPI(final InitContext initCtx) {

		return ExtendedServiceLoaderUtility.loadSingleEnabled(
			DeviceSSOHandler.class, initCtx, "OP7106");
	}


	/**
	 * Determines if the presented token exchange grant is for device
	 * SSO.
	 *
	 * @param tokenExchangeGrant The OAuth 2.0 token exchange grant.
	 *                           Must not be {@code null}.
	 *
	 * @return {@code true} if the request is for device SSO.
	 */
	static boolean isForDeviceSSO(final TokenExchangeGrant tokenExchangeGrant) {

		// Requires an ID token as subject token and a device secret as actor token, both present;
		// any other combination is left to other token exchange handlers.
		return TokenTypeURI.ID_TOKEN.equals(tokenExchangeGrant.getSubjectTokenType()) &&
			TokenTypeURI.DEVICE_SECRET.equals(tokenExchangeGrant.getActorTokenType()) &&
			tokenExchangeGrant.getSubjectToken() != null && tokenExchangeGrant.getActorToken() != null;
	}


	/**
	 * Handles the device SSO flow for a token exchange grant.
	 *
	 * @param tokenExchangeGrant      The OAuth 2.0 token exchange
	 *                                grant. Must not be {@code null}.
	 * @param tokenRequestParameters  The token request parameters.
	 *                                Must not be {@code null}.
	 * @param clientDetails           The OIDC client details. Must not
	 *                                be {@code null}.
	 * @param tenantCtx               The tenant context. Must not be
	 *                                {@code null}.
	 *
	 * @return The token exchange grant authorisation, {@code null} if
	 *         device SSO is not supported / required.
	 *
	 * @throws GeneralException If the request has invalid ID token or
	 *                          device secret.
	 */
	@Nullable
	public NativeClientGroupSSOTokenExchangeAuthorization handle(final TokenExchangeGrant tokenExchangeGrant,
								     final TokenRequestParameters tokenRequestParameters,
								     final ClientDetails clientDetails,
								     final TenantContext tenantCtx)
		throws GeneralException {

		assert clientDetails != null;

		if (! isForDeviceSSO(tokenExchangeGrant)) {
			// No device SSO token exchange request
			return null;
		}

		final SSOConfiguration config = SSOConfiguration.from(tenantCtx);
		if (! config.nativeClientGroup.enable) {
			return null;
		}

		// Once device SSO is enabled for the tenant, a missing or disabled SPI is a server
		// configuration error, not a client error.
		if (deviceSSOHandlerSPI == null || ! deviceSSOHandlerSPI.isEnabled()) {
			throw new ProviderException("A device SSO handler SPI plugin must be provided and enabled: " + DeviceSSOHandler.class.getCanonicalName());
		}

		// --- Static validation ---

		final Token subjectToken = tokenExchangeGrant.getSubjectToken();

		final JWT idToken;
		try {
			idToken = JWTParser.parse(subjectToken.getValue());
		} catch (ParseException e) {
			throw new GeneralException(OAuth2Error.INVALID_GRANT.setDescription("Invalid ID token"));
		}

		final IDTokenClaimsSet idTokenClaims;
		try {
			// The client details are passed lazily; signature, audience and expiry failures all
			// map to the same invalid_grant response.
			idTokenClaims = idTokenValidator.validateIDToken(idToken, clientDetails::getInfo, tenantCtx);

		} catch (BadJWTException | GeneralException e) {
			throw new GeneralException(OAuth2Error.INVALID_GRANT.setDescription("Invalid ID token"));
		} catch (ClientMetadataConflictException e) {
			// A client metadata conflict is a server-side problem, so it surfaces as a provider
			// exception, not invalid_grant.
			throw new ProviderException(e.getMessage(), e);
		}

		final DeviceSecretHash idTokenDSHash = idTokenClaims.getDeviceSecretHash();
		if (idTokenDSHash == null) {
			throw new GeneralException(OAuth2Error.INVALID_GRANT.setDescription("ID token must include ds_hash"));
		}

		// The actor token value is the device secret, and is also used directly as the session ID.
		final DeviceSecret deviceSecret = new DeviceSecret(tokenExchangeGrant.getActorToken().getValue());
		final SID sid = new SID(deviceSecret.getValue());

		// Lookup is restricted to the native client group context, so a web session ID presented
		// as a device secret is not found.
		final SubjectSession ncgSession = sessionStore.get(
			sid, SessionContext.NCG, false, tenantCtx);

		if (ncgSession == null) {
			throw new GeneralException(OIDCError.INTERACTION_REQUIRED.setHTTPStatusCode(HTTPResponse.SC_BAD_REQUEST).
                		setDescription("Invalid / expired device_secret"));
		}

		// An existing session whose authentication lifetime has passed still requires fresh user
		// interaction rather than silent SSO.
		if (ncgSession.authLifetimeHasExpired(Instant.now())) {
			throw new GeneralException(OIDCError.INTERACTION_REQUIRED.setHTTPStatusCode(HTTPResponse.SC_BAD_REQUEST).
                		setDescription("User authentication required"));
		}

		// The ID token subject may be encoded for the client; it is decoded with the OP key set
		// before comparing to the session subject.
		final Subject idTokenLocalSubject = SubjectCodec.decode(idTokenClaims.getSubject(), CachingJWKSetLoader.loadForOP(tenantCtx));
		if (! idTokenLocalSubject.equals(ncgSession.getSubject())) {
			throw new GeneralException(OAuth2Error.INVALID_GRANT.setDescription("Bad ID token / device_secret binding"));
		}

		// The ID token's ds_hash must match the hash of the presented secret, binding the ID token
		// to this device secret and not another one of the same subject.
		final DeviceSecretHash dsHash = NativeClientGroupSSOUtils.computeDeviceSecretHash(deviceSecret);
		if (! dsHash.equals(idTokenDSHash)) {
			throw new GeneralException(OAuth2Error.INVALID_GRANT.setDescription("Bad ID token / device_secret binding"));
		}

		// --- Custom validation (if any) and response production ---

		final DeviceSSOBackChannelAuthorization authZ = deviceSSOHandlerSPI.processBackChannelRequest(
			idTokenLocalSubject,
			idTokenClaims,
                	SPIConverters.toSPISubjectSession(ncgSession),
			tokenRequestParameters,
			clientDetails.getInfo().getID(),
			ClientType.CONFIDENTIAL.equals(clientDetails.getType()),
			clientDetails.getInfo().getOIDCMetadata(),
			new DeviceSSOHandlerContext() {

				@Override
				public Set<String> resolveClaimNames(@Nullable Scope scope) {

					return OIDCScopeValue.resolveClaimNames(
						scope,
						CustomClaimsMap.from(tenantCtx).map());
				}

				@Override
				public Issuer getIssuer() {

					return tenantCtx.getIssuer();
				}
			}
		);

		// The exchanging client joins the group session so later requests from it find it listed.
		if (! ncgSession.getRelyingParties().contains(clientDetails.getInfo().getID())) {
			sessionStore.addRelyingParty(sid, clientDetails.getInfo().getID(), tenantCtx);
		}

		final Scope finalScope = new Scope(authZ.getScope());
		// Device SSO scope is added only when a refresh token is issued; otherwise the token
		// response does not signal continued device SSO.
		if (authZ.getRefreshTokenSpec().issue()) {
			finalScope.add(DeviceSSOScopeValue.DEVICE_SSO);
		}

		// The same device secret is returned; the exchange never creates a new native client group
		// session.
		return new NativeClientGroupSSOTokenExchangeAuthorization(
			new TokenExchangeAuthorization(
				idTokenLocalSubject,
				finalScope,
				false,
				authZ.getAccessTokenSpec(),
				authZ.getRefreshTokenSpec(),
				authZ.getIDTokenSpec(),
				authZ.getClaimsSpec(),
				authZ.getData()
			),
			deviceSecret
		);
	}
}
