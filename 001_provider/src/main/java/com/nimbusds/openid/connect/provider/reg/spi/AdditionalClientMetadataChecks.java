package com.nimbusds.openid.connect.provider.reg.spi;

import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.spi.InitContext;
import com.nimbusds.openid.connect.provider.spi.reg.FinalMetadataValidator;
import com.nimbusds.openid.connect.provider.spi.reg.InvalidRegistrationException;
import com.nimbusds.openid.connect.provider.spi.reg.ValidatorContext;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;

import java.io.InputStream;
import java.net.URI;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Reference implementation of a final metadata validator SPI for matching 
 * the host of the <a href="https://openid.net/specs/openid-connect-core-1_0.html#ClientMetadata">logo URI and policy URI</a>
 * with entries in the <a href="https://openid.net/specs/openid-connect-core-1_0.html#RedirectionURLs">redirect URIs</a>.
 *
 * <p>Configuration properties:
 *
 * <ul>
 *     <li>{@code op.additionalClientMetadataChecks.enable} if "true" (case 
 *         insensitive) enables additional client metadata checks for 
 *         logo URI and policy URI. 
 *         They'll have to match a host in the redirection URIs. 
 *         The default is "false".
 * </ul>
 */
public class AdditionalClientMetadataChecks implements FinalMetadataValidator {
	
	
	/**
	 * The config file path.
	 */
	public static final String CONFIG_FILE_PATH = "/WEB-INF/additionalClientMetadataChecks.properties";
	
	
	/**
	 * Enable property name.
	 */
	public static final String PROPERTY_NAME_ENABLED = "op.additionalClientMetadataChecks.enable";
	
	
	/**
	 * The enabled flag.
	 */
	private boolean enabled = false;
	
	
	/**
	 * Logs the flag value.
	 */
	private void logEnabled() {
		
		// Logged once at init so the effective setting shows in the log.
		ProviderLoggers.MAIN.info("[CMC0001] Additional client metadata checks: {}", enabled ? "true" : "false");
	}
	
	
	@Override
	public void init(final InitContext initContext)
		throws Exception {
		
		// The config file is optional; a null context or missing file leaves only system
		// properties.
		InputStream is = null;
		
		if (initContext != null) {
			is = initContext.getResourceAsStream(CONFIG_FILE_PATH);
		}
		
		Properties props = new Properties();
		
		if (is != null) {
			try {
				props.load(is);
			} finally {
				is.close();
			}
		}
		
		// System properties are added last, so they override the file.
		props.putAll(System.getProperties());
		
		// enabled
		if ("true".equalsIgnoreCase(props.getProperty(PROPERTY_NAME_ENABLED))) {
			// Any value other than "true", case ignored, leaves the checks off; the flag is never
			// reset to false here.
			enabled = true;
		}
		
		logEnabled();
	}
	
	
	@Override
	public boolean isEnabled() {
		
		return enabled;
	}
	
	
	static boolean matchesHost(final URI uri, final URI ref) {
		
		if (uri == null || ref == null) {
			return false;
		}
		
		// A relative or opaque URI has no host and never matches.
		if (uri.getScheme() == null || uri.getHost() == null) {
			return false;
		}
		
		if (! uri.getScheme().equals(ref.getScheme())) {
			return false;
		}
		
		if (! uri.getHost().equals(ref.getHost())) {
			return false;
		}
		
		return uri.getPort() == ref.getPort();
	}
	
	
	static boolean matchesHostInRedirectionURIs(final URI uri, final Set<URI> redirectURIs) {
		
		for (URI redirectURI : redirectURIs) {
			if (matchesHost(uri, redirectURI)) {
				return true;
			}
		}
		
		return false;
	}
	
	
	@Override
	public OIDCClientMetadata validate(final OIDCClientMetadata metadata, final ValidatorContext validatorCtx)
		throws InvalidRegistrationException {
		
		if (! isEnabled()) {
			return metadata;
		}
		
		Set<URI> redirectURIs = metadata.getRedirectionURIs();
		
		// Without redirect URIs there is nothing to compare with, so the checks pass.
		if (CollectionUtils.isEmpty(redirectURIs)) {
			return metadata;
		}
		
		// For the logo_uri parameter, verify that the host matches the
		// host of one of the redirect_uri values, if any.
		
		for (URI uri : metadata.getLogoURIEntries().values()) {
			
			if (uri == null) {
				continue;
			}
			
			if (! matchesHostInRedirectionURIs(uri, redirectURIs)) {
				throw new InvalidRegistrationException("logo_uri", "The logo_uri parameter doesn't match a host in redirect_uris: " + uri);
			}
		}
		
		// For the policy_uri parameter, verify that the host matches the
		// host of one of the redirect_uri values, if any.
		
		for (URI uri : metadata.getPolicyURIEntries().values()) {
			
			if (uri == null) {
				continue;
			}
			
			if (! matchesHostInRedirectionURIs(uri, redirectURIs)) {
				throw new InvalidRegistrationException("policy_uri", "The policy_uri parameter doesn't match a host in redirect_uris: " + uri);
			}
		}
		
		return metadata;
	}
}
