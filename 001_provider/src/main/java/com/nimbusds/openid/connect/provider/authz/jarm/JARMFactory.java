/*
 * Turns an authorization response into a JWT-secured (JARM) response when the provider's metadata
 * supports JARM and the client either requires it or the response explicitly requests it;
 * otherwise the response is returned unchanged. Provider metadata is composed for the tenant on
 * each call. The response parameters become JWT claims with the tenant issuer, the client ID and a
 * fixed expiry, and the JWT is minted by the JWT facility. The result keeps the original redirect
 * URI and its success or error kind.
 */
package com.nimbusds.openid.connect.provider.authz.jarm;

import com.nimbusds.jwt.JWT;
import com.nimbusds.oauth2.sdk.AuthorizationErrorResponse;
import com.nimbusds.oauth2.sdk.AuthorizationResponse;
import com.nimbusds.oauth2.sdk.AuthorizationSuccessResponse;
import com.nimbusds.oauth2.sdk.ResponseMode;
import com.nimbusds.oauth2.sdk.jarm.JARMUtils;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.ProviderMetadataFactory;
import com.nimbusds.openid.connect.provider.jwt.ClientMetadataConflictException;
import com.nimbusds.openid.connect.provider.jwt.JWTFacility;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.tenants.manager.TenantContext;

import java.sql.Date;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import net.jcip.annotations.ThreadSafe;

/** @see JARM */
@ThreadSafe
public class JARMFactory {
	
	
	/** The JWT lifetime. */
	public static final Duration JWT_LIFETIME = Duration.of(10L, ChronoUnit.MINUTES);


	/** The OpenID Connect Provider metadata factory. */
	private final ProviderMetadataFactory opMetadataFactory;
	
	
	/** The JWT facility. */
	private final JWTFacility jwtFacility;
	
	
	/** Creates a new JARM factory. */
	public JARMFactory(final ProviderMetadataFactory opMetadataFactory, 
			   final JWTFacility jwtFacility) {
		
		assert opMetadataFactory != null;
		this.opMetadataFactory = opMetadataFactory;
		
		assert jwtFacility != null;
		this.jwtFacility = jwtFacility;
	}
	
	
    public AuthorizationResponse applyOptionalJARM(final AuthorizationResponse authzResponse, 
						   final OIDCClientInformation clientInfo,
						   final TenantContext tenantCtx) {
	
	assert authzResponse != null;
	assert clientInfo != null;

	// Composed per tenant on every call, so JARM support and algorithms follow the current
	// tenant's configuration.
	final OIDCProviderMetadata opMetadata = opMetadataFactory.compose(tenantCtx);

	if (! JARMUtils.supportsJARM(opMetadata)) {
		
		return authzResponse;
	}

	// JARM is skipped only when neither the client registration requires it nor the response mode
	// explicitly asks for it.
	if (! JARM.isRequiredByClient(clientInfo.getMetadata()) && 
	    ! JARM.isExplicitlyRequested(authzResponse)) {

		return authzResponse;
	}

	final JARMAlgorithmResolver algResolver = new JARMAlgorithmResolver(opMetadata);

	final JWT jwt;

	try {
		// The expiry is now plus JWT_LIFETIME, 600 seconds, so a JWT minted at time t expires at t
		// + 600 s.
		jwt = jwtFacility.mintJWT(JARMUtils.toJWTClaimsSet(tenantCtx.getIssuer(), 
				   			           clientInfo.getID(), 
							           Date.from(Instant.now().plus(JWT_LIFETIME.toSeconds(), ChronoUnit.SECONDS)),
							           authzResponse),
			    		  null, clientInfo, algResolver, tenantCtx);
	} catch (ClientMetadataConflictException e) {
		
		// A conflict in the client's registered metadata is rethrown as a provider exception and
		// no response is produced.
		throw new ProviderException(e.getMessage(), e); 
	}
	
	assert jwt != null;

	// Maps the response mode the plain response implies to the JWT response mode used for
	// delivery.
	final ResponseMode responseMode = JARM.resolveJARM(authzResponse.impliedResponseMode());

	// Error responses are wrapped as well, so a client using JARM receives errors as a JWT too.
	if (authzResponse.indicatesSuccess()) {

		return new AuthorizationSuccessResponse(authzResponse.getRedirectionURI(), jwt, responseMode);
	} else {
		return new AuthorizationErrorResponse(authzResponse.getRedirectionURI(), jwt, responseMode);
	}
    }
}
