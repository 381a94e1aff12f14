package com.nimbusds.openid.connect.provider.spi.grants;

import com.nimbusds.langtag.LangTag;
import com.nimbusds.langtag.LangTagException;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.sdk.claims.ClaimsTransport;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * OpenID claims specification: the {@link BasicClaimsSpec basic
 * specification} with the preferred claims locales, the claims
 * transport.
 *
 * <p>Example JSON object members, in addition to the basic ones:
 *
 * <pre>
 * {
 *   "claims_locales"   : [ "en", "de" ],
 *   "claims_transport" : "userinfo"
 * }
 * </pre>
 */
@Immutable
public class ClaimsSpec extends BasicClaimsSpec {


	/**
	 * The preferred claims locales, {@code null} if not specified.
	 */
	private final @Nullable List<LangTag> locales;


	/**
	 * The claims transport.
	 */
	private final ClaimsTransport transport;


	/**
	 * Creates a new claims specification with no claims.
	 */
	public ClaimsSpec() {
		this(null);
	}


	/**
	 * Creates a new claims specification with the default UserInfo
	 * transport.
	 *
	 * @param names The names of the authorised claims, {@code null} if
	 *              none.
	 */
	public ClaimsSpec(final @Nullable Set<String> names) {
		this(names, null, null, null, ClaimsTransport.getDefault());
	}


	/**
	 * Creates a new claims specification.
	 *
	 * @param names                The names of the authorised claims,
	 *                             {@code null} if none.
	 * @param locales              The preferred claims locales,
	 *                             {@code null} if not specified.
	 * @param presetIDTokenClaims  The preset ID token claims,
	 *                             {@code null} if none.
	 * @param presetUserInfoClaims The preset UserInfo claims,
	 *                             {@code null} if none.
	 * @param transport            The claims transport. Must not be
	 *                             {@code null}.
	 */
	public ClaimsSpec(final @Nullable Set<String> names,
			  final @Nullable List<LangTag> locales,
			  final @Nullable JSONObject presetIDTokenClaims,
			  final @Nullable JSONObject presetUserInfoClaims,
			  final ClaimsTransport transport) {
		this(names, locales, presetIDTokenClaims, presetUserInfoClaims, transport, null);
	}


	/**
	 * Creates a new claims specification.
	 *
	 * @param names                The names of the authorised claims,
	 *                             {@code null} if none.
	 * @param locales              The preferred claims locales,
	 *                             {@code null} if not specified.
	 * @param presetIDTokenClaims  The preset ID token claims,
	 *                             {@code null} if none.
	 * @param presetUserInfoClaims The preset UserInfo claims,
	 *                             {@code null} if none.
	 * @param transport            The claims transport. Must not be
	 *                             {@code null}.
	 * @param data                 Optional data for the claims sources,
	 *                             {@code null} if none.
	 */
	public ClaimsSpec(final @Nullable Set<String> names,
			  final @Nullable List<LangTag> locales,
			  final @Nullable JSONObject presetIDTokenClaims,
			  final @Nullable JSONObject presetUserInfoClaims,
			  final ClaimsTransport transport,
			  final @Nullable JSONObject data) {
		super(names, presetIDTokenClaims, presetUserInfoClaims, data);
		this.locales = locales;
		if (transport == null) {
			throw new IllegalArgumentException("The claims transport must not be null");
		}
		this.transport = transport;
	}


	/**
	 * Returns the preferred claims locales.
	 *
	 * @return The locales, {@code null} if not specified.
	 */
	public @Nullable List<LangTag> getLocales() {
		return locales;
	}


	/**
	 * Returns the claims transport.
	 *
	 * @return The claims transport.
	 */
	public ClaimsTransport getTransport() {
		return transport;
	}


	@Override
	public JSONObject toJSONObject() {
		JSONObject o = super.toJSONObject();
		if (locales != null) {
			List<String> values = new ArrayList<>();
			locales.forEach(tag -> values.add(tag.toString()));
			o.put("claims_locales", values);
		}
		o.put("claims_transport", transport.toString());
		return o;
	}


	/**
	 * Parses a claims specification from the specified JSON object.
	 *
	 * @param o The JSON object. Must not be {@code null}.
	 *
	 * @return The claims specification.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static ClaimsSpec parse(final JSONObject o)
		throws ParseException {

		List<LangTag> locales = null;
		if (o.get("claims_locales") != null) {
			locales = new ArrayList<>();
			for (String value: JSONObjectUtils.getStringList(o, "claims_locales")) {
				try {
					locales.add(LangTag.parse(value));
				} catch (LangTagException e) {
					throw new ParseException("Invalid claims locale: " + value);
				}
			}
		}

		ClaimsTransport transport = ClaimsTransport.getDefault();
		if (o.get("claims_transport") != null) {
			String value = JSONObjectUtils.getString(o, "claims_transport");
			transport = null;
			for (ClaimsTransport t: ClaimsTransport.values()) {
				if (t.toString().equals(value)) {
					transport = t;
				}
			}
			if (transport == null) {
				throw new ParseException("Invalid claims transport: " + value);
			}
		}

		return new ClaimsSpec(parseNames(o), locales, parsePreset(o, "id_token"), parsePreset(o, "userinfo"), transport, parseData(o));
	}
}
