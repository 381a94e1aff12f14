/*
 * Builds and signs the tenant's OpenID Federation entity statement, returning null when federation
 * is disabled in the tenant's federation configuration. Otherwise it loads the tenant's federation
 * JWK set and fills a claims set whose issuer and subject are both the tenant issuer, valid from
 * now for the configured lifetime. The claims carry the public keys, the authority hints, the OP
 * metadata from the injected metadata factory, and federation entity metadata taken from
 * configuration. The first key in the set signs the statement, and failures to load keys or to
 * sign are rethrown as ProviderException.
 */
package com.nimbusds.openid.connect.provider.federation.discovery;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.ProviderMetadataFactory;
import com.nimbusds.openid.connect.provider.federation.FederationConfiguration;
import com.nimbusds.openid.connect.sdk.federation.entities.EntityStatement;
import com.nimbusds.openid.connect.sdk.federation.entities.EntityStatementClaimsSet;
import com.nimbusds.openid.connect.sdk.federation.entities.FederationEntityMetadata;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.utils.CachingJWKSetLoader;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Default OpenID Provider entity statement factory.
 */
@ThreadSafe
public class DefaultOPEntityStatementFactory implements OPEntityStatementFactory {


	/**
	 * The OpenID Provider metadata factory.
	 */
	private final ProviderMetadataFactory opMetadataFactory;


	/**
	 * Creates a new default OpenID Provider entity statement factory.
	 *
	 * @param opMetadataFactory The OpenID Provider metadata factory.
	 *                          Must not be {@code null}.
	 */
	public DefaultOPEntityStatementFactory(final ProviderMetadataFactory opMetadataFactory) {
		assert opMetadataFactory != null;
		this.opMetadataFactory = opMetadataFactory;
	}


	@Override
	public @Nullable EntityStatement compose(final TenantContext tenantCtx) {

		final FederationConfiguration config = FederationConfiguration.from(tenantCtx);

		if (! config.enable) {
			// OP federation not enabled
			return null;
		}

		Instant now = Instant.now();
		// The configured lifetime is counted in seconds, so a value of 3600 puts the expiration
		// one hour after the issue time.
		Instant exp = now.plus(config.entityStatementLifetime, ChronoUnit.SECONDS);

		JWKSet federationJWKSet;

		try {
			federationJWKSet = CachingJWKSetLoader.loadForFederation(tenantCtx);

		} catch (Exception e) {
			throw new ProviderException("Couldn't load federation JWK set: " + e.getMessage(), e);
		}

		// Issuer and subject are the same tenant issuer, which marks the statement as one the
		// entity makes about itself; only the public form of the keys is published.
		EntityStatementClaimsSet claimsSet = new EntityStatementClaimsSet(
			tenantCtx.getIssuer(),
			new Subject(tenantCtx.getIssuer().getValue()),
			Date.from(now),
			Date.from(exp),
			federationJWKSet.toPublicJWKSet());

		claimsSet.setAuthorityHints(config.authorityHints);

		OIDCProviderMetadata opMetadata = opMetadataFactory.compose(tenantCtx);
		claimsSet.setOPMetadata(opMetadata);

		FederationEntityMetadata fedEntityMetadata = new FederationEntityMetadata(null);
		fedEntityMetadata.setName(config.organizationName);
		fedEntityMetadata.setContacts(config.contacts);
		fedEntityMetadata.setPolicyURI(config.policyURI);
		fedEntityMetadata.setHomepageURI(config.homepageURI);
		fedEntityMetadata.setTrustMarks(config.trustMarks);

		claimsSet.setFederationEntityMetadata(fedEntityMetadata);

		// Constraints are added only when configured and their JSON form has at least one member,
		// so an empty constraints object is left out of the claims.
		if (config.constraints != null && ! config.constraints.toJSONObject().isEmpty()) {

			claimsSet.setConstraints(config.constraints);
		}

		// The signing key is whichever key is listed first in the federation JWK set, so the order
		// of keys in that set decides which one signs.
		JWK signingJWK = federationJWKSet.getKeys().get(0);

		try {
			EntityStatement entityStatement = EntityStatement.sign(claimsSet, signingJWK);
			return entityStatement;

		} catch (JOSEException e) {
			throw new ProviderException("Couldn't sign federation entity statement: " + e.getMessage(), e);
		}
	}
}
