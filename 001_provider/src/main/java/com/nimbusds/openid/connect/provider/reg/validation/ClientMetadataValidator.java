package com.nimbusds.openid.connect.provider.reg.validation;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.util.ResourceRetriever;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.oauth2.sdk.auth.ClientAuthenticationMethod;
import com.nimbusds.oauth2.sdk.client.RegistrationError;
import com.nimbusds.oauth2.sdk.pkce.CodeChallengeMethod;
import com.nimbusds.openid.connect.provider.ProviderSpec;
import com.nimbusds.openid.connect.provider.common.PKCEUtils;
import com.nimbusds.openid.connect.provider.reg.ClientRegistryConfiguration;
import com.nimbusds.openid.connect.provider.reg.resources.retrieval.RemoteClientResourceRetriever;
import com.nimbusds.openid.connect.provider.reg.sectorid.CustomSectorIDURLValidator;
import com.nimbusds.openid.connect.provider.reg.sectorid.SectorIDResolver;
import com.nimbusds.openid.connect.provider.spi.reg.InvalidRegistrationException;
import com.nimbusds.openid.connect.sdk.SubjectType;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;
import net.minidev.json.JSONObject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * OpenID Connect dynamic client metadata validator.
 */
@ThreadSafe
public class ClientMetadataValidator {


	/**
	 * Validates the specified OpenID Connect provider metadata prior to
	 * calling {@link #validateAndConform}. Throws an exception if the
	 * metadata lacks response types, token endpoint authentication
	 * methods or ID token JWS algorithms.
	 *
	 * @param opMetadata The OpenID Connect provider metadata. Must not be
	 *                   {@code null}.
	 */
	public static void validate(final OIDCProviderMetadata opMetadata) {

		if (CollectionUtils.isEmpty(opMetadata.getResponseTypes())) {
			throw new IllegalArgumentException("The provider metadata must specify at least one response type");
		}

		if (CollectionUtils.isEmpty(opMetadata.getTokenEndpointAuthMethods())) {
			throw new IllegalArgumentException("The provider metadata must specify at least one token endpoint authentication method");
		}

		if (CollectionUtils.isEmpty(opMetadata.getIDTokenJWSAlgs())) {
			throw new IllegalArgumentException("The provider metadata must specify at least one ID token JWS algorithm");
		}
	}


