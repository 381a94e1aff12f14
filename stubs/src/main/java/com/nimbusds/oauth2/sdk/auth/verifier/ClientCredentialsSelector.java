// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk.auth.verifier;

import java.security.PublicKey;
import java.util.List;

import com.nimbusds.jose.JWSHeader;
import com.nimbusds.oauth2.sdk.auth.ClientAuthenticationMethod;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.id.ClientID;

/** Selects the registered credentials of a client for authentication verification. */
public interface ClientCredentialsSelector<T> {

	/** The candidate secrets for client_secret_basic / _post / _jwt. */
	List<Secret> selectClientSecrets(ClientID claimedClientID, ClientAuthenticationMethod authMethod, Context<T> context)
		throws InvalidClientException;

	/**
	 * The candidate public keys for private_key_jwt (with the JWS header)
	 * and self_signed_tls_client_auth (null header); forceRefresh asks
	 * for a reload of a remote JWK set.
	 */
	List<? extends PublicKey> selectPublicKeys(ClientID claimedClientID, ClientAuthenticationMethod authMethod, JWSHeader jwsHeader,
						   boolean forceRefresh, Context<T> context)
		throws InvalidClientException;
}
