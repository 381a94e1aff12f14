package com.nimbusds.openid.connect.provider.spi.tokens.response;

import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.openid.connect.provider.spi.claims.CommonClaimsSource;
import com.nimbusds.openid.connect.provider.spi.crypto.JWTSigner;
import com.nimbusds.openid.connect.provider.spi.tokens.ClaimNamesCompressor;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;

import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Context of a token response, passed to a
 * {@link CustomTokenResponseComposer}.
 */
public interface TokenResponseContext {


	/**
	 * Returns the OpenID provider issuer.
	 *
	 * @return The issuer.
	 */
	Issuer getIssuer();


	/**
	 * Returns the registered information of the client.
	 *
	 * @return The client information.
	 */
	OIDCClientInformation getOIDCClientInformation();


	/**
	 * Returns the data of the authorisation for which the tokens were
	 * issued.
	 *
	 * @return The authorisation data, {@code null} if none.
	 */
	@Nullable JSONObject getAuthorizationData();


	/**
	 * Returns the claims source of the provider.
	 *
	 * @return The claims source.
	 */
	CommonClaimsSource getCommonClaimsSource();


	/**
	 * Returns the claim names compressor of the provider.
	 *
	 * @return The claim names compressor.
	 */
	ClaimNamesCompressor getClaimNamesCompressor();


	/**
	 * Returns a signer of JWTs with the provider key.
	 *
	 * @return The JWT signer.
	 */
	JWTSigner getJWTSigner();
}