	/**
	 * Validates and auto-corrects the specified OpenID Connect dynamic
	 * client registration metadata. Throws an exception if the re-written
	 * metadata is invalid.
	 *
	 * <p>Use the {@link #validate} method to verify that the metadata
	 * for an OpenID Connect provider is valid.
	 *
	 * @param opMetadata             The OpenID Connect provider metadata.
	 *                               Must not be {@code null}.
	 * @param regConfig              The OpenID Connect provider client
	 *                               registration configuration. Must not be
	 *                               {@code null}.
	 * @param clientMetadata         The OpenID Connect client metadata to
	 *                               validate. Must not be {@code null}.
	 * @param privateKeyJWTWithX5C   Passed on to the JWK set compliance
	 *                               check for the token endpoint
	 *                               authentication.
	 *
	 * @return The validated / adjusted OpenID Connect client registration
	 *         metadata.
	 *
	 * @throws InvalidRegistrationException If the client metadata is invalid.
	 */
	public static ValidatedClientMetadata validateAndConform(final OIDCProviderMetadata opMetadata,
								 final ClientRegistryConfiguration regConfig,
								 final OIDCClientMetadata clientMetadata,
								 boolean privateKeyJWTWithX5C)
		throws InvalidRegistrationException {

		// Ensure op metadata contains respective parameters
		validate(opMetadata);

		// Adjust the client response types
		clientMetadata.setResponseTypes(new HashSet<>(clientMetadata.getResponseTypes()));
		// The set was copied on the line above, so this only trims the client's own copy, not a
		// set shared with the caller or the provider metadata.
		clientMetadata.getResponseTypes().retainAll(opMetadata.getResponseTypes());

		// Adjust the client grant types
		clientMetadata.setGrantTypes(new HashSet<>(clientMetadata.getGrantTypes()));
		clientMetadata.getGrantTypes().retainAll(opMetadata.getGrantTypes());
		// Grant types are trimmed to the provider's set before adjusting, so the adjustment works
		// only with grants the provider supports.
		clientMetadata.setGrantTypes(GrantTypeValidator.adjust(clientMetadata.getGrantTypes(), clientMetadata.getResponseTypes()));

		// Adjust response types
		clientMetadata.setResponseTypes(ResponseTypeValidator.adjust(clientMetadata.getGrantTypes(), clientMetadata.getResponseTypes()));
		// The response type adjustment may add types derived from the grant types, so the result
		// is checked against the provider metadata a second time.
		clientMetadata.getResponseTypes().retainAll(opMetadata.getResponseTypes()); // check against op metadata

		// Check against op metadata
		clientMetadata.getGrantTypes().retainAll(opMetadata.getGrantTypes());

		// Must run after the grant types are final, since dropping the code and implicit grants
		// also drops the redirection URIs.
		clientMetadata.setRedirectionURIs(RedirectionURIValidator.clearIfNotRequired(clientMetadata.getGrantTypes(), clientMetadata.getRedirectionURIs()));

		// Validate redirect URIs
		RedirectionURIValidator redirectionURIValidator = new RedirectionURIValidator(regConfig.rejectNonTLSRedirectionURIs, regConfig.allowLocalhostRedirectionURIsForTest);
		// The URIs checked here are the ones left after the clearing step above, so clients
		// without code or implicit grants skip all checks.
		redirectionURIValidator.validate(clientMetadata.getApplicationType(), clientMetadata.getGrantTypes(), clientMetadata.getRedirectionURIs());
		redirectionURIValidator.validatePostLogout(clientMetadata.getPostLogoutRedirectionURIs());

		// Adjust token endpoint auth
		Pair<ClientAuthenticationMethod,JWSAlgorithm> tokenAuth =
			new TokenEndpointAuthValidator(opMetadata.getTokenEndpointAuthMethods(), opMetadata.getTokenEndpointJWSAlgs())
				.adjust(clientMetadata.getTokenEndpointAuthMethod(), clientMetadata.getTokenEndpointAuthJWSAlg(), clientMetadata.getGrantTypes());
		// The method and JWS algorithm are both taken from the adjusted pair, so they replace
		// whatever the client asked for.
		clientMetadata.setTokenEndpointAuthMethod(tokenAuth.getLeft());
		clientMetadata.setTokenEndpointAuthJWSAlg(tokenAuth.getRight());

		// For tls_client_auth a subject DN is mandatory; without it the registration fails before
		// any JWK set is fetched.
		if (ClientAuthenticationMethod.TLS_CLIENT_AUTH.equals(clientMetadata.getTokenEndpointAuthMethod())) {
			if (clientMetadata.getTLSClientAuthSubjectDN() == null) {
				throw new InvalidRegistrationException(RegistrationError.INVALID_CLIENT_METADATA
					.setDescription("PKI mutual-TLS client authentication (tls_client_auth) requires the tls_client_auth_subject_dn metadata field"));
			}

			// Enable support for TLS-bound access tokens
			clientMetadata.setTLSClientCertificateBoundAccessTokens(true);
		}

		// Self-signed mutual TLS also binds access tokens to the client certificate, but needs no
		// subject DN.
		if (ClientAuthenticationMethod.SELF_SIGNED_TLS_CLIENT_AUTH.equals(clientMetadata.getTokenEndpointAuthMethod())) {
			// Enable support for TLS-bound access tokens
			clientMetadata.setTLSClientCertificateBoundAccessTokens(true);
		}

		// The SAN fields are cleared along with the subject DN, so only tls_client_auth keeps any
		// tls_client_auth_* value.
		if (!ClientAuthenticationMethod.TLS_CLIENT_AUTH.equals(clientMetadata.getTokenEndpointAuthMethod())) {
			// The tls_client_auth_* fields are only needed for tls_client_auth
			clientMetadata.setTLSClientAuthSubjectDN(null);
			clientMetadata.setTLSClientAuthSanDNS(null);
			clientMetadata.setTLSClientAuthSanURI(null);
			clientMetadata.setTLSClientAuthSanIP(null);
			clientMetadata.setTLSClientAuthSanEmail(null);
		}

		JWKSet clientJWKSet;

		// When jwks_uri is set it takes precedence over an inline jwks value, which is then
		// ignored for validation.
		if (clientMetadata.getJWKSetURI() != null) {
			try {
				clientJWKSet = new RemoteClientResourceRetriever(regConfig.resourceRetriever).retrieveJWKSet(clientMetadata.getJWKSetURI());
			} catch (IOException e) {
				// Retrieval failures are reported against the jwks_uri field, using the I/O error
				// message as the description.
				throw new InvalidRegistrationException("jwks_uri", e.getMessage());
			}
		} else if (clientMetadata.getJWKSet() != null) {
			clientJWKSet = clientMetadata.getJWKSet();
		} else {
			// A null set is passed on to every compliance check below, so each one must accept a
			// client without keys.
			clientJWKSet = null;
		}

		PublicJWKSetValidator.validate(clientJWKSet);

		// Uses the adjusted method and algorithm from the pair, not the client's original request.
		TokenEndpointAuthValidator.ensureJWKSetCompliance(
			clientJWKSet, tokenAuth.getLeft(), tokenAuth.getRight(), privateKeyJWTWithX5C);

		// Validate and adjust request JWS settings
		RequestJWTValidator requestJWTValidator = new RequestJWTValidator(opMetadata);
		// Adjusting must come before the compliance check, because the check reads the adjusted
		// request object algorithm.
		requestJWTValidator.validateAndAdjust(clientMetadata);
		RequestJWTValidator.ensureJWKSetCompliance(clientJWKSet, clientMetadata.getRequestObjectJWSAlg());

		// Validate and adjust JARM settings
		JARMValidator jarmValidator = new JARMValidator(opMetadata);
		// Same order as for request objects: adjust first, then check the keys against the
		// adjusted JWE algorithm.
		jarmValidator.validateAndAdjust(clientMetadata);
		JARMValidator.ensureJWKSetCompliance(clientJWKSet, clientMetadata.getAuthorizationJWEAlg());

		// Validate and adjust OpenID Connect metadata
		// Only needed for client registered to get ID tokens
		if (clientMetadata.getGrantTypes().contains(GrantType.AUTHORIZATION_CODE) ||
		    clientMetadata.getGrantTypes().contains(GrantType.IMPLICIT) ||
		    clientMetadata.getGrantTypes().contains(GrantType.PASSWORD) ||
		    clientMetadata.getGrantTypes().contains(GrantType.JWT_BEARER) ||
			clientMetadata.getGrantTypes().contains(GrantType.SAML2_BEARER) ||
			clientMetadata.getGrantTypes().contains(GrantType.CIBA)) {

			// Only grants that can yield ID tokens keep OpenID Connect fields; all other clients
			// have them cleared instead.
			conformOIDCMetadataParameters(
					opMetadata,
					regConfig.enableProviderManagedSectorIDs,
					clientMetadata,
					clientJWKSet,
					new RemoteClientResourceRetriever(regConfig.resourceRetriever),
					regConfig.allowNonTLSLogoutURIsForTest);
		} else {
			clearOIDCMetadataParameters(clientMetadata);
		}

		// Scrub the custom fields, keeping only the ones we need

		List<String> customFieldsToScrub = new ArrayList<>();

		// Keys are collected first and removed after the loop, since removing inside the loop
		// would break the iteration over the map.
		for (Map.Entry<String,Object> entry: clientMetadata.getCustomFields().entrySet()) {

			// Only allow a JSON object for "data" field
			if (entry.getKey().equals("data") && entry.getValue() instanceof JSONObject) {
				// A "data" field survives only as a JSON object; any other value type is removed.
				continue;
			}

			// Only allow valid PKCE code_challenge_method values
			if (entry.getKey().equals("code_challenge_method") && entry.getValue() instanceof String) {
				// A value that is a string but not a supported method falls through and is removed
				// like any other field.
				CodeChallengeMethod ccm = PKCEUtils.parseCodeChallengeMethod(entry.getValue().toString());

				if (ProviderSpec.CODE_CHALLENGE_METHODS.contains(ccm)) {
					continue;
				}
			}

			// The CIBA fields, kept as custom fields, were validated or cleared by the CIBA
			// validator above
			if (entry.getKey().equals(CIBAValidator.DELIVERY_MODE) || entry.getKey().equals(CIBAValidator.NOTIFICATION_ENDPOINT) || entry.getKey().equals(CIBAValidator.USER_CODE_PARAM)) {
				continue;
			}

			// Every field not matched above is removed, including unknown names.
			customFieldsToScrub.add(entry.getKey());
		}

		for (String key: customFieldsToScrub) {
			clientMetadata.getCustomFields().remove(key);
		}

		return new ValidatedClientMetadata(clientMetadata, clientJWKSet);
	}


