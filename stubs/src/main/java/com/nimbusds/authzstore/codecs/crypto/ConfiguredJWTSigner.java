// Stand-in for the maker's authorisation store class of this name (only the members this project calls).
package com.nimbusds.authzstore.codecs.crypto;

import com.nimbusds.authzstore.Configuration;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.openid.connect.provider.spi.crypto.JWTSigner;
import com.nimbusds.tenants.manager.TenantContext;


/**
 * Signs JWTs with the tenant's current OP signing key, using the
 * configured access token JWS algorithm ({@code authzStore.accessToken.jwsAlgorithm}).
 */
public class ConfiguredJWTSigner implements JWTSigner {

	private final TenantContext tenantCtx;


	public ConfiguredJWTSigner(final TenantContext tenantCtx) {
		this.tenantCtx = java.util.Objects.requireNonNull(tenantCtx);
	}


	@Override
	public SignedJWT sign(final JOSEObjectType type, final JWTClaimsSet claimsSet) {
		try {
			OPKeys.KeyAndSigner key = OPKeys.signingKey(Configuration.from(tenantCtx).accessToken.jwsAlgorithm, tenantCtx);
			SignedJWT jwt = new SignedJWT(
				new JWSHeader.Builder(Configuration.from(tenantCtx).accessToken.jwsAlgorithm)
					.type(type)
					.keyID(key.jwk().getKeyID())
					.build(),
				claimsSet);
			jwt.sign(key.signer());
			return jwt;
		} catch (JOSEException e) {
			throw new IllegalStateException("Couldn't sign JWT: " + e.getMessage(), e);
		}
	}
}
