package com.nimbusds.openid.connect.provider.spi.websso;

import com.nimbusds.oauth2.sdk.AuthorizationRequest;
import com.nimbusds.openid.connect.provider.spi.internal.sessionstore.SubjectSession;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Service Provider Interface (SPI) for checking if an authorisation
 * request may be served by single sign-on (SSO) from an existing subject
 * session in the browser. At most one implementation may be present.
 */
public interface WebSSOEligibilityChecker {


	/**
	 * Checks if the specified authorisation request is eligible for
	 * web SSO.
	 *
	 * @param authzRequest   The authorisation request. Must not be
	 *                       {@code null}.
	 * @param clientInfo     The registered information of the client.
	 *                       Must not be {@code null}.
	 * @param subjectSession The subject session, {@code null} if none.
	 * @param ctx            The checker context. Must not be
	 *                       {@code null}.
	 *
	 * @return {@code true} if eligible, {@code false} to require the
	 *         subject to authenticate.
	 */
	boolean isEligible(final AuthorizationRequest authzRequest,
			   final OIDCClientInformation clientInfo,
			   final @Nullable SubjectSession subjectSession,
			   final CheckerContext ctx);
}
