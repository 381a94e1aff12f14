package com.nimbusds.openid.connect.provider.federation;

import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyType;
import com.nimbusds.jose.jwk.loader.FileInputStreamSource;
import com.nimbusds.jose.jwk.loader.JWKSetLoader;
import com.nimbusds.oauth2.sdk.util.StringUtils;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.utils.CachingJWKSetLoader;

import java.util.Set;

/**
 * OpenID Connect provider JWK set loader for federation keys.
 */
public class FederationJWKSetLoader {


	/**
	 * Name of the default JWK set file from the web application classpath
	 * (within the WEB-INF directory).
	 */
	public static final String JWK_SET_FILENAME = "/WEB-INF/federationJWKSet.json";


	/**
	 * Name of the Java system property to specify external the JWK set
	 * for federation keys.
	 */
	public static final String JWK_SET_PROPERTY_NAME = "jose.federation.jwkSet";


	/**
	 * Validates the specified federation JWK set. Checks it meets the
	 * requirements for OpenID Connect federation, that all keys have a
	 * key ID and RSA/EC key types.
	 *
	 * @param federationJWKSet The federation JWK set. Must not be
	 *                         {@code null}.
	 *
	 * @throws ProviderException If the federation JWK set is invalid.
	 */
	public static void validateForFederation(final JWKSet federationJWKSet)
		throws ProviderException {

		// An empty set is rejected up front, because the loop below would otherwise accept it
		// without complaint.
		if (federationJWKSet.getKeys().isEmpty()) {
			throw new ProviderException("Invalid federation JWK set: No keys found");
		}

		for (JWK jwk : federationJWKSet.getKeys()) {

			// Any other key type, such as OKP or oct, fails. The first bad key stops validation. A
			// key that fails both checks reports the type error, because the type is checked
			// first.
			if (! Set.of(KeyType.RSA, KeyType.EC).contains(jwk.getKeyType())) {
				throw new ProviderException("Invalid federation JWK set: The key types must be RSA or EC (\"kty\")");
			}

			// isBlank also rejects a whitespace-only key ID, not only a missing one.
			if (StringUtils.isBlank(jwk.getKeyID())) {
				throw new ProviderException("Invalid federation JWK set: All keys must specify a key identifier (\"kid\")");
			}
		}
	}


	/**
	 * Loads the federation JWK set for the specified single tenant
	 * context.
	 *
	 * @param singleTenantCtx The tenant context. Must not be
	 *                        {@code null}.
	 * @param fisSource       The file input stream source.
	 */
	public static void loadForSingleTenantContext(final TenantContext singleTenantCtx,
						      final FileInputStreamSource fisSource) {

		JWKSet federationJWKSet = JWKSetLoader.loadWithSystemPropertyOverrideAndPKCS11Support(
				fisSource, JWK_SET_FILENAME, JWK_SET_PROPERTY_NAME);

		// Validation runs before caching, so an invalid set is never cached and the
		// ProviderException reaches the caller.
		validateForFederation(federationJWKSet);

		CachingJWKSetLoader.cacheForFederation(federationJWKSet, singleTenantCtx);
	}
}
