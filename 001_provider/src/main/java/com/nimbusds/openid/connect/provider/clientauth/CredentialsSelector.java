package com.nimbusds.openid.connect.provider.clientauth;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKMatcher;
import com.nimbusds.jose.jwk.JWKSelector;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyType;
import com.nimbusds.oauth2.sdk.auth.ClientAuthenticationMethod;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.auth.verifier.ClientCredentialsSelector;
import com.nimbusds.oauth2.sdk.auth.verifier.Context;
import com.nimbusds.oauth2.sdk.auth.verifier.InvalidClientException;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.util.CollectionUtils;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.common.JWKUtils;
import com.nimbusds.openid.connect.provider.reg.resources.jwks.RemoteClientJWKSetSource;
import com.nimbusds.openid.connect.provider.spi.clientauth.CertificateLocation;
import com.nimbusds.openid.connect.provider.spi.clientauth.CertificateVerification;
import com.nimbusds.openid.connect.provider.spi.clientauth.ClientAuthenticationID;
import com.nimbusds.openid.connect.provider.spi.clientauth.PrivateKeyJWTCertificateVerifier;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.utils.LogUtils;

import java.io.IOException;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Credentials selector for client authentication.
 */
@ThreadSafe
public class CredentialsSelector implements ClientCredentialsSelector<ClientAuthenticationContext> {
	
	
	/**
	 * JWK matcher for all public keys.
	 */
	private static final JWKMatcher JWK_MATCHER_ALL_PUBLIC_KEYS =
		new JWKMatcher.Builder()
			.keyTypes(KeyType.RSA, KeyType.EC)
			.build();
	
	
	/**
	 * Source for obtaining remote client JWK sets.
	 */
	private final RemoteClientJWKSetSource remoteClientJWKSetSource;
	
	
	/**
	 * Optional verifier for X.509 certificates presented with JWT
	 * (private_key_jwt) client authentication.
	 */
	private final PrivateKeyJWTCertificateVerifier certVerifier;
	
	
	/**
	 * Creates a new credentials selector.
	 *
	 * @param remoteClientJWKSetSource The remote client JWK set source.
	 *                                 Must not be {@code null}.
	 * @param certVerifier             The optional verifier for X.509
	 *                                 certificates presented with JWT
	 *                                 (private_key_jwt) client
	 *                                 authentication.
	 */
	CredentialsSelector(final RemoteClientJWKSetSource remoteClientJWKSetSource,
			    final PrivateKeyJWTCertificateVerifier certVerifier) {
		// Only the JWK set source is required; a null certificate verifier just disables X.509
		// checks for private_key_jwt.
		assert remoteClientJWKSetSource != null;
		this.remoteClientJWKSetSource = remoteClientJWKSetSource;
		this.certVerifier = certVerifier;
	}
	
	
	/**
	 * Returns the active client secret from the specified registered
	 * client information.
	 *
	 * @param clientInfo   The client information. Must not be
	 *                     {@code null}.
	 * @param clientAuthID The client authentication method identifier.
	 *                     Must not be {@code null}.
	 * @param tenantID     The tenant ID, for logging.
	 *
	 * @return The active client secret.
	 *
	 * @throws InvalidClientException If the client secret was missing or
	 *                                expired.
	 */
	static Secret getActiveSecret(final OIDCClientInformation clientInfo,
				      final ClientAuthenticationID clientAuthID,
				      final @Nullable TID tenantID)
		throws InvalidClientException {
		
		// Check for missing or expired secret
		Secret registeredSecret = clientInfo.getSecret();
		
		// A client registered for a secret-based method but holding no secret is a registration
		// inconsistency, so it is logged as an error rather than treated as a bad request.
		if (registeredSecret == null) {
			ProviderLoggers.MAIN.error("[OP6010]{} Inconsistent client registration: No registered secret for client: client_id={} client_auth_id={}", LogUtils.log(tenantID), clientInfo.getID(), clientAuthID);
			throw InvalidClientException.NO_REGISTERED_SECRET;
		}
		
		// An expired secret is refused outright, before any comparison with the presented one.
		if (registeredSecret.expired()) {
			ProviderLoggers.MAIN.info("[OP6011]{} Expired secret: client_id={} client_auth_id={}", LogUtils.log(tenantID), clientInfo.getID(), clientAuthID);
			throw InvalidClientException.EXPIRED_SECRET;
		}
		
		return registeredSecret;
	}


