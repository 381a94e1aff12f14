/*
 * Handles self-issued JWT bearer grants: after the enabled check and request logging, it
 * authorises the JWT's subject with a scope resolved from the requested and registered scopes.
 * Access token lifetime, audience, encoding and encryption come from the loaded Configuration,
 * which getConfiguration reads by casting the inherited config field. No ID token is issued, and
 * the claims are those the handler context resolves for the authorised scope.
 */
package com.nimbusds.openid.connect.provider.spi.impl.grants.handlers.local.jwt.selfissued;

import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.openid.connect.provider.spi.grants.AccessTokenSpec;
import com.nimbusds.openid.connect.provider.spi.grants.ClaimsSpec;
import com.nimbusds.openid.connect.provider.spi.grants.GrantHandlerContext;
import com.nimbusds.openid.connect.provider.spi.grants.IDTokenSpec;
import com.nimbusds.openid.connect.provider.spi.grants.SelfIssuedAssertionAuthorization;
import com.nimbusds.openid.connect.provider.spi.grants.SelfIssuedJWTGrantHandler;
import com.nimbusds.openid.connect.provider.spi.grants.TokenRequestParameters;
import com.nimbusds.openid.connect.provider.spi.impl.common.ClientMetadataFilter;
import com.nimbusds.openid.connect.provider.spi.impl.common.ScopeUtils;
import com.nimbusds.openid.connect.provider.spi.impl.grants.handlers.BaseGrantHandler;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;

import java.util.Properties;

import net.jcip.annotations.ThreadSafe;

/**
 * Self-issued JWT bearer grant handler that handles all grants by
 * simply creating access tokens with the subject from the signed JWT.
 */
@ThreadSafe
public class SimpleSelfIssuedJWTGrantHandler
	extends BaseGrantHandler
	implements SelfIssuedJWTGrantHandler {
	
	
	/**
	 * The configuration file path.
	 */
	public static final String CONFIG_FILE_PATH = "/WEB-INF/selfIssuedJWTBearerHandler.properties";
	
	
	/**
	 * Creates a new self-issued JWT grant handler.
	 */
	public SimpleSelfIssuedJWTGrantHandler() {
		super(CONFIG_FILE_PATH);
	}
	
	
	@Override
	public Configuration loadConfiguration(final Properties props) {
		// ConfigurationException must be unchecked, since this method declares no throws clause,
		// so a bad property surfaces unchanged to the caller.
		return new Configuration(props);
	}
	
	
	@Override
	public Configuration getConfiguration() {
		// Throws ClassCastException if config holds anything other than this package's
		// Configuration.
		return (Configuration)config;
	}
	
	
	@Override
	public GrantType getGrantType() {
		// Binds this handler to the standard OAuth 2.0 JWT bearer grant type.
		return GrantType.JWT_BEARER;
	}
	
	
	/**
	 * Client metadata in the result keeps only the fields listed in includeClientMetadataFields.
	 */
	@Override
	public SelfIssuedAssertionAuthorization processSelfIssuedGrant(final JWTClaimsSet jwtClaimsSet,
								       final TokenRequestParameters tokenRequestParams,
								       final ClientID clientID,
								       final OIDCClientMetadata clientMetadata,
								       final GrantHandlerContext handlerCtx)
		throws GeneralException {
		
		// Runs first, so the request is logged and the scope is resolved only after this check
		// returns.
		ensureEnabled();
		
		logTokenRequest(tokenRequestParams, clientID);
		
		// Resolve the authorised scope
		Scope authorizedScope = ScopeUtils.resolveAuthorizedScope(tokenRequestParams.getScope(), clientMetadata.getScope());

		// Runs only with assertions enabled; otherwise a null accessToken fails with a
		// NullPointerException when the token spec is built below.
		assert getConfiguration().accessToken != null;
		
		// Return access token for subject
		
		return new SelfIssuedAssertionAuthorization(
			new Subject(jwtClaimsSet.getSubject()),
			authorizedScope,
			
			// Access token
			new AccessTokenSpec(
				getConfiguration().accessToken.lifetime,
				getConfiguration().accessToken.audienceList,
				getConfiguration().accessToken.encoding,
				getConfiguration().accessToken.encrypt),
			
			// No ID token
			IDTokenSpec.NONE,
			
			// Claims
			new ClaimsSpec(handlerCtx.resolveClaimNames(authorizedScope)),
			
			// Optional client metadata stated in configuration
			new ClientMetadataFilter(getConfiguration().accessToken.includeClientMetadataFields)
				.filter(clientMetadata));
	}
}
