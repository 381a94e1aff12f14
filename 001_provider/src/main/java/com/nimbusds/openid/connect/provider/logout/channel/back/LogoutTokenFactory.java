package com.nimbusds.openid.connect.provider.logout.channel.back;

import com.nimbusds.common.log.LogSanitizer;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jwt.JWT;
import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.oauth2.sdk.id.JWTID;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.ProviderMetadataFactory;
import com.nimbusds.openid.connect.provider.idtoken.IDTokenAlgorithmResolver;
import com.nimbusds.openid.connect.provider.idtoken.SessionIDGenerator;
import com.nimbusds.openid.connect.provider.jwt.JWTFacility;
import com.nimbusds.openid.connect.sdk.claims.LogoutTokenClaimsSet;
import com.nimbusds.openid.connect.sdk.claims.SessionID;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.openid.connect.sdk.validators.LogoutTokenValidator;
import com.nimbusds.sessionstore.events.SessionRemovedEvent;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.utils.LogUtils;

import java.net.URI;
import java.util.AbstractMap;
import java.util.Date;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;

/**
 * Logout token factory.
 */
@ThreadSafe
class LogoutTokenFactory {


	/**
	 * The OpenID Provider metadata factory.
	 */
	private final ProviderMetadataFactory opMetadataFactory;


	/**
	 * The JSON Web Token (JWT) facility.
	 */
	private final JWTFacility jwtFacility;


	/**
	 * Creates a new logout token factory.
	 *
	 * @param opMetadataFactory The OpenID Provider metadata factory.
	 *                          Must not be {@code null}.
	 * @param jwtFacility       The JWT facility. Must not be
	 *                          {@code null}.
	 */
	LogoutTokenFactory(final ProviderMetadataFactory opMetadataFactory,
			   final JWTFacility jwtFacility) {

		// Asserts run only with -ea; otherwise null is stored unchecked.
		assert opMetadataFactory != null;
		this.opMetadataFactory = opMetadataFactory;

		assert jwtFacility != null;
		this.jwtFacility = jwtFacility;
	}


	/**
	 * Creates a new logout token for the specified ended subject
	 * session.
	 *
	 * @param subject    The session subject. Must not be {@code null}.
	 * @param sidKey     The session ID key. Must not be {@code null}.
	 * @param clientInfo The registered OpenID Connect client
	 *                   information. Must not be {@code null}.
	 * @param tenantCtx  The tenant context. Must not be {@code null}.
	 *
	 * @return A logout token for the specified back-channel logout URI
	 *         and client, {@code null} if none could be created.
	 */
	Map.Entry<URI,JWT> createLogoutToken(final Subject subject,
					     final Base64URL sidKey,
					     final OIDCClientInformation clientInfo,
					     final TenantContext tenantCtx) {

		// Clients without a registered back-channel logout URI get no token. The null return tells
		// the caller to skip them.
		URI logoutURI = clientInfo.getOIDCMetadata().getBackChannelLogoutURI();
		if (logoutURI == null)
			return null;

		SessionID sid = null;

		// sid is included only if the client registered as requiring it. Its value is derived from
		// the client ID and the event's SID key.
		if (clientInfo.getOIDCMetadata().requiresBackChannelLogoutSession()) {
			sid = SessionIDGenerator.generate(clientInfo.getID(), sidKey);
		}

		// The audience is the single client ID. Each call stamps the current time and a fresh
		// JWTID, so repeated calls never yield identical tokens.
		LogoutTokenClaimsSet claims = new LogoutTokenClaimsSet(
			tenantCtx.getIssuer(),
			subject,
			new Audience(clientInfo.getID()).toSingleAudienceList(),
			new Date(),
			new JWTID(),
			sid);

		// Algorithm selection reuses the ID token resolver, fed with metadata composed for this
		// tenant.
		var algResolver = new IDTokenAlgorithmResolver(opMetadataFactory.compose(tenantCtx));

		JOSEObjectType jwtType;

		// When explicit typing is off, null is passed as the type.
		if (BackChannelLogoutConfiguration.from(tenantCtx).jwtTypeExplicit) {
			jwtType = LogoutTokenValidator.TYPE;
		} else {
			jwtType = null;
		}

		JWT jwt;

		// Any minting failure is logged and turned into a null result, so the caller never sees an
		// exception from here.
		try {
			jwt = jwtFacility.mintJWT(
					claims.toJWTClaimsSet(),
					jwtType,
					clientInfo,
					algResolver,
					tenantCtx);

		} catch (Exception e) {

			ProviderLoggers.BACK_CHANNEL_LOGOUT.error("[OP2783]{} Couldn't create logout token: {}: client_id={}",
				LogUtils.log(tenantCtx),
				e.getMessage(),
				LogSanitizer.sanitize(clientInfo.getID()),
				e);
			return null;
		}

		// The URI and token are returned together so the caller knows where to post the token.
		return new AbstractMap.SimpleImmutableEntry<>(logoutURI, jwt);
	}
}