	/**
	 * Conforms the OpenID Connect specific fields: subject type, sector ID, ACRs, JOSE algorithms,
	 * logout URIs and CIBA settings.
	 */
	private static void conformOIDCMetadataParameters(final OIDCProviderMetadata opMetadata,
													  final boolean enableProviderManagedSectorIDs,
													  final OIDCClientMetadata clientMetadata,
													  @Nullable final JWKSet clientJWKSet,
													  final ResourceRetriever clientResourceRetriever,
													  final boolean allowNonTLSLogoutURIsForTest)
		throws InvalidRegistrationException {

		if (clientMetadata.getSubjectType() == null ||
			! opMetadata.getSubjectTypes().contains(clientMetadata.getSubjectType())) {
			// Both a missing and an unsupported subject type fall back to the provider's first
			// listed one; validate does not check that this list is non-empty.
			clientMetadata.setSubjectType(opMetadata.getSubjectTypes().get(0)); // first goes
		}

		if (SubjectType.PAIRWISE.equals(clientMetadata.getSubjectType())) {
			// Will throw exception if not conforming
			SectorIDResolver.validateSectorIDURI(clientMetadata, enableProviderManagedSectorIDs);
		}

		// Runs for any subject type, so a sector ID URI is validated before it is cleared for
		// public clients below.
		if (clientMetadata.getSectorIDURI() != null) {

			// Validate the sector identifier URI against the redirection URIs
			try {
				new CustomSectorIDURLValidator(clientResourceRetriever, enableProviderManagedSectorIDs)
					.validate(clientMetadata.getSectorIDURI(), clientMetadata.getRedirectionURIs());
			} catch (GeneralException e) {
				// Keeps the exception's own error code when it has one, else reports invalid
				// client metadata; the message becomes the description either way.
				if (e.getErrorObject() != null) {
					throw new InvalidRegistrationException(
						e.getErrorObject().setDescription(e.getMessage()));
				} else {
					throw new InvalidRegistrationException(
						RegistrationError.INVALID_CLIENT_METADATA
							.setDescription(e.getMessage()));
				}
			}
		}

		// Clearing happens after validation, so an invalid sector ID URI still fails the
		// registration of a public client.
		if (SubjectType.PUBLIC.equals(clientMetadata.getSubjectType())) {
			// Ignore sector_identifier_uri, not required for public
			clientMetadata.setSectorIDURI(null);
		}

		clientMetadata.setDefaultACRs(new ACRValidator(opMetadata.getACRs()).adjust(clientMetadata.getDefaultACRs()));

		new JOSEAlgorithmValidator(opMetadata).conformOIDCMetadataParameters(clientMetadata);
		JOSEAlgorithmValidator.ensureClientJWKSetCompliance(clientMetadata, clientJWKSet);

		// Post-logout redirection URIs are kept only when the provider has an end-session
		// endpoint.
		if (opMetadata.getEndSessionEndpointURI() == null) {
			// Suppress post logout URIs
			clientMetadata.setPostLogoutRedirectionURIs(null);
		}

		// OIDC Front-Channel logout
		LogoutURIValidator.validateFrontChannelURI(clientMetadata, allowNonTLSLogoutURIsForTest);

		// OIDC Back-Channel logout
		LogoutURIValidator.validateBackChannelURI(clientMetadata, allowNonTLSLogoutURIsForTest);
		// Must come after both logout URI checks, so session flags are cleared only once the URIs
		// are final.
		LogoutURIValidator.clearSessionFlagsIfNoLogoutURIsRegistered(clientMetadata);
		new CIBAValidator(opMetadata).validateAndAdjust(clientMetadata);
		CIBAValidator.ensureJWKSetCompliance(clientJWKSet, clientMetadata.getBackChannelAuthRequestJWSAlg());
	}


