package com.nimbusds.openid.connect.provider.spi.secrets;

import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;

/**
 * Context passed to a {@link ClientSecretStoreCodec}.
 */
public interface SecretCodecContext {


	/**
	 * Returns the OpenID provider issuer.
	 *
	 * @return The issuer.
	 */
	Issuer getIssuer();


	/**
	 * Returns the JWK set of the OpenID provider, for example to derive
	 * an encryption key from.
	 *
	 * @return The provider JWK set.
	 */
	JWKSet getIssuerJWKSet();


	/**
	 * Returns the metadata of the client whose secret is encoded or
	 * decoded.
	 *
	 * @return The client metadata.
	 */
	OIDCClientMetadata getOIDCClientMetadata();
}
