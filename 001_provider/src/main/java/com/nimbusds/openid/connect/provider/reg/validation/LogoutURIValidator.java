package com.nimbusds.openid.connect.provider.reg.validation;

import com.nimbusds.openid.connect.provider.spi.reg.InvalidRegistrationException;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;

import java.net.URI;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Front- and back-channel logout URI validator for client registrations.
 */
public class LogoutURIValidator {
	
	
	/**
	 * Checks if the specified URI has the same scheme, domain and port as
	 * any of the specified URIs.
	 *
	 * @param uri  The URI to check. Must be absolute and not
	 *             {@code null}.
	 * @param pool The pool of URIs to match the one to check
	 *             against. {@code null} elements are skipped. Must
	 *             not be {@code null}.
	 *
	 * @return {@code true} on matching scheme, domain and port, else
	 *         {@code false}.
	 */
	static boolean schemeDomainAndPortMatch(final URI uri, final Set<URI> pool) {
		
		// Only scheme, host and port are compared; path and query may differ. An empty pool yields
		// false.
		for (URI candidate: pool) {
			if (candidate != null) {
				// StringUtils.equals is null-safe and case-sensitive, so "HTTPS" and "https" count
				// as different schemes.
				if (StringUtils.equals(uri.getScheme(), candidate.getScheme())) { // scheme matches
					if (StringUtils.equals(uri.getHost(), candidate.getHost())) { // domain matches
						if (uri.getPort() == candidate.getPort()) { // port matches
							return true;
						}
					}
				}
			}
		}
		
		return false;
	}
	
	
	/**
	 * Validates the front-channel logout URI parameters.
	 *
	 * @param metadata The client metadata to check. Not
	 *                 {@code null}.
	 * @param allowNonTLSForTest If {@code true} http URIs are allowed,
	 *                           for testing only.
	 *
	 * @throws InvalidRegistrationException If the front-channel logout
	 *                                      URI parameters are invalid.
	 */
	public static void validateFrontChannelURI(final OIDCClientMetadata metadata, final boolean allowNonTLSForTest)
		throws InvalidRegistrationException {

		URI uri = metadata.getFrontChannelLogoutURI();

		if (uri == null) {
			return;
		}

		// Any scheme except http passes, including custom schemes for native apps.
		if (! allowNonTLSForTest && "http".equalsIgnoreCase(uri.getScheme())) {
			throw new InvalidRegistrationException("frontchannel_logout_uri", "The front-channel logout URI scheme must be https or custom");
		}

		if (uri.getFragment() != null) {
			throw new InvalidRegistrationException("frontchannel_logout_uri", "The front-channel logout URI must not contain a fragment");
		}

		// Checked before the match so an absent redirect set gets its own clearer error instead of
		// a failed match.
		if (CollectionUtils.isEmpty(metadata.getRedirectionURIs())) {

			throw new InvalidRegistrationException("frontchannel_logout_uri", "Front-channel logout requires one or more redirect_uris to be registered");
		}

		if (! schemeDomainAndPortMatch(uri, metadata.getRedirectionURIs())) {

			throw new InvalidRegistrationException("frontchannel_logout_uri", "The front-channel logout URI must match the scheme, host and port of a registered redirect_uri");
		}
	}


	/**
	 * Validates the back-channel logout URI parameters.
	 *
	 * @param metadata The client metadata to check. Not
	 *                 {@code null}.
	 * @param allowNonTLSForTest If {@code true} http URIs are allowed,
	 *                           for testing only.
	 *
	 * @throws InvalidRegistrationException If the back-channel logout
	 *                                      URI parameters are invalid.
	 */
	public static void validateBackChannelURI(final OIDCClientMetadata metadata, final boolean allowNonTLSForTest)
		throws InvalidRegistrationException {

		URI uri = metadata.getBackChannelLogoutURI();

		if (uri == null) {
			return;
		}

		if (uri.getFragment() != null) {
			throw new InvalidRegistrationException("backchannel_logout_uri", "The back-channel logout URI must not contain a fragment");
		}

		// Unlike the front-channel rule, custom schemes are rejected here; only https passes.
		if (! "https".equalsIgnoreCase(uri.getScheme()) && ! (allowNonTLSForTest && "http".equalsIgnoreCase(uri.getScheme()))) {
			throw new InvalidRegistrationException("backchannel_logout_uri", "The back-channel logout URI scheme must be https");
		}
	}


	/**
	 * Clears the client session requirement flags if there are no
	 * logout URIs registered.
	 *
	 * @param metadata The client metadata. Not {@code null}.
	 */
	public static void clearSessionFlagsIfNoLogoutURIsRegistered(final OIDCClientMetadata metadata) {

		// Session flags have no use without the matching logout URI, so they are forced off to
		// keep stored metadata consistent.
		if (metadata.getFrontChannelLogoutURI() == null) {
			metadata.requiresFrontChannelLogoutSession(false);
		}

		if (metadata.getBackChannelLogoutURI() == null) {
			metadata.requiresBackChannelLogoutSession(false);
		}
	}
}
