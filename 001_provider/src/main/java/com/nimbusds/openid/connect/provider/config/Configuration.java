package com.nimbusds.openid.connect.provider.config;

import com.nimbusds.common.config.ConfigurationException;
import com.nimbusds.common.config.LoggableConfiguration;
import com.nimbusds.oauth2.sdk.auth.ClientAuthenticationMethod;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.assurance.AssuranceConfiguration;
import com.nimbusds.openid.connect.provider.authz.AuthorizationEndpointConfiguration;
import com.nimbusds.openid.connect.provider.checksession.CheckSessionConfiguration;
import com.nimbusds.openid.connect.provider.ciba.CIBAConfiguration;
import com.nimbusds.openid.connect.provider.dpop.DPoPConfiguration;
import com.nimbusds.openid.connect.provider.federation.FederationConfiguration;
import com.nimbusds.openid.connect.provider.idtoken.IDTokenConfiguration;
import com.nimbusds.openid.connect.provider.idtoken.SubjectCodec;
import com.nimbusds.openid.connect.provider.logout.channel.back.BackChannelLogoutConfiguration;
import com.nimbusds.openid.connect.provider.logout.endpoint.LogoutEndpointConfiguration;
import com.nimbusds.openid.connect.provider.par.PARConfiguration;
import com.nimbusds.openid.connect.provider.rar.RARConfiguration;
import com.nimbusds.openid.connect.provider.reg.ClientRegistryConfiguration;
import com.nimbusds.openid.connect.provider.splash.SplashPage;
import com.nimbusds.openid.connect.provider.sso.SSOConfiguration;
import com.nimbusds.openid.connect.provider.sts.STSConfiguration;
import com.nimbusds.openid.connect.provider.tls.TLSConfiguration;
import com.nimbusds.openid.connect.provider.token.TokenEndpointConfiguration;
import com.nimbusds.openid.connect.provider.userinfo.UserInfoConfiguration;
import com.nimbusds.tenants.manager.TenantContext;
import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.Map;
import java.util.Properties;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * OpenID Connect Provider / Authorisation Server configuration.
 *
 * <p>Configuration properties are prefixed with 'op.'.
 */
@Immutable
public final class Configuration implements LoggableConfiguration {
	
	
	/**
	 * The OpenID Connect configuration property prefix.
	 */
	public static final String PREFIX = "op.";
	
	
	/**
	 * The OpenID Provider / Authorisation Server issuer identifer.
	 */
	public final Issuer issuer;
	
	
	/**
	 * The OpenID Provider / Authorisation Server issuer identifier alias
	 * mode.
	 */
	public final IssuerAliasMode issuerAliasMode;
	
	
	/**
	 * Link to the OP / AS privacy policy, {@code null} if not specified.
	 */
	public final URI policy;


	/**
	 * Link to the OP / AS terms of service (TOS), {@code null} if not
	 * specified.
	 */
	public final URI tos;


	/**
	 * Link to the OP / AS service documentation, {@code null} if not
	 * specified.
	 */
	public final URI serviceDocs;


	/**
	 * The splash page customisation.
	 */
	public final SplashPage splashPage;
	
	
	/**
	 * The custom metadata, {@code null} if none.
	 */
	public final Map<String,?> customMetadata;


	/**
	 * The configured OP / AS metadata overlay, {@code null} if none.
	 */
	public final JSONObject metadataOverlay;


	/**
	 * The client registry configuration.
	 */
	public final ClientRegistryConfiguration reg;


	/**
	 * The SSO configuration.
	 */
	public final SSOConfiguration sso;


	/**
	 * The pairwise subject types configuration.
	 */
	public final SubjectCodec.Configuration pairwiseSubjects;


	/**
	 * The ID token configuration.
	 */
	public final IDTokenConfiguration idToken;


	/**
	 * The RAR configuration.
	 */
	public final RARConfiguration rar;


	/**
	 * The PAR configuration.
	 */
	public final PARConfiguration par;


	/**
	 * The authorisation endpoint configuration.
	 */
	public final AuthorizationEndpointConfiguration authz;


	/**
	 * The token endpoint configuration.
	 */
	public final TokenEndpointConfiguration token;


	/**
	 * The userinfo endpoint configuration.
	 */
	public final UserInfoConfiguration userinfo;


	/**
	 * The logout endpoint configuration.
	 */
	public final LogoutEndpointConfiguration logout;


	/**
	 * The Back-Channel Logout configuration.
	 */
	public final BackChannelLogoutConfiguration backChannelLogout;


	/**
	 * The Session Management configuration.
	 */
	public final CheckSessionConfiguration checkSession;


