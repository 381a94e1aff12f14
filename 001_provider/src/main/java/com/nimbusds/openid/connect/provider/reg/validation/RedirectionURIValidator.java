package com.nimbusds.openid.connect.provider.reg.validation;

import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.client.RegistrationError;
import com.nimbusds.oauth2.sdk.util.CollectionUtils;
import com.nimbusds.openid.connect.provider.authz.RedirectURITemplate;
import com.nimbusds.openid.connect.provider.spi.reg.InvalidRegistrationException;
import com.nimbusds.openid.connect.sdk.rp.ApplicationType;

import java.net.URI;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Redirection URI validator for OpenID Connect clients.
 */
@ThreadSafe
final class RedirectionURIValidator {


	/**
	 * If {@code true} web host redirect URIs must be over TLS.
	 */
	private final boolean requireTLSRedirectionURIs;


	/**
	 * If {@code true} localhost redirect URIs are allowed for web
	 * clients, for testing.
	 */
	private final boolean allowLocalhostRedirectionURIsForTest;


	/**
	 * Creates a new redirection URI validator.
	 *
	 * @param requireTLSRedirectionURIs       If {@code true} web host
	 *                                        redirect URIs must be over
	 *                                        TLS.
	 * @param allowLocalhostRedirectionURIsForTest
	 *                                        If {@code true} localhost
	 *                                        redirect URIs are allowed for
	 *                                        web clients, for testing.
	 */
	public RedirectionURIValidator(final boolean requireTLSRedirectionURIs,
				       final boolean allowLocalhostRedirectionURIsForTest) {
		this.requireTLSRedirectionURIs = requireTLSRedirectionURIs;
		this.allowLocalhostRedirectionURIsForTest = allowLocalhostRedirectionURIsForTest;
	}


	/**
	 * If the specified set of OpenID Connect client grant types does not
	 * require redirection URIs (i.e. includes neither the OAuth 2.0 code
	 * or implicit grant) {@code null} is returned. Else the set is
	 * returned as-is.
	 *
	 * @param grantTypes        The OpenID Connect client's grant types.
	 *                          Must not be {@code null}.
	 * @param redirectionURIs   The OpenID Connect client's redirection
	 *                          URIs. May be {@code null}.
	 *
	 * @return {@code null} if redirection URIs are not required by the
	 *         specified OpenID Connect client grant types, else the input
	 *         redirection URIs as-is.
	 */
	public static @Nullable Set<URI> clearIfNotRequired(final Set<GrantType> grantTypes, @Nullable final Set<URI> redirectionURIs) {

		// A null set stays null whatever the grant types.
		if (redirectionURIs == null) {
			return null;
		}

		// Only the code and implicit grants use redirection, so for any other grant mix the URIs
		// are dropped.
		if (! grantTypes.contains(GrantType.AUTHORIZATION_CODE) &&
			! grantTypes.contains(GrantType.IMPLICIT)) {

			return null;
		}

		return redirectionURIs;
	}


