package com.nimbusds.openid.connect.provider.spi.grants;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.token.TokenEncoding;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.sdk.SubjectType;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Access token specification.
 *
 * <p>Example JSON object:
 *
 * <pre>
 * {
 *   "issue"            : true,
 *   "lifetime"         : 600,
 *   "audience"         : [ "https://rs.example.com" ],
 *   "encoding"         : "self_contained",
 *   "encrypt"          : false,
 *   "sub_type"         : "public"
 * }
 * </pre>
 */
@Immutable
public class AccessTokenSpec {


	/**
	 * The access token lifetime in seconds, zero if not specified (to
	 * use the provider default).
	 */
	private final long lifetime;


	/**
	 * The explicit audience, {@code null} if not specified.
	 */
	private final @Nullable List<Audience> audList;


	/**
	 * The access token encoding.
	 */
	private final TokenEncoding encoding;


	/**
	 * The impersonated subject, {@code null} if none.
	 */
	private final @Nullable Subject impersonatedSubject;


	/**
	 * The encryption preference for self-contained access tokens, empty
	 * if not specified.
	 */
	private final Optional<Boolean> encryptSelfContained;


	/**
	 * The access token subject type.
	 */
	private final SubjectType subType;


	/**
	 * Creates a new default access token specification: default
	 * lifetime, no explicit audience, self-contained encoding, default
	 * encryption and public subject type.
	 */
	public AccessTokenSpec() {
		this(0L, null, TokenEncoding.SELF_CONTAINED, null, Optional.empty(), SubjectType.PUBLIC);
	}


	/**
	 * Creates a new access token specification with a public subject
	 * type.
	 *
	 * @param lifetime The access token lifetime in seconds, zero if not
	 *                 specified.
	 * @param audList  The explicit audience, {@code null} if not
	 *                 specified.
	 * @param encoding The access token encoding. Must not be
	 *                 {@code null}.
	 * @param encrypt  If {@code true} self-contained access tokens are
	 *                 encrypted.
	 */
	public AccessTokenSpec(final long lifetime,
			       final @Nullable List<Audience> audList,
			       final TokenEncoding encoding,
			       final boolean encrypt) {
		this(lifetime, audList, encoding, null, Optional.of(encrypt), SubjectType.PUBLIC);
	}


	/**
	 * Creates a new access token specification.
	 *
	 * @param lifetime             The access token lifetime in seconds,
	 *                             zero if not specified.
	 * @param audList              The explicit audience, {@code null} if
	 *                             not specified.
	 * @param encoding             The access token encoding. Must not be
	 *                             {@code null}.
	 * @param impersonatedSubject  The impersonated subject, {@code null}
	 *                             if none.
	 * @param encryptSelfContained The encryption preference for
	 *                             self-contained tokens, empty if not
	 *                             specified.
	 * @param subType              The access token subject type. Must
	 *                             not be {@code null}.
	 */
	public AccessTokenSpec(final long lifetime,
			       final @Nullable List<Audience> audList,
			       final TokenEncoding encoding,
			       final @Nullable Subject impersonatedSubject,
			       final Optional<Boolean> encryptSelfContained,
			       final SubjectType subType) {
		if (lifetime < 0) {
			throw new IllegalArgumentException("The access token lifetime must not be negative");
		}
		this.lifetime = lifetime;
		this.audList = audList != null ? List.copyOf(audList) : null;
		if (encoding == null) {
			throw new IllegalArgumentException("The access token encoding must not be null");
		}
		this.encoding = encoding;
		this.impersonatedSubject = impersonatedSubject;
		this.encryptSelfContained = encryptSelfContained != null ? encryptSelfContained : Optional.empty();
		if (subType == null) {
			throw new IllegalArgumentException("The access token subject type must not be null");
		}
		this.subType = subType;
	}


	/**
	 * Returns the access token lifetime.
	 *
	 * @return The lifetime in seconds, zero if not specified.
	 */
	public long getLifetime() {
		return lifetime;
	}


	/**
	 * Returns the explicit access token audience.
	 *
	 * @return The audience, {@code null} if not specified.
	 */
	public @Nullable List<Audience> getAudience() {
		return audList;
	}


	/**
	 * Returns the access token encoding.
	 *
	 * @return The encoding.
	 */
	public TokenEncoding getEncoding() {
		return encoding;
	}


	/**
	 * Returns the impersonated subject.
	 *
	 * @return The impersonated subject, {@code null} if none.
	 */
	public @Nullable Subject getImpersonatedSubject() {
		return impersonatedSubject;
	}


	/**
	 * Returns the encryption preference for self-contained access
	 * tokens.
	 *
	 * @return The preference, empty if not specified.
	 */
	public Optional<Boolean> getEncryptSelfContained() {
		return encryptSelfContained;
	}


	/**
	 * Returns {@code true} if self-contained access tokens are to be
	 * encrypted. An unspecified preference counts as {@code false}.
	 *
	 * @return {@code true} if encrypted.
	 */
	public boolean encrypt() {
		return encryptSelfContained.orElse(false);
	}


	/**
	 * Returns the access token subject type.
	 *
	 * @return The subject type.
	 */
	public SubjectType getSubjectType() {
		return subType;
	}


	/**
	 * Returns a JSON object representation of this specification.
	 *
	 * @return The JSON object.
	 */
	public JSONObject toJSONObject() {
		JSONObject o = new JSONObject();
		o.put("issue", true);
		if (lifetime > 0) {
			o.put("lifetime", lifetime);
		}
		if (audList != null) {
			o.put("audience", Audience.toStringList(audList));
		}
		o.put("encoding", encoding.name().toLowerCase(Locale.ROOT));
		encryptSelfContained.ifPresent(encrypt -> o.put("encrypt", encrypt));
		if (impersonatedSubject != null) {
			o.put("impersonated_sub", impersonatedSubject.getValue());
		}
		o.put("sub_type", subType.toString());
		return o;
	}


	/**
	 * Parses an access token specification from the specified JSON
	 * object. Missing members take their default values.
	 *
	 * @param o The JSON object. Must not be {@code null}.
	 *
	 * @return The access token specification.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static AccessTokenSpec parse(final JSONObject o)
		throws ParseException {

		long lifetime = o.get("lifetime") != null ? JSONObjectUtils.getLong(o, "lifetime") : 0L;
		if (lifetime < 0) {
			throw new ParseException("The access token lifetime must not be negative");
		}

		List<Audience> audList = o.get("audience") != null ? Audience.create(JSONObjectUtils.getStringList(o, "audience")) : null;

		TokenEncoding encoding = TokenEncoding.SELF_CONTAINED;
		if (o.get("encoding") != null) {
			String value = JSONObjectUtils.getString(o, "encoding");
			try {
				encoding = TokenEncoding.valueOf(value.toUpperCase(Locale.ROOT));
			} catch (IllegalArgumentException e) {
				throw new ParseException("Invalid access token encoding: " + value);
			}
		}

		Optional<Boolean> encrypt = o.get("encrypt") != null ? Optional.of(JSONObjectUtils.getBoolean(o, "encrypt")) : Optional.empty();

		Subject impersonated = o.get("impersonated_sub") != null ? new Subject(JSONObjectUtils.getString(o, "impersonated_sub")) : null;

		SubjectType subType = o.get("sub_type") != null ? SubjectType.parse(JSONObjectUtils.getString(o, "sub_type")) : SubjectType.PUBLIC;

		return new AccessTokenSpec(lifetime, audList, encoding, impersonated, encrypt, subType);
	}
}
