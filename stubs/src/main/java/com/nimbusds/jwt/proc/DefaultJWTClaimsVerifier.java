// Stand-in for the maker's JOSE library class of this name (only the members this project calls).
package com.nimbusds.jwt.proc;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.util.DateUtils;

/**
 * Checks the expiration ("exp") and not-before ("nbf") times with a clock
 * skew, and optionally an accepted audience, exact-match claims and
 * required claims.
 */
public class DefaultJWTClaimsVerifier<C extends SecurityContext> implements JWTClaimsSetVerifier<C> {

	/** The default maximum clock skew, in seconds. */
	public static final int DEFAULT_MAX_CLOCK_SKEW_SECONDS = 60;

	private final int maxClockSkew = DEFAULT_MAX_CLOCK_SKEW_SECONDS;

	private final Set<String> acceptedAudience;

	private final JWTClaimsSet exactMatchClaims;

	private final Set<String> requiredClaims;

	public DefaultJWTClaimsVerifier() {
		this(null, null, null);
	}

	public DefaultJWTClaimsVerifier(final JWTClaimsSet exactMatchClaims, final Set<String> requiredClaims) {
		this(null, exactMatchClaims, requiredClaims);
	}

	/**
	 * @param acceptedAudience The accepted audience values, null if not checked.
	 * @param exactMatchClaims Claims that must match exactly, null if none.
	 * @param requiredClaims   Names of claims that must be present, null if none.
	 */
	public DefaultJWTClaimsVerifier(final Set<String> acceptedAudience, final JWTClaimsSet exactMatchClaims, final Set<String> requiredClaims) {
		this.acceptedAudience = acceptedAudience;
		this.exactMatchClaims = exactMatchClaims;
		Set<String> req = new HashSet<>();
		if (requiredClaims != null) req.addAll(requiredClaims);
		if (exactMatchClaims != null) req.addAll(exactMatchClaims.getClaims().keySet());
		this.requiredClaims = Collections.unmodifiableSet(req);
	}

	@Override
	public void verify(final JWTClaimsSet claimsSet, final C context) throws BadJWTException {
		for (String name : requiredClaims) {
			if (claimsSet.getClaim(name) == null) throw new BadJWTException("JWT missing required claims: [" + name + "]");
		}
		if (acceptedAudience != null) {
			boolean ok = false;
			for (String aud : claimsSet.getAudience()) if (acceptedAudience.contains(aud)) ok = true;
			if (!ok) throw new BadJWTException("JWT audience rejected: " + claimsSet.getAudience());
		}
		if (exactMatchClaims != null) {
			for (Map.Entry<String, Object> e : exactMatchClaims.getClaims().entrySet()) {
				if (!e.getValue().equals(claimsSet.getClaim(e.getKey())))
					throw new BadJWTException("JWT " + e.getKey() + " claim has value " + claimsSet.getClaim(e.getKey()) + ", must be " + e.getValue());
			}
		}
		Date now = new Date();
		Date exp = claimsSet.getExpirationTime();
		if (exp != null && !DateUtils.isAfter(exp, now, maxClockSkew)) throw new ExpiredJWTException("Expired JWT");
		Date nbf = claimsSet.getNotBeforeTime();
		if (nbf != null && !DateUtils.isBefore(nbf, now, maxClockSkew)) throw new BadJWTException("JWT before use time");
	}
}
