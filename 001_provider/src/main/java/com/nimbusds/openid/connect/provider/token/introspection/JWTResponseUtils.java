package com.nimbusds.openid.connect.provider.token.introspection;

import com.nimbusds.common.contenttype.ContentType;
import com.nimbusds.common.json.JSON;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.oauth2.sdk.TokenIntrospectionSuccessResponse;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.spi.crypto.JWTSigner;

import java.text.ParseException;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * JWT introspection response utilities.
 */
public class JWTResponseUtils {


	/**
	 * The MIME type of a JWT introspection response.
	 */
	static final ContentType CONTENT_TYPE = new ContentType(
		"application",
		"token-introspection+jwt",
		ContentType.Parameter.CHARSET_UTF_8
	);


	/**
	 * The MIME type of a legacy JWT introspection response.
	 */
	static final ContentType CONTENT_TYPE_LEGACY = new ContentType(
		"application",
		"jwt",
		ContentType.Parameter.CHARSET_UTF_8
	);


	/**
	 * Checks if the Accept header matches the specified JWT MIME type.
	 *
	 * @param contentType The JWT MIME type. Must not be {@code null}.
	 * @param httpRequest The HTTP request. Must not be {@code null}.
	 *
	 * @return {@code true} if the requested JWT is acceptable,
	 *         {@code false} otherwise.
	 */
	static boolean matchesAcceptHeader(final ContentType contentType, final HTTPRequest httpRequest) {

		// A missing or blank Accept header means no JWT was asked for.
		if (StringUtils.isBlank(httpRequest.getAccept())) {
			// No Accept header
			return false;
		}

		ContentType accept;

		try {
			// The whole header is parsed as one media type; a value that fails to parse counts as
			// no match rather than an error.
			accept = ContentType.parse(httpRequest.getAccept().trim());
		} catch (ParseException e) {
			return false;
		}

		return contentType.matches(accept);
	}


	/**
	 * Converts the specified token introspection response to a
	 * compact-serialised signed JWT {@link HTTPResponse}.
	 *
	 * @param issuer   The OpenID provider's issuer. Must not be
	 *                 {@code null}.
	 * @param audience The recipient audience. Must not be {@code null}.
	 * @param response The token introspection response. Must not be
	 *                 {@code null}.
	 * @param jwtType  The JOSE object type.
	 * @param signer   The JWT signer. Must not be {@code null}.
	 *
	 * @return The JWT response HTTP response.
	 */
	static HTTPResponse toHTTPResponseWithJWT(final Issuer issuer,
						  final Audience audience,
						  final TokenIntrospectionSuccessResponse response,
						  final JOSEObjectType jwtType,
						  final JWTSigner signer) {

		// Define JWT claims set
		assert issuer != null;
		assert audience != null;

		// The introspection response is nested under the "token_introspection" claim, so its
		// members can't collide with the top-level iss, aud and iat.
		JWTClaimsSet jwtClaimsSet = new JWTClaimsSet.Builder()
			.issuer(issuer.getValue())
			.audience(audience.getValue())
			.issueTime(new Date())
			.claim("token_introspection", response.toJSONObject())
			.build();

		// Sign the JWT
		SignedJWT jwt = signer.sign(jwtType, jwtClaimsSet);

		// Return JWT as HTTP response
		HTTPResponse httpResponse = new HTTPResponse(200);
		// This format uses the token-introspection+jwt type; the legacy one uses plain jwt.
		httpResponse.setEntityContentType(CONTENT_TYPE);
		// Returned as the compact serialisation of the signed JWT.
		httpResponse.setContent(jwt.serialize());
		return httpResponse;
	}


	/**
	 * Converts the specified token introspection response to a
	 * compact-serialised signed JWT {@link HTTPResponse} (legacy
	 * format).
	 *
	 * @param issuer   The OpenID provider's issuer. Must not be
	 *                 {@code null}.
	 * @param audience The recipient audience. Must not be {@code null}.
	 * @param response The token introspection response. Must not be
	 *                 {@code null}.
	 * @param jwtType  The JOSE object type.
	 * @param signer   The JWT signer. Must not be {@code null}.
	 *
	 * @return The JWT response HTTP response.
	 */
	static HTTPResponse toLegacyHTTPResponseWithJWT(final Issuer issuer,
						  final Audience audience,
						  final TokenIntrospectionSuccessResponse response,
						  final JOSEObjectType jwtType,
						  final JWTSigner signer) {

		assert issuer != null;
		assert audience != null;

		JWTClaimsSet jwtClaimsSet;

		try {
			// In the legacy format the introspection members become top-level claims of the JWT.
			jwtClaimsSet = JWTClaimsSet.parse(JSON.toJSON(response.toJSONObject()));
		} catch (ParseException e) {
			// Should not happen
			throw new ProviderException(e.getMessage(), e);
		}

		// Overwrites any iss, aud or iat taken from the introspection response with the provider's
		// issuer, the recipient and the current time.
		jwtClaimsSet = new JWTClaimsSet.Builder(jwtClaimsSet)
			.issuer(issuer.getValue())
			.audience(audience.getValue())
			.issueTime(new Date())
			.build();

		// Sign the JWT
		SignedJWT jwt = signer.sign(jwtType, jwtClaimsSet);

		// Return JWT as HTTP response
		HTTPResponse httpResponse = new HTTPResponse(200);
		httpResponse.setEntityContentType(CONTENT_TYPE_LEGACY);
		httpResponse.setContent(jwt.serialize());
		return httpResponse;
	}
}
