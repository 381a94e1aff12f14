// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk.assertions.jwt;

import java.util.*;

import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.proc.BadJWTException;
import com.nimbusds.jwt.proc.JWTClaimsSetVerifier;
import com.nimbusds.oauth2.sdk.id.Audience;

/**
 * Verifies the claims of a JWT bearer assertion (RFC 7523 section 3):
 * iss, sub, an accepted aud, exp (required), nbf; clock skew 60 s.
 */
public class JWTAssertionDetailsVerifier implements JWTClaimsSetVerifier<SecurityContext> {

	/**
	 * The skew is fixed at 60 s in this stub, while the SDK's verifier starts at the same 60 s
	 * default and lets setMaxClockSkew change it.
	 */
	public static final long MAX_CLOCK_SKEW_SECONDS = 60L;

	private final Set<Audience> expectedAudience;

	public JWTAssertionDetailsVerifier(final Set<Audience> expectedAudience) {
		if (expectedAudience == null || expectedAudience.isEmpty()) throw new IllegalArgumentException("The expected audience set must not be null or empty");
		this.expectedAudience = Collections.unmodifiableSet(new HashSet<>(expectedAudience));
	}

	public void verify(final JWTClaimsSet claims) throws BadJWTException { verify(claims, null); }

	@Override
	public void verify(final JWTClaimsSet claims, final SecurityContext context) throws BadJWTException {
		if (claims.getIssuer() == null || claims.getIssuer().isBlank()) throw new BadJWTException("Missing JWT issuer (iss) claim");
		if (claims.getSubject() == null || claims.getSubject().isBlank()) throw new BadJWTException("Missing JWT subject (sub) claim");
		List<String> aud = claims.getAudience();
		if (aud == null || aud.isEmpty()) throw new BadJWTException("Missing JWT audience (aud) claim");
		boolean match = false;
		for (String a : aud) if (a != null && !a.isBlank() && expectedAudience.contains(new Audience(a))) { match = true; break; }
		if (!match) throw new BadJWTException("Invalid JWT audience claim, expected " + expectedAudience);
		long now = System.currentTimeMillis();
		Date exp = claims.getExpirationTime();
		if (exp == null) throw new BadJWTException("Missing JWT expiration (exp) claim");
		if (exp.getTime() + MAX_CLOCK_SKEW_SECONDS * 1000L < now) throw new BadJWTException("Expired JWT");
		Date nbf = claims.getNotBeforeTime();
		if (nbf != null && nbf.getTime() - MAX_CLOCK_SKEW_SECONDS * 1000L > now) throw new BadJWTException("JWT before use time");
	}
}