	/**
	 * The CIBA configuration.
	 */
	public final CIBAConfiguration ciba;


	/**
	 * The federation configuration.
	 */
	public final FederationConfiguration federation;
	
	
	/**
	 * The assurance configuration.
	 */
	public final AssuranceConfiguration assurance;
	
	/**
	 * The Security Token Service (STS) configuration.
	 */
	public final STSConfiguration sts;
	
	/**
	 * The DPoP configuration.
	 */
	public final DPoPConfiguration dpop;
	
	
	/**
	 * The TLS configuration
	 */
	public final TLSConfiguration tls;
	
	
	/**
	 * Creates a new OpenID Connect Provider / Authorisation Server
	 * configuration from the specified properties.
	 *
	 * @param props The configuration properties. Must not be
	 *              {@code null}.
	 *
	 * @throws ConfigurationException On a configuration exception.
	 */
	public Configuration(final Properties props)
		throws ConfigurationException {
		
		PropertyRetriever pr = new PropertyRetriever(props);
		
		try {
			// The issuer is the only mandatory top-level property; a missing value raises the
			// parse exception that is rewrapped at the end.
			issuer = new Issuer(pr.getString(PREFIX + "issuer"));

			// If the property is absent, the alias mode defaults to MIGRATION.
			issuerAliasMode = pr.getOptEnum(PREFIX + "issuerAliasMode", IssuerAliasMode.class, IssuerAliasMode.MIGRATION);
			
			// The three link properties are optional; an absent key leaves the field null, while a
			// malformed value fails the whole configuration.
			String uriString = pr.getOptString(PREFIX + "policy", null);
			
			if (uriString != null) {
				try {
					policy = new URI(uriString);
				} catch (URISyntaxException e) {
					throw new PropertyParseException("Invalid URI: " + e.getMessage(), PREFIX + "policy", uriString);
				}
			} else {
				policy = null;
			}
			
			uriString = pr.getOptString(PREFIX + "tos", null);
			
			if (uriString != null) {
				try {
					tos = new URI(uriString);
				} catch (URISyntaxException e) {
					throw new PropertyParseException("Invalid URI: " + e.getMessage(), PREFIX + "tos", uriString);
				}
			} else {
				tos = null;
			}
			
			uriString = pr.getOptString(PREFIX + "serviceDocs", null);
			
			if (uriString != null) {
				try {
					serviceDocs = new URI(uriString);
				} catch (URISyntaxException e) {
					throw new PropertyParseException("Invalid URI: " + e.getMessage(), PREFIX + "serviceDocs", uriString);
				}
			} else {
				serviceDocs = null;
			}


			try {
				// If the property is not set, the default splash page URI is used, so this field
				// is never null.
				splashPage = SplashPage.parse(pr.getOptURI(PREFIX + "splashPage", SplashPage.DEFAULT.getURI()));
			} catch (ParseException e) {
				throw new PropertyParseException("Illegal splash page URI: " + e.getMessage(), PREFIX + "splashPage");
			}
			
			try {
				// An absent property gives a null map. Any JSON that is not an object is reported
				// without the parser's detail.
				customMetadata = CustomMetadataUtils.parse(pr.getOptString(PREFIX + "customMetadata", null));
			} catch (com.nimbusds.oauth2.sdk.ParseException e) {
				throw new PropertyParseException("Invalid JSON object", PREFIX + "customMetadata");
			}
			
			try {
				// The overlay is parsed the same way as the custom metadata, and null also means
				// none.
				metadataOverlay = CustomMetadataUtils.parse(pr.getOptString(PREFIX + "metadataOverlay", null));
			} catch (com.nimbusds.oauth2.sdk.ParseException e) {
				throw new PropertyParseException("Invalid JSON object", PREFIX + "metadataOverlay");
			}


			// ---------------------------
			// Sub-configurations
			// ---------------------------

			reg                     = new ClientRegistryConfiguration(props);
			// Each sub-configuration reads its own keys from the full property set. The order
			// matters only because the final checks need all of them.
			sso                     = new SSOConfiguration(props);
			pairwiseSubjects        = new SubjectCodec.Configuration(props);
			idToken                 = new IDTokenConfiguration(props);
			rar                     = new RARConfiguration(props);
			par                     = new PARConfiguration(props);
			authz                   = new AuthorizationEndpointConfiguration(props);
			token                   = new TokenEndpointConfiguration(props);
			userinfo                = new UserInfoConfiguration(props);
			logout                  = new LogoutEndpointConfiguration(props);
			backChannelLogout       = new BackChannelLogoutConfiguration(props);
			checkSession            = new CheckSessionConfiguration(props);
			ciba                    = new CIBAConfiguration(props);
			federation              = new FederationConfiguration(props);
			assurance               = new AssuranceConfiguration(props);
			sts                     = new STSConfiguration(props);
			dpop                    = new DPoPConfiguration(props);
			tls                     = new TLSConfiguration(props);
			
			// This must run after token and tls are built, because it cross-checks fields from
			// both.
			doFinalTopLevelChecks();
		
		} catch (PropertyParseException e) {
			// Every property error is rewrapped with the offending key appended, for example
			// "Invalid URI: ...: Property: op.policy".
			throw new ConfigurationException(e.getMessage() + ": Property: " + e.getPropertyKey(), e);
		}
	}
	
	
	// To be called after *all* sub-configurations are loaded
	private void doFinalTopLevelChecks()
		throws PropertyParseException {
		
		// Either TLS client authentication method needs the forwarded certificate header. Without
		// it, no client certificate could reach the request context.
		if ((   token.authMethods.contains(ClientAuthenticationMethod.TLS_CLIENT_AUTH) ||
			token.authMethods.contains(ClientAuthenticationMethod.SELF_SIGNED_TLS_CLIENT_AUTH))
			&&
			tls.clientX509CertHeader == null) {
			throw new PropertyParseException("An " + PREFIX + "token.clientX509CertHeader must be configured for mTLS client authentication", PREFIX + "token.clientX509CertHeader");
		}
	}


