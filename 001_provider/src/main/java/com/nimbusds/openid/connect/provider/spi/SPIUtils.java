package com.nimbusds.openid.connect.provider.spi;

import com.nimbusds.authzstore.spi.TokenEncoderSPIContext;
import com.nimbusds.langtag.LangTag;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.openid.connect.provider.spi.claims.AdvancedClaimsSource;
import com.nimbusds.openid.connect.provider.spi.claims.ClaimsSource;
import com.nimbusds.openid.connect.provider.spi.claims.ClaimsSourceRequestContext;
import com.nimbusds.openid.connect.sdk.claims.ClaimsTransport;
import com.nimbusds.openid.connect.sdk.claims.UserInfo;
import com.nimbusds.tenants.manager.TenantContext;

import java.util.List;
import java.util.Set;

import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * SPI utilities.
 */
public class SPIUtils {
	
	
	/**
	 * Claims source stub with no-op initialisation and shutdown,
	 * always enabled.
	 */
	public abstract static class ClaimsSourceStub implements ClaimsSource {
		
		@Override
		public void init(final InitContext initContext) {
			// Do nothing
		}
		
		
		@Override
		public boolean isEnabled() {
			// Always enabled
			return true;
		}
		
		
		@Override
		public void shutdown() {
			// Do nothing
		}
	}
	
	
	/**
	 * Utility method that converts an advanced claims source to a
	 * token encoder SPI context.
	 *
	 * @param tenantCtx    The tenant context.
	 * @param claimsSource The advanced claims source.
	 * @param clientID     The client ID to be passed to the source's
	 *                     {@link AdvancedClaimsSource#getClaims}
	 *                     claims source request context.
	 * @param claimsData   The claims data association to be passed to
	 *                     the source's
	 *                     {@link AdvancedClaimsSource#getClaims}
	 *                     claims source request context.
	 *
	 * @return The token encoder context.
	 */
	public static TokenEncoderSPIContext toTokenEncoderContext(final TenantContext tenantCtx,
								   final AdvancedClaimsSource claimsSource,
								   @Nullable final ClientID clientID,
								   @Nullable final JSONObject claimsData) {
		
		// Checked only when assertions are enabled; a null source would otherwise fail on the
		// first getClaims or supportedClaims call.
		assert claimsSource != null;
		
		// Adapts the advanced source to the plain ClaimsSource interface expected by the token
		// encoder context, capturing the client ID and claims data for every request.
		final ClaimsSource wrapped = new ClaimsSourceStub() {
			
			@Override
			public UserInfo getClaims(final Subject subject,
						  Set<String> claimNames,
						  final List<LangTag> preferredLangTags)
				
				throws Exception {
				
				// A fresh request context is built per call; it exposes only the client ID, claims
				// data and tenant issuer, and returns null for the transport, client IP and access
				// token.
				return claimsSource.getClaims(subject, claimNames, preferredLangTags, new ClaimsSourceRequestContext() {
					@Override
					public ClientID getClientID() {
						return clientID;
					}

					
					@Override
					public ClaimsTransport getClaimsTransport() {
						return null;
					}		

					
					@Override
					public JSONObject getClaimsData() {
						return claimsData;
					}

					
					@Override
					public String getClientIPAddress() {
						return null;
					}


					@Override
					public AccessToken getUserInfoAccessToken() {
						return null;
					}


					@Override
					public Issuer getIssuer() {
						// The tenant issuer is read on each call rather than captured once at wrap
						// time.
						return tenantCtx.getIssuer();
					}
				});
			}
			
			
			@Override
			public Set<String> supportedClaims() {
				return claimsSource.supportedClaims();
			}
		};
		
		return new TokenEncoderSPIContext(tenantCtx.getIssuer(), wrapped);
	}
}
