package com.nimbusds.openid.connect.provider.spi.claims;

import com.nimbusds.langtag.LangTag;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.openid.connect.sdk.claims.UserInfo;

import java.util.List;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Service Provider Interface (SPI) for sourcing OpenID claims about a
 * subject (end-user), with access to the context of the request.
 * Implementations are loaded with {@link java.util.ServiceLoader};
 * several may be present.
 */
public interface AdvancedClaimsSource extends CommonClaimsSource {


	/**
	 * Requests claims for the specified subject.
	 *
	 * @param subject        The subject. Must not be {@code null}.
	 * @param claims         The names of the requested claims, with
	 *                       optional language tag suffixes. Must not be
	 *                       {@code null}.
	 * @param claimsLocales  The preferred claims locales, {@code null}
	 *                       or empty if not specified.
	 * @param requestContext The claims request context. Must not be
	 *                       {@code null}.
	 *
	 * @return The claims, {@code null} if the subject was not found.
	 *
	 * @throws Exception If retrieval of the claims failed.
	 */
	@Nullable UserInfo getClaims(final Subject subject,
				     final Set<String> claims,
				     final @Nullable List<LangTag> claimsLocales,
				     final ClaimsSourceRequestContext requestContext)
		throws Exception;
}
