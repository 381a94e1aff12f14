package com.nimbusds.openid.connect.provider.token.grants.validators;

import com.nimbusds.oauth2.sdk.assertions.jwt.JWTAssertionDetailsVerifier;
import com.nimbusds.oauth2.sdk.assertions.saml2.SAML2AssertionDetailsVerifier;
import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.oauth2.sdk.id.Issuer;

import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;

import net.jcip.annotations.Immutable;

/**
 * Expected assertion audience.
 */
@Immutable
public final class ExpectedAssertionAudience {
	
	
	/**
	 * The issuer.
	 */
	private final Issuer issuer;
	
	
	/**
	 * The associated token endpoint URI.
	 */
	private final URI tokenEndpoint;
	
	
	/**
	 * Creates a new expected assertion audience.
	 *
	 * @param issuer        The issuer. Must not be {@code null}.
	 * @param tokenEndpoint The token endpoint. Must not be {@code null}.
	 */
	public ExpectedAssertionAudience(final Issuer issuer, final URI tokenEndpoint) {
		
		assert tokenEndpoint != null;
		this.tokenEndpoint = tokenEndpoint;
		
		assert issuer != null;
		this.issuer = issuer;
	}
	
	
	/**
	 * Specifies this audience for asserting a JWT assertion.
	 *
	 * @return The corresponding JWT assertion details verifier.
	 */
	public JWTAssertionDetailsVerifier toJWTAssertionDetailsVerifier() {
		// Either the issuer or the token endpoint is accepted as the aud value, so both go into
		// the accepted set.
		return new JWTAssertionDetailsVerifier(new HashSet<>(Arrays.asList(new Audience(issuer), new Audience(tokenEndpoint))));
	}
	
	
	/**
	 * Specifies this audience for asserting a SAML 2.0 assertion.
	 *
	 * @return The corresponding SAML 2.0 assertion details verifier.
	 */
	public SAML2AssertionDetailsVerifier toSAML2AssertionDetailsVerifier() {
		// This uses the same two accepted audiences as the JWT verifier, so JWT and SAML grants
		// follow one rule.
		return new SAML2AssertionDetailsVerifier(new HashSet<>(Arrays.asList(new Audience(issuer), new Audience(tokenEndpoint))));
	}
}
