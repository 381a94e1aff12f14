package com.nimbusds.openid.connect.provider.dpop;

import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.oauth2.sdk.dpop.verifiers.InvalidDPoPProofException;

import java.time.Instant;
import java.util.Date;

import net.jcip.annotations.ThreadSafe;

/**
 * DPoP proof meters: the age of received proofs, the proofs with an
 * issue time outside the accepted window and the rejected proof replays.
 * The meters are shared when several endpoints create an instance with
 * the same registry.
 */
@ThreadSafe
public class DPoPMeters {
	
	
	/**
	 * Histogram of the DPoP proof age ({@code iat} relative to now), in
	 * seconds, negative for proofs issued in the future.
	 */
	public final Histogram proofAge;
	
	
	/**
	 * Meter of DPoP proofs with a missing or unparsable {@code iat}.
	 */
	public final Meter missingIAT;
	
	
	/**
	 * Meter of DPoP proofs issued too far in the future (beyond the
	 * clock skew).
	 */
	public final Meter futureIAT;
	
	
	/**
	 * Meter of DPoP proofs older than the maximum age (plus clock skew).
	 */
	public final Meter expiredIAT;
	
	
	/**
	 * Meter of DPoP proofs rejected as replays.
	 */
	public final Meter rejectedReplays;
	
	
	/**
	 * Creates new DPoP meters, registered with (or taken from) the
	 * specified registry.
	 *
	 * @param registry The metric registry. Must not be {@code null}.
	 */
	public DPoPMeters(final MetricRegistry registry) {
		proofAge = registry.histogram("dPoP.proofAge");
		missingIAT = registry.meter("dPoP.missingIAT");
		futureIAT = registry.meter("dPoP.futureIAT");
		expiredIAT = registry.meter("dPoP.expiredIAT");
		rejectedReplays = registry.meter("dPoP.rejectedReplays");
	}
	
	
	/**
	 * Meters the issue time ({@code iat}) of the specified DPoP proof.
	 *
	 * @param proof             The DPoP proof. Must not be {@code null}.
	 * @param maxClockSkewSec   The maximum accepted clock skew, in
	 *                          seconds.
	 * @param maxAgeSec         The maximum accepted proof age, in
	 *                          seconds.
	 * @param now               The current time. Must not be
	 *                          {@code null}.
	 */
	public void meterIAT(final SignedJWT proof,
			     final long maxClockSkewSec,
			     final long maxAgeSec,
			     final Instant now) {
		
		Date iat;
		try {
			JWTClaimsSet claims = proof.getJWTClaimsSet();
			iat = claims != null ? claims.getIssueTime() : null;
		} catch (java.text.ParseException e) {
			iat = null;
		}
		
		if (iat == null) {
			missingIAT.mark();
			return;
		}
		
		long ageSec = now.getEpochSecond() - iat.toInstant().getEpochSecond();
		proofAge.update(ageSec);
		
		if (ageSec < -maxClockSkewSec) {
			futureIAT.mark();
		} else if (ageSec > maxAgeSec + maxClockSkewSec) {
			expiredIAT.mark();
		}
	}
	
	
	/**
	 * Meters a rejected DPoP proof if the rejection is for a replay.
	 *
	 * @param e The invalid DPoP proof exception. Must not be
	 *          {@code null}.
	 */
	public void meterRejectedReplay(final InvalidDPoPProofException e) {
		
		if (e.getMessage() != null && e.getMessage().toLowerCase().contains("replay")) {
			rejectedReplays.mark();
		}
	}
}
