// Stand-in for the maker's authorisation store class of this name (only the members this project calls).
package com.nimbusds.authzstore.spi;

import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.openid.connect.provider.spi.claims.AdvancedClaimsSource;
import com.nimbusds.openid.connect.provider.spi.claims.ClaimsSource;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;


/**
 * Context for encoding issued tokens: the client the tokens are issued
 * to and the claims source for claims to be included in them.
 */
public final class TokenEncoderSPIContext {

	private final OIDCClientInformation clientInfo;
	private final AdvancedClaimsSource advancedClaimsSource;
	private final Issuer issuer;
	private final ClaimsSource claimsSource;


	public TokenEncoderSPIContext(final OIDCClientInformation clientInfo, final AdvancedClaimsSource claimsSource) {
		this.clientInfo = clientInfo;
		this.advancedClaimsSource = claimsSource;
		this.issuer = null;
		this.claimsSource = null;
	}


	public TokenEncoderSPIContext(final Issuer issuer, final ClaimsSource claimsSource) {
		this.clientInfo = null;
		this.advancedClaimsSource = null;
		this.issuer = issuer;
		this.claimsSource = claimsSource;
	}

	/** The client information, {@code null} if not specified. */
	public OIDCClientInformation getOIDCClientInformation() { return clientInfo; }

	/** The advanced claims source, {@code null} if not specified. */
	public AdvancedClaimsSource getAdvancedClaimsSource() { return advancedClaimsSource; }

	/** The issuer, {@code null} if not specified. */
	public Issuer getIssuer() { return issuer; }

	/** The claims source, {@code null} if not specified. */
	public ClaimsSource getClaimsSource() { return claimsSource; }
}
