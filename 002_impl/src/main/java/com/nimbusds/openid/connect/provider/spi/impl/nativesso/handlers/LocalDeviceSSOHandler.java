/*
 * Serves the device SSO (native SSO) back-channel grant. init reads an optional properties
 * resource into an immutable Configuration, which must happen before isEnabled or
 * processBackChannelRequest, since config stays null until then. Each back-channel request is
 * checked against the configured interaction-requiring scope values and the client's default max
 * age. If those checks pass, the request is turned into an authorization whose token specs come
 * from the configuration and whose ID token details come from the device session.
 */
package com.nimbusds.openid.connect.provider.spi.impl.nativesso.handlers;

import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.openid.connect.provider.spi.InitContext;
import com.nimbusds.openid.connect.provider.spi.grants.AccessTokenSpec;
import com.nimbusds.openid.connect.provider.spi.grants.ClaimsSpec;
import com.nimbusds.openid.connect.provider.spi.grants.IDTokenSpec;
import com.nimbusds.openid.connect.provider.spi.grants.RefreshTokenSpec;
import com.nimbusds.openid.connect.provider.spi.grants.TokenRequestParameters;
import com.nimbusds.openid.connect.provider.spi.impl.common.ClientMetadataFilter;
import com.nimbusds.openid.connect.provider.spi.impl.common.ScopeUtils;
import com.nimbusds.openid.connect.provider.spi.internal.sessionstore.SubjectSession;
import com.nimbusds.openid.connect.provider.spi.nativesso.BackChannelDeviceSSOAuthorization;
import com.nimbusds.openid.connect.provider.spi.nativesso.DeviceSSOHandler;
import com.nimbusds.openid.connect.provider.spi.nativesso.DeviceSSOHandlerContext;
import com.nimbusds.openid.connect.sdk.OIDCError;
import com.nimbusds.openid.connect.sdk.OIDCScopeValue;
import com.nimbusds.openid.connect.sdk.claims.ClaimsTransport;
import com.nimbusds.openid.connect.sdk.claims.IDTokenClaimsSet;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;

import java.io.InputStream;
import java.time.Instant;
import java.util.Date;
import java.util.Properties;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Local deviceSSO grant handler.
 *
 * <p>May be customised via the {@link #CONFIG_FILE_PATH} config file.
 * Disabled by default.
 */
@ThreadSafe
public class LocalDeviceSSOHandler implements DeviceSSOHandler {
	
	
	/**
	 * The full path to the configuration file under the application
	 * resources.
	 */
	public static final String CONFIG_FILE_PATH = "/WEB-INF/deviceSSOHandler.properties";
	
	
	/**
	 * The configuration.
	 */
	private Configuration config;
	
	
	@Override
	public void init(final InitContext initContext)
		throws Exception {
		
		// Load the configuration properties
		Properties props = new Properties();
		
		// A missing resource is allowed: props then stays empty, so enable defaults to false and
		// the handler stays disabled.
		InputStream inputStream = initContext.getResourceAsStream(CONFIG_FILE_PATH);

		if (inputStream != null) {
			// Try-with-resources closes the stream once the properties are loaded, even if load
			// throws.
			try (inputStream) {
				props.load(inputStream);
			}
		}
		
		// A bad property value makes the Configuration constructor throw ConfigurationException,
		// so init fails instead of running half-configured.
		config = new Configuration(props);
		config.log();
	}
	
	
	@Override
	public boolean isEnabled() {
		// This reads the config set by init, so calling it before init fails on a null config.
		return config.enable;
	}
	
	
	@Nullable
	Configuration getConfiguration() {
		return config;
	}

	
	@Override
	public BackChannelDeviceSSOAuthorization processBackChannelRequest(final Subject subject,
									   final IDTokenClaimsSet idTokenClaimsSet,
									   final SubjectSession deviceSession,
									   final TokenRequestParameters tokenRequestParams,
									   final ClientID clientID,
									   final boolean confidentialClient,
									   final OIDCClientMetadata clientMetadata,
									   final DeviceSSOHandlerContext ctx)
		throws GeneralException {

		// Requests to a disabled handler are rejected as an unsupported grant type, not as a
		// server error.
		if (! config.enable) {
			throw new GeneralException("Device SSO handler disabled", OAuth2Error.UNSUPPORTED_GRANT_TYPE);
		}
		
		Scope authorizedScope = ScopeUtils.resolveAuthorizedScope(tokenRequestParams.getScope(), clientMetadata.getScope());

		// A Configuration built with enable true assigns this field by parsing the configured
		// scope, which is why the assertion is expected to hold here.
		assert config.scopeRequiringInteraction != null;
		
		// One match is enough: with "admin" configured, an authorized scope of "openid admin" gets
		// interaction_required.
		for (Scope.Value requiresInteraction : config.scopeRequiringInteraction) {
			if (authorizedScope.contains(requiresInteraction)) {
				throw new GeneralException(OIDCError.INTERACTION_REQUIRED);
			}
		}
		
		// A negative default max age skips the age check. A value of 0 always forces login.
		// Otherwise login is forced once the auth time plus the max age lies in the past:
		// authenticated at 10:00 with 3600 seconds gives 11:00, so a request at 11:00:01 is
		// refused.
		if (clientMetadata.getDefaultMaxAge() > -1) {
			
			if (clientMetadata.getDefaultMaxAge() == 0) {
				throw new GeneralException(OIDCError.INTERACTION_REQUIRED.setDescription("Login required"));
			}
			
			if (deviceSession.getSubjectAuthentication().getTime().plusSeconds(clientMetadata.getDefaultMaxAge()).isBefore(Instant.now())) {
				// The Max Age expired
				throw new GeneralException(OIDCError.INTERACTION_REQUIRED.setDescription("Login required"));
			}
		}
		
		assert config.accessToken != null;
		assert config.refreshToken != null;
		
		// Without openid no ID token is issued, so the claims transport below falls back to
		// USERINFO.
		boolean issueIDToken = authorizedScope.contains(OIDCScopeValue.OPENID);
		
		return new BackChannelDeviceSSOAuthorization(
			authorizedScope,
			new AccessTokenSpec(
				config.accessToken.lifetime,
				config.accessToken.audienceList,
				config.accessToken.encoding,
				config.accessToken.encrypt
			),
			new RefreshTokenSpec(
				config.refreshToken.issue,
				config.refreshToken.lifetime,
				config.refreshToken.maxIdleTime,
				config.refreshToken.rotate
			),
			new IDTokenSpec(
				issueIDToken,
                0L,
				clientMetadata.requiresAuthTime() ? resolveSubjectAuthTime(deviceSession) : null,
				deviceSession.getSubjectAuthentication().getACR(),
                deviceSession.getSubjectAuthentication().getAMRList(),
				null
			),
			new ClaimsSpec(
				ctx.resolveClaimNames(authorizedScope),
				null,
				null,
				null,
				issueIDToken ? config.claimsTransport : ClaimsTransport.USERINFO
			),
			new ClientMetadataFilter(config.accessToken.includeClientMetadataFields).filter(clientMetadata)
		);
	}
	
	
	/**
	 * Returns null when the session records no authentication time, so the ID token spec then
	 * carries no auth time.
	 */
	@Nullable
	private static Date resolveSubjectAuthTime(final SubjectSession deviceSession) {
		Instant authTime = deviceSession.getSubjectAuthentication().getTime();
		if (authTime == null) {
			return null;
		}
		return Date.from(authTime);
	}
}
