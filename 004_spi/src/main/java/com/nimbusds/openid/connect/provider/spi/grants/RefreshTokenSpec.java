package com.nimbusds.openid.connect.provider.spi.grants;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;

import java.util.Optional;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONObject;

/**
 * Refresh token specification.
 *
 * <p>Example JSON object:
 *
 * <pre>
 * {
 *   "issue"    : true,
 *   "lifetime" : 3600,
 *   "max_idle" : 600,
 *   "rotate"   : false
 * }
 * </pre>
 */
@Immutable
public class RefreshTokenSpec {


	/**
	 * Controls the refresh token issue.
	 */
	private final boolean issue;


	/**
	 * The refresh token lifetime in seconds, zero or negative if not
	 * specified (to use the provider default).
	 */
	private final long lifetime;


	/**
	 * The refresh token maximum idle time in seconds, zero if not
	 * specified.
	 */
	private final long maxIdleTime;


	/**
	 * Controls the refresh token rotation on use, {@code null} if not
	 * specified (to use the provider default).
	 */
	private final Boolean rotate;


	/**
	 * Creates a new refresh token specification with no maximum idle
	 * time and the default rotation.
	 *
	 * @param issue    Controls the refresh token issue.
	 * @param lifetime The refresh token lifetime in seconds, zero or
	 *                 negative if not specified.
	 */
	public RefreshTokenSpec(final boolean issue, final long lifetime) {
		this(issue, lifetime, 0L, null);
	}


	/**
	 * Creates a new refresh token specification.
	 *
	 * @param issue       Controls the refresh token issue.
	 * @param lifetime    The refresh token lifetime in seconds, zero or
	 *                    negative if not specified.
	 * @param maxIdleTime The maximum idle time in seconds, zero if not
	 *                    specified.
	 * @param rotate      Controls the refresh token rotation on use,
	 *                    {@code null} for the provider default.
	 */
	public RefreshTokenSpec(final boolean issue, final long lifetime, final long maxIdleTime, final Boolean rotate) {
		this.issue = issue;
		this.lifetime = lifetime;
		this.maxIdleTime = Math.max(0L, maxIdleTime);
		this.rotate = rotate;
	}


	/**
	 * Returns {@code true} if a refresh token is issued.
	 *
	 * @return {@code true} if issued.
	 */
	public boolean issue() {
		return issue;
	}


	/**
	 * Returns the refresh token lifetime.
	 *
	 * @return The lifetime in seconds, zero or negative if not
	 *         specified.
	 */
	public long getLifetime() {
		return lifetime;
	}


	/**
	 * Returns the refresh token maximum idle time.
	 *
	 * @return The maximum idle time in seconds, zero if not specified.
	 */
	public long getMaxIdleTime() {
		return maxIdleTime;
	}


	/**
	 * Returns {@code true} if the refresh token is rotated on use.
	 *
	 * @return {@code true} if rotated, empty for the provider default.
	 */
	public Optional<Boolean> getRotate() {
		return Optional.ofNullable(rotate);
	}


	/**
	 * Returns a JSON object representation of this specification.
	 *
	 * @return The JSON object.
	 */
	public JSONObject toJSONObject() {
		JSONObject o = new JSONObject();
		o.put("issue", issue);
		if (issue) {
			if (lifetime > 0) {
				o.put("lifetime", lifetime);
			}
			if (maxIdleTime > 0) {
				o.put("max_idle", maxIdleTime);
			}
			if (rotate != null) {
				o.put("rotate", rotate);
			}
		}
		return o;
	}


	/**
	 * Parses a refresh token specification from the specified JSON
	 * object. A missing {@code issue} member defaults to {@code false}.
	 *
	 * @param o The JSON object. Must not be {@code null}.
	 *
	 * @return The refresh token specification.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static RefreshTokenSpec parse(final JSONObject o)
		throws ParseException {
		return new RefreshTokenSpec(
			o.get("issue") != null && JSONObjectUtils.getBoolean(o, "issue"),
			o.get("lifetime") != null ? JSONObjectUtils.getLong(o, "lifetime") : 0L,
			o.get("max_idle") != null ? JSONObjectUtils.getLong(o, "max_idle") : 0L,
			o.get("rotate") != null ? JSONObjectUtils.getBoolean(o, "rotate") : null);
	}
}