	/**
	 * Validates the registered redirection URIs, if any.
	 *
	 * @param appType           The OpenID Connect application type. May be
	 *                          {@code null}.
	 * @param grantTypes        The OpenID Connect client's grant types.
	 *                          Must not be {@code null}.
	 * @param redirectionURIs   The client's redirection URIs. May be
	 *                          {@code null}.
	 *
	 * @throws InvalidRegistrationException If the client redirection URIs
	 *                                      are invalid.
	 */
	public void validate(final ApplicationType appType,
			     final Set<GrantType> grantTypes,
			     @Nullable final Set<URI> redirectionURIs)
		throws InvalidRegistrationException {

		// Mirrors clearIfNotRequired: without code or implicit grants there is nothing to check.
		if (! grantTypes.contains(GrantType.AUTHORIZATION_CODE) &&
			! grantTypes.contains(GrantType.IMPLICIT)) {
			return;
		}

		// Both null and empty sets are rejected once a redirecting grant is present.
		if (CollectionUtils.isEmpty(redirectionURIs)) {

			ErrorObject error = RegistrationError.INVALID_REDIRECT_URI
				.appendDescription(": Missing redirection URI(s)");

			throw new InvalidRegistrationException(error);
		}

		for (URI uri: redirectionURIs) {
			// Checked for all clients first, because detect treats a schemeless URI as a custom
			// scheme and would let native clients pass.
			if (uri.getScheme() == null) {
				ErrorObject error = RegistrationError.INVALID_REDIRECT_URI
					.appendDescription(": The redirection URIs must have a scheme");

				throw new InvalidRegistrationException(error);
			}
		}

		if (ApplicationType.WEB.equals(appType)) {

			for (URI uri: redirectionURIs) {

				try {
					// Valid templates skip the host checks below; a malformed template fails the
					// whole registration.
					if (RedirectURITemplate.isTemplateWithException(uri)) {
						// Accept redirect URI template
						continue;
					}
					// Else continue
				} catch (ParseException e) {
					ErrorObject error = RegistrationError.INVALID_REDIRECT_URI
						.appendDescription(": Illegal redirection URI template: " + e.getMessage());

					throw new InvalidRegistrationException(error);
				}

				// Web clients must register a web host, localhost only
				// when allowed for testing
				RedirectionURIType uriType = RedirectionURIType.detect(uri);

				if (RedirectionURIType.HTTPS_HOST == uriType) {
					continue;
				} else if (RedirectionURIType.HTTP_HOST == uriType) {

					// Plain http hosts pass only if TLS is not required and the client has no
					// implicit grant.
					if (requireTLSRedirectionURIs) {

						ErrorObject error = RegistrationError.INVALID_REDIRECT_URI
							.appendDescription(": Web clients (application_type=web) must register an https host");

						throw new InvalidRegistrationException(error);

					} else if (grantTypes.contains(GrantType.IMPLICIT)) {

						ErrorObject error = RegistrationError.INVALID_REDIRECT_URI
							.appendDescription(": Web clients (application_type=web) must register an https host for the implicit OAuth grant");

						throw new InvalidRegistrationException(error);
					}

					continue;

				} else if (RedirectionURIType.HTTP_LOCALHOST == uriType
					|| RedirectionURIType.HTTPS_LOCALHOST == uriType) {

					if (allowLocalhostRedirectionURIsForTest) {
						continue;
					}

					ErrorObject error = RegistrationError.INVALID_REDIRECT_URI
						.appendDescription(": Web clients (application_type=web) must register a web host (non-localhost) URI");

					throw new InvalidRegistrationException(error);
				}

				// Reached for custom schemes and hostless http(s) URIs, which web clients may not
				// register.
				ErrorObject error = RegistrationError.INVALID_REDIRECT_URI
					.appendDescription(": Web clients (application_type=web) must register a web host URL");

				throw new InvalidRegistrationException(error);
			}

		} else if (ApplicationType.NATIVE.equals(appType)) {

			for (URI uri: redirectionURIs) {

				RedirectionURIType uriType = RedirectionURIType.detect(uri);

				// https localhost is not in this list and falls through to the final error for
				// native clients.
				if (RedirectionURIType.HTTP_LOCALHOST == uriType ||
				    RedirectionURIType.HTTPS_HOST == uriType ||
				    RedirectionURIType.CUSTOM_SCHEME == uriType) {
					continue;
				}

				String stdErrorMsg = ": Native clients must register http://localhost, http://127.0.0.1, http://[::1], https URL or custom URI";
				// Plain http hosts follow the same TLS and implicit grant rules as for web
				// clients.
				if (RedirectionURIType.HTTP_HOST == uriType) {
					if (requireTLSRedirectionURIs) {

						ErrorObject error = RegistrationError.INVALID_REDIRECT_URI
								.appendDescription(stdErrorMsg);

						throw new InvalidRegistrationException(error);
					}
					if (grantTypes.contains(GrantType.IMPLICIT)) {

						ErrorObject error = RegistrationError.INVALID_REDIRECT_URI
								.appendDescription(": Native clients (application_type=native) must not register an http host for the implicit OAuth grant");

						throw new InvalidRegistrationException(error);
					}
					continue;
				}
				ErrorObject error = RegistrationError.INVALID_REDIRECT_URI
					.appendDescription(stdErrorMsg);

				throw new InvalidRegistrationException(error);
			}

		} else {
			// A null application type also ends up here and is rejected.
			ErrorObject error = RegistrationError.INVALID_CLIENT_METADATA
				.appendDescription(": Unknown application type");

			throw new InvalidRegistrationException(error);
		}
	}

	/**
	 * Validates the registered post-logout redirection URIs, if any.
	 *
	 * @param redirectionURIs   The client's post logout redirection URIs. May be
	 *                          {@code null}.
	 *
	 * @throws InvalidRegistrationException If the client post-logout
	 *                                      redirection URIs are invalid.
	 */
	public void validatePostLogout(@Nullable final Set<URI> redirectionURIs)
		throws InvalidRegistrationException {

		// Post-logout URIs are optional, so null or empty passes; only a scheme is required, with
		// no host or TLS checks.
		if (CollectionUtils.isEmpty(redirectionURIs)) {
			return;
		}

		for (URI uri: redirectionURIs) {
			if (uri.getScheme() == null) {
				throw new InvalidRegistrationException("post_logout_redirect_uris", "Post-logout redirection URIs must have a scheme");
			}
		}
	}
}