	@Override
	public void log() {
	
		// An issuer that fails validation is only logged as a warning here; construction does not
		// reject it.
		if (issuer.isValid()) {
			ProviderLoggers.MAIN.info("[OP0000] OP / AS issuer: {}", issuer);
		} else {
			ProviderLoggers.MAIN.warn("[OP0001] Invalid OP / AS issuer: {}", issuer);
		}

		ProviderLoggers.MAIN.info("[OP0009] Issuer alias mode: {}", issuerAliasMode);
		
		ProviderLoggers.MAIN.info("[OP0002] Policy URI: {}", policy != null ? policy : "none");
			
		ProviderLoggers.MAIN.info("[OP0003] Terms of service URI: {}", tos != null ? tos : "none");
		
		ProviderLoggers.MAIN.info("[OP0004] Service documentation URI: {}", serviceDocs != null ? serviceDocs : "none");

		ProviderLoggers.MAIN.info("[OP0007] Splash page: {}", splashPage.getURI());
		
		ProviderLoggers.MAIN.info("[OP0005] Custom OP / AS metadata: {}", customMetadata != null ? customMetadata.keySet() : "none");

		ProviderLoggers.MAIN.info("[OP0008] Published OP / AS metadata overlay: {}", metadataOverlay != null ? metadataOverlay.toJSONString() : "none");

		// Sub-configurations log in the same order they were built.
		reg.log();
		sso.log();
		pairwiseSubjects.log();
		idToken.log();
		rar.log();
		par.log();
		authz.log();
		token.log();
		userinfo.log();
		logout.log();
		backChannelLogout.log();
		checkSession.log();
		ciba.log();
		federation.log();
		assurance.log();
		sts.log();
		dpop.log();
		tls.log();
	}
	
	/**
	 * Caches this configuration into the specified tenant context.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 */
	public void cacheInto(final TenantContext tenantCtx) {
		
		// The class name is the attribute key, so each tenant context holds at most one cached
		// configuration, and a later call replaces it.
		tenantCtx.setAttribute(Configuration.class.getName(), this);
	}
	
	
	/**
	 * Returns a cached configuration from the specified tenant context (if
	 * any).
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The cached configuration, {@code null} if none was found.
	 */
	public static @Nullable Configuration getCachedFrom(final TenantContext tenantCtx) {
	
		return tenantCtx.getAttribute(Configuration.class.getName(), Configuration.class);
	}
	
	
	/**
	 * Creates and caches a new configuration from the tenant properties
	 * specified in the given tenant context if none is already cached.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The cached or newly created configuration.
	 *
	 * @throws ConfigurationException On an exception while creating the
	 *                                configuration.
	 */
	public static Configuration from(final TenantContext tenantCtx) {
		
		// The check followed by the cache write is not atomic. Concurrent first calls may each
		// build a configuration, and the last one cached wins.
		Configuration config = getCachedFrom(tenantCtx);
		
		if (config != null) {
			return config;
		}
		
		// A ConfigurationException from bad tenant properties propagates, and nothing is cached in
		// that case.
		config = new Configuration(tenantCtx.getTenantProperties());
		
		config.cacheInto(tenantCtx);
		
		return config;
	}
}
