// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk.assertions.saml2;

import java.util.*;

import com.nimbusds.oauth2.sdk.id.Audience;

/** Verifies SAML 2.0 assertion details: an accepted audience, expiration and not-before (clock skew 60 s). */
public class SAML2AssertionDetailsVerifier {

	public static final long MAX_CLOCK_SKEW_SECONDS = 60L;

	private final Set<Audience> expectedAudience;

	public SAML2AssertionDetailsVerifier(final Set<Audience> expectedAudience) {
		if (expectedAudience == null || expectedAudience.isEmpty()) throw new IllegalArgumentException("The expected audience set must not be null or empty");
		this.expectedAudience = Collections.unmodifiableSet(new HashSet<>(expectedAudience));
	}

	public void verify(final SAML2AssertionDetails details) throws BadSAML2AssertionException {
		if (details.getAudience() == null || !Audience.matchesAny(details.getAudience(), expectedAudience))
			throw new BadSAML2AssertionException("Invalid SAML 2.0 audience, expected " + expectedAudience);
		long now = System.currentTimeMillis();
		if (details.getExpirationTime() == null || details.getExpirationTime().getTime() + MAX_CLOCK_SKEW_SECONDS * 1000L < now)
			throw new BadSAML2AssertionException("Expired SAML 2.0 assertion");
		if (details.getNotBeforeTime() != null && details.getNotBeforeTime().getTime() - MAX_CLOCK_SKEW_SECONDS * 1000L > now)
			throw new BadSAML2AssertionException("SAML 2.0 assertion before use time");
		if (details.getIssueTime() != null && details.getIssueTime().getTime() - MAX_CLOCK_SKEW_SECONDS * 1000L > now)
			throw new BadSAML2AssertionException("SAML 2.0 assertion issued in the future");
	}
}
