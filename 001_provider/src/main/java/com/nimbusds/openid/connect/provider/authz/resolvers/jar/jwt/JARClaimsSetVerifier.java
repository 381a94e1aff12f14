package com.nimbusds.openid.connect.provider.authz.resolvers.jar.jwt;

import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.proc.BadJWTException;
import com.nimbusds.jwt.proc.DefaultJWTClaimsVerifier;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.openid.connect.provider.authz.AuthorizationEndpointConfiguration;

import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Runs the library's standard claim checks first, then applies the federation rules or the
 * regular-client rules, depending on the client.
 */
public class JARClaimsSetVerifier
	extends DefaultJWTClaimsVerifier<JARContext> {
	
	
	/**
	 * Verifies the JAR claims for a regular (per-tenant) client.
	 *
	 * @param claimsSet The JWT claims set to verify. Must not be
	 *                  {@code null}.
	 * @param context   The JAR context. Must not be {@code null}.
	 *
	 * @throws BadJWTException If the JAR doesn't comply with the
	 *                         configured spec or is invalid.
	 */
	private void verifyRegular(final JWTClaimsSet claimsSet, final JARContext context)
		throws BadJWTException {
		
		// The issuer (iss), if present, MUST be client_id
		if (claimsSet.getIssuer() != null && ! context.getClientContext().getClientID().getValue().equals(claimsSet.getIssuer())) {
			// The iss claim is optional for regular clients but must equal the client_id when
			// present.
			throw new BadJWTException("Unexpected JWT issuer (iss), if set must be " + context.getClientContext().getClientID());
		}
		
		// The aud is optional but checked when present
		if (CollectionUtils.isNotEmpty(claimsSet.getAudience())) {
			Issuer opIssuer = context.getTenantContext().getIssuer();
			if (! claimsSet.getAudience().contains(opIssuer.getValue())) {
				throw new BadJWTException("Unexpected JWT audience (aud), if set must contain " + opIssuer);
			}
		}
		
		// The tenant configuration decides whether exp and nbf are required and how far they may
		// range.
		final AuthorizationEndpointConfiguration config = AuthorizationEndpointConfiguration.from(context.getTenantContext());
		
		if (config.requireRequestJWTExpiration && claimsSet.getExpirationTime() == null) {
			throw new BadJWTException("Missing required JWT expiration time (exp)");
		}
		
		if (config.requireRequestJWTNotBefore && claimsSet.getNotBeforeTime() == null) {
			throw new BadJWTException("Missing required JWT not before time (nbf)");
		}
		
		// Check with respect to max age + lifetime if applicable and if present
		
		if (claimsSet.getNotBeforeTime() != null && config.maxAgeRequestJWTNotBefore >= 0) {
			// Example: nbf 90 seconds ago gives 90, which fails when the max age is 60. An nbf in
			// the future gives a negative age and passes.
			long nbfAgeSeconds = computeNbfAgeSeconds(claimsSet.getNotBeforeTime());
			if (nbfAgeSeconds > config.maxAgeRequestJWTNotBefore) {
				throw new BadJWTException("The JWT not before time (nbf) is past the accepted age of " + config.maxAgeRequestJWTNotBefore + " seconds");
			}
		}
		
		// A negative max lifetime turns the lifetime check off.
		if (claimsSet.getExpirationTime() != null && config.maxLifetimeRequestJWTExpiration >= 0) {
			// The lifetime is measured from nbf when present, otherwise from now. Example: nbf at
			// T and exp at T+600 give 600.
			long expLifetimeSeconds = computeExpLifetimeSeconds(claimsSet.getExpirationTime(), claimsSet.getNotBeforeTime());
			if (expLifetimeSeconds > config.maxLifetimeRequestJWTExpiration) {
				throw new BadJWTException("The JWT expiration time (exp) is past the accepted lifetime of " + config.maxLifetimeRequestJWTExpiration + " seconds");
			}
		}
	}
	
	
	/**
	 * Computes the age in seconds of the given nbf.
	 *
	 * @param nbf The nbf. Must not be {@code null}.
	 *
	 * @return The age of the nbf in seconds.
	 */
	static long computeNbfAgeSeconds(final Date nbf) {
		Instant now = Instant.now();
		Instant nbfInstant = nbf.toInstant();
		// The result is positive when nbf lies in the past; the fractional part of a second is
		// dropped.
		return Duration.between(nbfInstant, now).toSeconds();
	}
	
	
	/**
	 * Computes the lifetime in seconds of the given exp.
	 *
	 * @param exp The expiration time. Must not be {@code null}.
	 * @param nbf The not before time, {@code null} if not specified.
	 *
	 * @return The lifetime of the exp in seconds.
	 */
	static long computeExpLifetimeSeconds(final Date exp, final @Nullable Date nbf) {
		// Without nbf the lifetime is the time left until exp, so an exp already past gives a
		// negative value.
		Instant startLifetime = nbf != null ? nbf.toInstant() : Instant.now();
		return Duration.between(startLifetime, exp.toInstant()).toSeconds();
	}
	
	
	/**
	 * Verifies the JAR claims for a federation client.
	 *
	 * @param claimsSet The JWT claims set to verify. Must not be
	 *                  {@code null}.
	 * @param context   The JAR context. Must not be {@code null}.
	 *
	 * @throws BadJWTException If the JAR claims don't comply per the
	 *                         applicable specs or are invalid.
	 */
	private void verifyFederation(final JWTClaimsSet claimsSet, final JARContext context)
		throws BadJWTException {
		
		// The aud MUST contain the OP (own) authorisation endpoint
		final List<String> aud = claimsSet.getAudience();
		
		// This relies on the claims set returning an empty list, not null, when aud is absent.
		if (aud.isEmpty()) {
			throw new BadJWTException("Missing JWT audience (aud)");
		}
		
		// Federation clients must target the authorization endpoint URL, not the issuer that
		// regular clients may use.
		final String arEndpoint = AuthorizationEndpointConfiguration.from(context.getTenantContext()).endpoint.toString();
		
		if (! aud.contains(arEndpoint)) {
			throw new BadJWTException("Unexpected JWT audience (aud), must contain " + arEndpoint);
		}
		
		// The issuer (iss) MUST be the client_id
		final String iss = claimsSet.getIssuer();
		
		if (iss == null) {
			throw new BadJWTException("Missing JWT issuer (iss)");
		}
		
		if (! iss.equals(context.getClientContext().getClientID().getValue())) {
			throw new BadJWTException("Unexpected JWT issuer (iss), must be " + context.getClientContext().getClientID());
		}
		
		// The request JWT ID (jti) is required
		if (claimsSet.getJWTID() == null) {
			throw new BadJWTException("Missing JWT ID (jti)");
		}
		
		// The expiration time (exp) is required
		if (claimsSet.getExpirationTime() == null) {
			throw new BadJWTException("Missing JWT expiration time (exp)");
		}
	}
	
	
	@Override
	public void verify(final JWTClaimsSet claimsSet, final JARContext context)
		throws BadJWTException {
		
		super.verify(claimsSet, context);
		
		// Federation clients get stricter rules: aud, iss, jti and exp are all mandatory.
		if (context.getClientContext().isFederationAutoClient()) {
			verifyFederation(claimsSet, context);
		} else {
			verifyRegular(claimsSet, context);
		}
	}
}
