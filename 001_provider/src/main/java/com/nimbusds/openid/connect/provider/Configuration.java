/*
 * Reads the OpenID provider's settings from a Properties map: first the required issuer and three
 * optional document URIs under the "op." prefix, then one configuration object per endpoint or
 * feature section, each built from the same properties. Construction either assigns every final
 * field or fails, and any PropertyParseException from any step is rewrapped as a
 * ConfigurationException that names the offending key. After construction, log() writes the
 * top-level values and then has each section log itself, in the order the sections were built.
 */
package com.nimbusds.openid.connect.provider;

import com.nimbusds.common.config.ConfigurationException;
import com.nimbusds.common.config.LoggableConfiguration;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.openid.connect.provider.authz.AuthorizationEndpointConfiguration;
import com.nimbusds.openid.connect.provider.checksession.CheckSessionConfiguration;
import com.nimbusds.openid.connect.provider.idtoken.IDTokenConfiguration;
import com.nimbusds.openid.connect.provider.logout.endpoint.LogoutEndpointConfiguration;
import com.nimbusds.openid.connect.provider.reg.ClientRegistryConfiguration;
import com.nimbusds.openid.connect.provider.tls.TLSConfiguration;
import com.nimbusds.openid.connect.provider.token.TokenEndpointConfiguration;
import com.nimbusds.openid.connect.provider.userinfo.UserInfoConfiguration;
import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Properties;

import net.jcip.annotations.Immutable;

/**
 * OpenID Connect provider configuration.
 */
@Immutable
public final class Configuration implements LoggableConfiguration {
	
	
	/**
	 * The property name prefix.
	 */
	public static final String PREFIX = "op.";
	
	
	/**
	 * The OpenID Provider issuer identifier.
	 */
	public final Issuer issuer;
	
	
	/**
	 * Optional policy document URI.
	 */
	public final URI policy;
	
	
	/**
	 * Optional terms of service document URI.
	 */
	public final URI tos;
	
	
	/**
	 * Optional service documentation URI.
	 */
	public final URI serviceDocs;
	
	
	/**
	 * Client registry configuration.
	 */
	public final ClientRegistryConfiguration reg;


	/**
	 * ID token configuration.
	 */
	public final IDTokenConfiguration idToken;
	
	
	/**
	 * Authorisation endpoint configuration (incl. implicit grant).
	 */
	public final AuthorizationEndpointConfiguration authz;
	
	
	/**
	 * Token endpoint configuration (access grant).
	 */
	public final TokenEndpointConfiguration token;
	

	/**
	 * UserInfo endpoint configuration.
	 */
	public final UserInfoConfiguration userinfo;
	

	/**
	 * Logout endpoint configuration.
	 */
	public final LogoutEndpointConfiguration logout;
	
	
	/**
	 * Check session endpoint configuration.
	 */
	public final CheckSessionConfiguration checkSession;
	
	
	/**
	 * Optional TLS configuration.
	 */
	public final TLSConfiguration tls;
	

	/**
	 * Creates a new configuration.
	 *
	 * @param props Configuration properties. Must not be {@code null}.
	 *
	 * @throws ConfigurationException On an invalid configuration property.
	 */
	public Configuration(final Properties props)
		throws ConfigurationException {
		
		PropertyRetriever pr = new PropertyRetriever(props);
		
		try {
			issuer = new Issuer(pr.getString(PREFIX + "issuer"));
			
			// Passing null as the default makes an absent property come back as null, which leaves
			// the field null; a present value that is not valid URI syntax is rethrown as a
			// PropertyParseException carrying the key, so the outer catch can report it.
			String str = pr.getOptString(PREFIX + "policy", null);
			if (str != null) {
				try {
					policy = new URI(str);
				} catch (URISyntaxException e) {
					throw new PropertyParseException("Invalid URI: " + e.getMessage(), PREFIX + "policy", str);
				}
			} else {
				// The explicit null assignment is required because a final field must be assigned
				// on every path through the constructor.
				policy = null;
			}
			
			str = pr.getOptString(PREFIX + "tos", null);
			if (str != null) {
				try {
					tos = new URI(str);
				} catch (URISyntaxException e) {
					throw new PropertyParseException("Invalid URI: " + e.getMessage(), PREFIX + "tos", str);
				}
			} else {
				tos = null;
			}
			
			
			str = pr.getOptString(PREFIX + "serviceDocs", null);
			if (str != null) {
				try {
					serviceDocs = new URI(str);
				} catch (URISyntaxException e) {
					throw new PropertyParseException("Invalid URI: " + e.getMessage(), PREFIX + "serviceDocs", str);
				}
			} else {
				serviceDocs = null;
			}
			
			
			// Each section gets the raw Properties rather than the retriever, and its own parse
			// failures reach the same catch, so a bad value in any section aborts the whole
			// configuration.
			reg = new ClientRegistryConfiguration(props);
			
			idToken = new IDTokenConfiguration(props);
			
			authz = new AuthorizationEndpointConfiguration(props);
			
			token = new TokenEndpointConfiguration(props);
			
			userinfo = new UserInfoConfiguration(props);
			
			logout = new LogoutEndpointConfiguration(props);
			
			checkSession = new CheckSessionConfiguration(props);
			
			tls = new TLSConfiguration(props);
			
		} catch (PropertyParseException e) {
		
			// For example, op.tos set to "a b" fails URI parsing and surfaces as "Invalid URI:
			// ...: Property: op.tos", with the original exception kept as the cause.
			throw new ConfigurationException(e.getMessage() + ": Property: " + e.getPropertyKey(), e);
		}
	}
	
	
	@Override
	public void log() {

		// An issuer that fails isValid() was still accepted by the constructor, so here it only
		// produces a warning.
		if (issuer.isValid()) {
			ProviderLoggers.MAIN_LOG.info("[OP0000] Issuer identifier: {}", issuer);
		} else {
			ProviderLoggers.MAIN_LOG.warn("[OP0001] Invalid issuer identifier: {}", issuer);
		}

		// Absent optional URIs are logged as "not specified" rather than as null.
		ProviderLoggers.MAIN_LOG.info("[OP0002] Policy URI: {}", policy != null ? policy : "not specified");
		ProviderLoggers.MAIN_LOG.info("[OP0003] Terms of service URI: {}", tos != null ? tos : "not specified");
		ProviderLoggers.MAIN_LOG.info("[OP0004] Service documentation URI: {}", serviceDocs != null ? serviceDocs : "not specified");

		// Every section field is assigned by a constructor call, so none can be null here and no
		// check is needed.
		reg.log();
		idToken.log();
		authz.log();
		token.log();
		userinfo.log();
		logout.log();
		checkSession.log();
		tls.log();
	}
}