	/**
	 * Resets every OpenID Connect field for clients whose grants cannot yield ID tokens; the
	 * session flags are set to false, not null.
	 */
	private static void clearOIDCMetadataParameters(final OIDCClientMetadata clientMetadata) {
		clientMetadata.setApplicationType(null);
		clientMetadata.setSubjectType(null);
		clientMetadata.setSectorIDURI(null);
		clientMetadata.setDefaultACRs(null);
		clientMetadata.setIDTokenJWSAlg(null);
		clientMetadata.setIDTokenJWEAlg(null);
		clientMetadata.setIDTokenJWEEnc(null);
		clientMetadata.setUserInfoJWSAlg(null);
		clientMetadata.setUserInfoJWEAlg(null);
		clientMetadata.setUserInfoJWEEnc(null);
		clientMetadata.setRequestObjectJWSAlg(null);
		clientMetadata.setRequestObjectJWEAlg(null);
		clientMetadata.setRequestObjectJWEEnc(null);
		clientMetadata.setRequestObjectURIs(null);
		clientMetadata.setPostLogoutRedirectionURIs(null);
		clientMetadata.setFrontChannelLogoutURI(null);
		clientMetadata.requiresFrontChannelLogoutSession(false);
		clientMetadata.setBackChannelLogoutURI(null);
		clientMetadata.requiresBackChannelLogoutSession(false);
		CIBAValidator.clearAllCIBAParameters(clientMetadata);
	}
}
