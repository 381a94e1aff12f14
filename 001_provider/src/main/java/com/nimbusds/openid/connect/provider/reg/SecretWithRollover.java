package com.nimbusds.openid.connect.provider.reg;

import com.nimbusds.oauth2.sdk.auth.Secret;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import net.jcip.annotations.Immutable;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Secret implementation that supports rollover when updating symmetric
 * client secrets and JOSE keys.
 *
 * <p>Only one rollover is supported.
 */
@Immutable
public class SecretWithRollover extends Secret {
	
	
	/**
	 * The leeway period for the rollover, in seconds. The previous secret
	 * remains active until the date specified by the
	 * {@link #rollover(Secret, Instant)} method <em>plus</em> this leeway.
	 */
	public static final long ROLLOVER_LEEWAY = Duration.of(30, ChronoUnit.MINUTES).toSeconds();
	
	
	private final Secret current;
	
	
	private final @Nullable Secret previous;
	
	
	private final @Nullable Instant rolloverDate;
	
	
	/**
	 * Creates a new non-rollover supporting secret implementation from the
	 * specified {@link #getCurrent() current} secret.
	 *
	 * @param current The current secret. Must not be {@code null} or
	 *                a {@link SecretWithRollover}.
	 */
	public SecretWithRollover(final Secret current) {
		this(current, null, null);
	}
	
	
	/**
	 * Creates a new rollover supporting secret implementation from the
	 * specified {@link #getCurrent() current} secret, and optional
	 * {@link #getPrevious() previous} secret and rollover date.
	 *
	 * @param current     The current secret. Must be specified and not
	 *                    be a {@link SecretWithRollover}.
	 * @param previous    The previous secret, {@code null} if none.
	 * @param rolloverDate The rollover date, when the rollover to the
	 *                    {@link #getCurrent() current} secret happens,
	 *                    {@code null} if none.
	 */
	public SecretWithRollover(final Secret current,
				  @Nullable final Secret previous,
				  @Nullable final Instant rolloverDate) {
		// The value passed to the superclass is a placeholder and is erased at once; every value
		// accessor below delegates to the wrapped current secret, so this instance never carries
		// secret material of its own. Only the expiration date of the current secret is inherited.
		super("erase", current.getExpirationDate());
		
		// Erase secret value in super constructor
		erase();
		
		// Nesting is not allowed, which keeps rollover to one level: at most a current and a
		// previous plain secret. The check runs only with assertions enabled.
		assert ! (current instanceof SecretWithRollover);
		this.current = current;
		
		this.previous = previous;
		
		if (previous != null) {
			// Ensure previous is not also a rollover secret
			assert ! (previous instanceof SecretWithRollover);
			// A previous secret without a rollover date would make getPreviousIfActive fail when
			// it adds the leeway, so callers must pass both or neither.
			assert rolloverDate != null;
			this.rolloverDate = rolloverDate;
		} else {
			// Without a previous secret any given rollover date is dropped, so hasPrevious() false
			// always goes with a null date.
			this.rolloverDate = null;
		}
	}
	
	
	/**
	 * Returns a new rollover supporting secret from the specified new
	 * current secret and date to replace the current secret.
	 *
	 * @param newSecret    The new secret to replace {@link #current}.
	 *                     Must not be {@code null} or a
	 *                     {@link SecretWithRollover}.
	 * @param rolloverDate The date when the rollover happens, must not
	 *                     be {@code null}.
	 *
	 * @return The new secret, with the {@link #getCurrent() current}
	 *         secret as the {@link #getPrevious() previous}.
	 */
	public SecretWithRollover rollover(final Secret newSecret, final Instant rolloverDate) {
		
		// The current secret becomes the previous one and the old previous is discarded, so at
		// most two secrets are ever accepted.
		return new SecretWithRollover(newSecret, getCurrent(), rolloverDate);
	}
	
	
	@Override
	public String getValue() {
		return current.getValue();
	}
	
	
	@Override
	public byte[] getValueBytes() {
		return current.getValueBytes();
	}
	
	
	@Override
	public byte[] getSHA256() {
		return current.getSHA256();
	}
	
	
	/**
	 * Returns the current, non-rollover secret.
	 *
	 * @return The current secret, never {@code null} nor a
	 *         {@link SecretWithRollover rollover} instance.
	 */
	public Secret getCurrent() {
		return current;
	}
	
	
	/**
	 * Returns {@code true} if a {@link #getPrevious() previous} secret
	 * was specified when the rollover occured.
	 *
	 * @return {@code true} if a previous secret was specified,
	 *         {@code false} if not.
	 */
	public boolean hasPrevious() {
		return getPrevious() != null;
	}
	
	
	/**
	 * Returns the previous, non-rollover secret.
	 *
	 * @return The previous secret, {@code null} if not specified,
	 *         otherwise never a {@link SecretWithRollover rollover}
	 *         instance.
	 */
	@Nullable
	public Secret getPrevious() {
		return previous;
	}
	
	
	/**
	 * Returns the previous secret if it was specified when the rollover
	 * occured, and is still active within the rollover date plus the
	 * {@link #ROLLOVER_LEEWAY leeway}.
	 *
	 * @return The previous secret, {@code null} if not specified or
	 *         rolled over, otherwise never a {@link SecretWithRollover
	 *         rollover} instance.
	 */
	@Nullable
	public Secret getPreviousIfActive() {
		
		if (! hasPrevious()) {
			return null; // no previous on rollover
		}
		
		// The previous secret stays valid until the rollover date plus 30 minutes; for a rollover
		// at 12:00 it is accepted until just before 12:30. The comparison is strict, so at exactly
		// 12:30 it is no longer returned.
		if (getRolloverDate().plus(ROLLOVER_LEEWAY, ChronoUnit.SECONDS).isAfter(Instant.now())) {
			return getPrevious();
		}
		
		return null;
	}
	
	
	/**
	 * Returns the rollover date.
	 *
	 * @return The rollover date, {@code null} if not specified.
	 */
	@Nullable
	public Instant getRolloverDate() {
		return rolloverDate;
	}
	
	
	@Override
	public boolean equals(final Object o) {
		
		// Matching is not symmetric: this instance equals a plain secret matching either the
		// current or an active previous, but the plain secret does not equal this. Callers must
		// compare with the rollover secret on the left.
		boolean matchesCurrent = current.equals(o);
		
		// Once the leeway has passed, only the current secret matches.
		if (! matchesCurrent && hasPrevious()) {
			
			Secret previousToMatch = getPreviousIfActive();
			
			if (previousToMatch == null) return false;
			
			return previousToMatch.equals(o);
			
		} else {
			return matchesCurrent;
		}
	}
}
