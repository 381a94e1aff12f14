package com.nimbusds.openid.connect.provider.authz.resolvers;

import com.nimbusds.oauth2.sdk.token.TokenEncoding;
import com.nimbusds.openid.connect.provider.authz.messages.in.Consent;
import com.nimbusds.openid.connect.provider.spi.grants.AccessTokenSpec;
import com.nimbusds.openid.connect.sdk.SubjectType;

import java.util.Optional;

/**
 * Pairwise subject policy.
 */
public final class PairwiseSubjectPolicy {


	/**
	 * Protects a self-contained access token consent spec when the ID
	 * token subject type is pairwise, by enforcing encryption of the
	 * access token.
	 *
	 * <p>This pairwise subject security measure is applied to
	 * self-contained, non-encrypted access tokens.
	 *
	 * @param consent           The consent.
	 * @param idTokenSubjectType The ID token subject type.
	 * @param disableSecurity   If {@code true} this security measure
	 *                          will not be applied.
	 *
	 * @return The original consent or a replacement with encryption
	 *         enforced on the access token.
	 */
	public static Consent secureAccessTokenSubject(final Consent consent,
						       final SubjectType idTokenSubjectType,
						       final boolean disableSecurity) {

		// With the measure disabled, the input consent is returned unchanged in every case.
		if (disableSecurity) {
			return consent;
		}

		// Access token subject + encryption preference
		SubjectType accessTokenSubjectType = consent.getAccessTokenSpec().getSubjectType();
		// An empty Optional means no encryption preference was stated. It is not the same as an
		// explicit false.
		Optional<Boolean> optionalEncryptPref = consent.getAccessTokenSpec().getEncryptSelfContained();

		// Encryption is forced only for self-contained tokens when the ID token subject is
		// pairwise. That covers a public token subject unless encryption is explicitly true, and a
		// pairwise token subject with no stated preference. An explicit false on a pairwise token
		// subject is kept.
		if (TokenEncoding.SELF_CONTAINED.equals(consent.getAccessTokenSpec().getEncoding()) &&

			SubjectType.PAIRWISE.equals(idTokenSubjectType) &&
			(
				(SubjectType.PUBLIC.equals(accessTokenSubjectType) &&
				(optionalEncryptPref.isEmpty() || ! optionalEncryptPref.get())) ||

				(SubjectType.PAIRWISE.equals(accessTokenSubjectType) && optionalEncryptPref.isEmpty())
			)) {

			// Rebuild access token spec with encryption enabled
			AccessTokenSpec accessTokenSpec = new AccessTokenSpec(
				consent.getAccessTokenSpec().getLifetime(),
				consent.getAccessTokenSpec().getAudience(),
				consent.getAccessTokenSpec().getEncoding(),
				consent.getAccessTokenSpec().getImpersonatedSubject(),
				Optional.of(true),
				consent.getAccessTokenSpec().getSubjectType()
			);

			// Rebuild consent with adjusted access token spec
			return new Consent(
				consent.getScope(),
				consent.getAudienceList(),
				consent.getClaimsSpec(),
				consent.isLongLived(),
				consent.getImpersonatedSubject(),
				consent.getIDTokenSpec(),
				consent.getRefreshTokenSpec(),
				accessTokenSpec,
				consent.getData()
			);

		} else {
			// No changes
			return consent;
		}
	}


	/**
	 * Private constructor
	 */
	private PairwiseSubjectPolicy() {}
}