	@Override
	public List<Secret> selectClientSecrets(final ClientID claimedClientID,
						final ClientAuthenticationMethod authMethod,
						final Context<ClientAuthenticationContext> context)
		throws InvalidClientException {

		var clientInfo = context.get().getOIDCClientInformation();
		assert clientInfo != null;
		// Exactly one candidate secret is returned, so only the active registered secret can
		// authenticate.
		Secret secret = getActiveSecret(clientInfo, context.get().getID(), context.get().getTenantContext().getTenantID());
		return Collections.singletonList(secret);
	}


	@Override
	public List<PublicKey> selectPublicKeys(final ClientID claimedClientID,
						final ClientAuthenticationMethod authMethod,
						final @Nullable JWSHeader jwsHeader,
						final boolean forceJWKSetRefresh,
						final Context<ClientAuthenticationContext> context)
		throws InvalidClientException {

		// private_key_jwt always comes with a JWS header; self_signed_tls_client_auth never does.
		assert ClientAuthenticationMethod.PRIVATE_KEY_JWT.equals(authMethod) && jwsHeader != null ||
			ClientAuthenticationMethod.SELF_SIGNED_TLS_CLIENT_AUTH.equals(authMethod) && jwsHeader == null;

		var tenantCtx = context.get().getTenantContext(); assert tenantCtx != null;

		var clientInfo = context.get().getOIDCClientInformation();
		assert clientInfo != null;

		Optional<CertificateVerification> privateKeyJWTCertVerification = Optional.empty();

		// The alg check runs first, so a JWT signed with an unregistered algorithm is refused
		// before any JWK lookup or remote fetch.
		if (ClientAuthenticationMethod.PRIVATE_KEY_JWT.equals(authMethod)) {
			// Before we get into JWK matching make sure that the authentication context we have matches the JWS
			// header, more specifically that the alg parameter is what the client registered
			PrivateKeyJWTUtils.ensureRegisteredJWSAlg(jwsHeader, clientInfo);

			// An empty verification result means no certificate requirement applies to this
			// client, and keys are then selected without any x5c filtering.
			if (certVerifier != null && certVerifier.isEnabled()) {

				// Run X.509 certificate verification
				privateKeyJWTCertVerification = certVerifier.checkCertificateRequirement(
					ClientAuthenticationSPIUtils.createCertificateVerifierContext(
						jwsHeader,
						clientInfo,
						context.get().getID(),
						tenantCtx.getIssuer()
				));
			}
		}

		// If x5c defined in the JWS header we use this piece of evidence in preference over looking up whether it is
		// registered in the client info or remote JWK set
		if (privateKeyJWTCertVerification.isPresent() &&
			CollectionUtils.isNotEmpty(jwsHeader.getX509CertChain())) {


			// Parse the x5c and check its leaf certificate key matches the JWS algorithm
			List<X509Certificate> x5c = PrivateKeyJWTUtils.parseX5C(jwsHeader);

			// When a certificate requirement applies and the header carries x5c, the header chain
			// alone decides the key; the registered or remote JWK set is not consulted.
			privateKeyJWTCertVerification.get().verify(x5c, () -> Collections.singleton(CertificateLocation.JWS_HEADER));

			// The leaf certificate is first in the chain, and parseX5C has already rejected an
			// empty chain, so index 0 exists.
			return Collections.singletonList(x5c.get(0).getPublicKey());
		}
		
		// Get the client JWK set
		final boolean jwkSetIsRemote;
		
		// jwks_uri takes precedence when both jwks_uri and an inline JWK set are registered.
		if (clientInfo.getMetadata().getJWKSetURI() != null) {
			// The request to get the remote JWK set may yield
			// an IOException, which we catch below
			jwkSetIsRemote = true;
		} else if (clientInfo.getMetadata().getJWKSet() != null) {
			jwkSetIsRemote = false;
		} else {
			ProviderLoggers.MAIN.error("[OP6013]{} Inconsistent client registration: No registered JWK set for client: client_id={} client_auth_id={}", LogUtils.log(tenantCtx), clientInfo.getID(), context.get().getID());
			throw InvalidClientException.NO_REGISTERED_JWK_SET;
		}
		
		final JWKSet jwkSet;
		
		if (jwkSetIsRemote) {
			// Get the remote JWK set
			try {
				jwkSet = remoteClientJWKSetSource.getRemoteJWKSet(
					claimedClientID,
					clientInfo.getMetadata().getJWKSetURI(),
					forceJWKSetRefresh,
					tenantCtx);
				
			} catch (IOException e) {
				// A network or parse failure while fetching the remote set becomes an invalid
				// client error instead of propagating as an IOException.
				throw new InvalidClientException("Couldn't get remote client JWK set: client_id=" + claimedClientID + " jwks_uri=" + clientInfo.getMetadata().getJWKSetURI() + " message=" + e.getMessage());
			}
			
		} else {
			// Re-use the registered JWK set
			jwkSet = clientInfo.getMetadata().getJWKSet();
		}
		
		// An empty set is returned as no keys without retrying a remote fetch, unlike the no-match
		// case below.
		if (jwkSet.getKeys().isEmpty()) {
			// No point to continue
			return Collections.emptyList();
		}
		
		// Select public keys matching header params
		JWKMatcher jwkMatcher;

		// self_signed_tls_client_auth has no header to narrow the match, so every RSA and EC key
		// is a candidate.
		if (ClientAuthenticationMethod.PRIVATE_KEY_JWT.equals(authMethod)) {
			jwkMatcher = PrivateKeyJWTUtils.createJWKMatcher(jwsHeader, privateKeyJWTCertVerification.isPresent());
		} else {
			jwkMatcher = JWK_MATCHER_ALL_PUBLIC_KEYS;
		}

		List<JWK> jwkMatches = new JWKSelector(jwkMatcher).select(jwkSet);
		
		// Try to get a fresh remote JWK set, if no matches found and not
		// refreshed, else will return no match
		if (jwkMatches.isEmpty()) {
			
			// An inline JWK set cannot change, so a failed match is final.
			if (! jwkSetIsRemote) {
				// There is no point to continue if the
				// JWK set isn't remote after previous match attempt
				return Collections.emptyList();
			}
			
			// A forced refetch happens at most once per call; if the caller already forced a
			// refresh, the no-match result stands.
			if (! forceJWKSetRefresh) {
				
				// Try to get remote JWK set again
				final JWKSet updatedJWKSet;
				
				try {
					// Passing true bypasses any cached copy, which covers a client that has
					// rotated keys since the last fetch.
					updatedJWKSet = remoteClientJWKSetSource.getRemoteJWKSet(
						claimedClientID,
						clientInfo.getMetadata().getJWKSetURI(),
						true,
						tenantCtx);
					
				} catch (IOException e) {
					throw new InvalidClientException("Couldn't get remote client JWK set: client_id=" + claimedClientID + " jwks_uri=" + clientInfo.getMetadata().getJWKSetURI() + " message=" + e.getMessage());
				}

				jwkMatches = new JWKSelector(jwkMatcher).select(updatedJWKSet);
				
				if (jwkMatches.isEmpty()) {
					return Collections.emptyList();
				}
				// else matches found with fresh JWK set
			}
		}

		if (privateKeyJWTCertVerification.isPresent()) {

			// In this branch we know x5c is not defined in the JWS header, otherwise we would have
			// returned out earlier. Select only the JWK matches with an x5c that passes the
			// X.509 certificate verification.
			assert CollectionUtils.isEmpty(jwsHeader.getX509CertChain());

			// JWKs without an x5c are dropped here, even if they matched the header.
			List<JWK> filteredJWKMatches = new LinkedList<>();
			InvalidClientException lastICE = null;

			for (JWK jwk : jwkMatches) {

				// Check if the JWK has x5c
				if (jwk.getX509CertChain() != null) {

					// The JWK has an x5c, proceed with cert verification
					List<X509Certificate> x5c = PrivateKeyJWTUtils.parseX5C(jwk.getX509CertChain());

					try {
						privateKeyJWTCertVerification
							.get()
							.verify(x5c, () -> Collections.singleton(CertificateLocation.JWK));

						filteredJWKMatches.add(jwk);

					} catch (InvalidClientException e) {

						// Only the last verification failure is kept; earlier ones are discarded.
						lastICE = e;
					}
				}
			}

			// A failure is rethrown only if no JWK passed. When no candidate had an x5c at all,
			// the empty list is returned without an exception.
			if (filteredJWKMatches.isEmpty() && lastICE != null) {
				throw lastICE;
			}
			
			jwkMatches = filteredJWKMatches;
		}

		try {
			return JWKUtils.convertPublicKeys(jwkMatches);
			
		} catch (JOSEException e) {
			// A matched JWK that cannot be turned into a public key points to bad registered data,
			// so it is logged as an error.
			ProviderLoggers.MAIN.error("[OP6014]{} Bad registered public JWK: {}: client_id={} client_auth_id={}", LogUtils.log(tenantCtx), e.getMessage(), clientInfo.getID(), context.get().getID());
			throw new InvalidClientException("Couldn't convert client JWK: " + e.getMessage());
		}
	}
}
