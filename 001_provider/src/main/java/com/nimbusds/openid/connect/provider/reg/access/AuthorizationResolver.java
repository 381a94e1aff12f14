package com.nimbusds.openid.connect.provider.reg.access;

import com.codahale.metrics.Gauge;
import com.nimbusds.authzstore.AuthorizationStore;
import com.nimbusds.common.monitor.MonitorRegistries;
import com.nimbusds.common.oauth2.SHA256BasedAccessTokenValidator;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.oauth2.sdk.ProtectedResourceRequest;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.auth.X509CertificateConfirmation;
import com.nimbusds.oauth2.sdk.client.ClientInformation;
import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;
import com.nimbusds.oauth2.sdk.token.BearerTokenError;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.spi.reg.AuthorizationCredentialType;
import com.nimbusds.openid.connect.provider.spi.tokens.AccessTokenAuthorization;
import com.nimbusds.openid.connect.provider.tls.ClientX509CertificateBindingValidator;
import com.nimbusds.openid.connect.sdk.claims.AccessTokenHash;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.utils.LogUtils;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.ThreadSafe;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.util.Supplier;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.infinispan.Cache;
import org.infinispan.manager.EmbeddedCacheManager;

/**
 * Registration endpoint authorisation resolver.
 */
@ThreadSafe
public class AuthorizationResolver {

	
	/**
	 * Assign all client registration and management privileges.
	 */
	public static final Scope.Value FULL_SCOPE = new Scope.Value("client-reg");

	
	/**
	 * Authorisation Code grant type scope.
	 */
	public static final Scope.Value CODE_GRANT_SCOPE =  new Scope.Value("client-reg:grant:code");
	
	
	/**
	 * Implicit / Native grant type scope.
	 */
	public static final Scope.Value IMPLICIT_GRANT_SCOPE = new Scope.Value("client-reg:grant:implicit");
	
	
	/**
	 * Refresh token grant type scope.
	 */
	public static final Scope.Value REFRESH_GRANT_SCOPE = new Scope.Value("client-reg:grant:refresh");
	
	
	/**
	 * Resource Owner Password Credentials grant type scope.
	 */
	public static final Scope.Value PASSWORD_GRANT_SCOPE = new Scope.Value("client-reg:grant:password");
	
	
	/**
	 * Client Credentials Grant type scope.
	 */
	public static final Scope.Value CLIENT_GRANT_SCOPE = new Scope.Value("client-reg:grant:client");
	
	
	/**
	 * JWT Bearer grant type scope.
	 */
	public static final Scope.Value JWT_GRANT_SCOPE = new Scope.Value("client-reg:grant:jwt");


	/**
	 * SAML 2 Bearer grant type scope.
	 */
	public static final Scope.Value SAML2_GRANT_SCOPE = new Scope.Value("client-reg:grant:saml2");


	/**
	 * Token Exchange grant type scope.
	 */
	public static final Scope.Value TOKEN_EXCHANGE_GRANT_SCOPE = new Scope.Value("client-reg:grant:token_exchange");
	
	
	/**
	 * Allow for any scope to be set as client metadata.
	 */
	public static final Scope.Value ANY_SCOPE_PARAM_SCOPE = new Scope.Value("client-reg:scope");
	
	
	/**
	 * Allow for specific scopes to be set as client metadata. The scopes
	 * need to be prefixed with '{@code client-reg:scope:}': 
	 *
	 * <ul>
	 *     <li>{@code client-reg:scope:email client-reg:scope:profile} allows
	 *         the scopes email and profile to be registered by clients
	 *         with the access token.
	 *     </li>
	 * </ul>
	 */
	public static final Scope.Value SCOPE_PARAM_PREFIX_SCOPE = new Scope.Value("client-reg:scope:");
	
	
	/**
	 * Set sector identifier URI scope.
	 */
	public static final Scope.Value SET_SECTOR_ID_URN_SCOPE = new Scope.Value("client-reg:set-sector-id-urn");


	/**
	 * Set client ID scope.
	 */
	public static final Scope.Value SET_ID_SCOPE = new Scope.Value("client-reg:set-id");


	/**
	 * Set client secret scope.
	 */
	public static final Scope.Value SET_SECRET_SCOPE = new Scope.Value("client-reg:set-secret");


	/**
	 * Set client data scope.
	 */
	public static final Scope.Value SET_DATA_SCOPE = new Scope.Value("client-reg:data");


	/**
	 * The grant type mapping.
	 */
	public static final Map<Scope.Value, GrantType> GRANT_TYPE_MAP = new HashMap<>();


	static {

		// Keys are the scope values a registration token may carry. Each grants the right to
		// register a client with the mapped grant type. The map is public and mutable, so later
		// puts change what every resolver permits.
		GRANT_TYPE_MAP.put(CODE_GRANT_SCOPE,     GrantType.AUTHORIZATION_CODE);
		GRANT_TYPE_MAP.put(IMPLICIT_GRANT_SCOPE, GrantType.IMPLICIT);
		GRANT_TYPE_MAP.put(REFRESH_GRANT_SCOPE,  GrantType.REFRESH_TOKEN);
		GRANT_TYPE_MAP.put(PASSWORD_GRANT_SCOPE, GrantType.PASSWORD);
		GRANT_TYPE_MAP.put(CLIENT_GRANT_SCOPE,   GrantType.CLIENT_CREDENTIALS);
		GRANT_TYPE_MAP.put(JWT_GRANT_SCOPE,      GrantType.JWT_BEARER);
		GRANT_TYPE_MAP.put(SAML2_GRANT_SCOPE,    GrantType.SAML2_BEARER);
		GRANT_TYPE_MAP.put(TOKEN_EXCHANGE_GRANT_SCOPE,    GrantType.TOKEN_EXCHANGE);
	}


	/**
	 * The configured authorisation store.
	 */
	private final AuthorizationStore authzStore;


	/**
	 * The name of the expended registration tokens cache.
	 */
	public static final String REGISTRATION_TOKEN_CACHE = "op.clientRegTokenMap";
	
	
	/**
	 * The known expended registration access tokens.
	 */
	private final Cache<AccessTokenHash,Boolean> expendedTokens;


	/**
	 * Creates a new authorisation resolver.
	 *
	 * @param authzStore   The configured authorisation store. Must not be 
	 *                     {@code null}.
	 * @param cacheManager The embedded cache manager. Must not be
	 *                     {@code null}.
	 */
	public AuthorizationResolver(final AuthorizationStore authzStore,
				     final EmbeddedCacheManager cacheManager) {

		assert authzStore != null;
		this.authzStore = authzStore;
		
		// The cache holds hashes of spent initial registration tokens, keyed by an RS512-based
		// hash rather than the raw token value.
		expendedTokens = cacheManager.getCache(REGISTRATION_TOKEN_CACHE);

		// Exposes the current number of expended token entries as a monitoring gauge.
		MonitorRegistries.register(
				"clientStore.numCachedExpendedTokens",
				(Gauge<Integer>)expendedTokens::size);
	}
	
	
	/**
	 * Checks if the specified registration access token is marked as 
	 * expended.
	 *
	 * @param tokenHash The registration access token hash. Must not be 
	 *                  {@code null}.
	 *
	 * @return {@code true} if the token is expended, else {@code false}.
	 */
	private boolean isExpended(final AccessTokenHash tokenHash) {

		return expendedTokens.containsKey(tokenHash);
	}
	
	
	/**
	 * Marks a registration access token as expended, unless it is
	 * already marked.
	 *
	 * @param tokenAuthz The associated token authorisation. Must not be
	 *                   {@code null}.
	 * @param tokenHash  The registration access token hash. Must not be 
	 *                   {@code null}.
	 *
	 * @return {@code false} if the token was already marked as
	 *         expended, else {@code true}.
	 */
	private boolean markAsExpended(final AccessTokenAuthorization tokenAuthz, final AccessTokenHash tokenHash) {
		
		Instant now = Instant.now();
		
		Instant exp = tokenAuthz.getExpirationTime();
		
		// Tokens without an expiry are remembered for one hour only, so the same token is accepted
		// again once the cache entry lapses.
		if (exp == null) {
			// Keep for 1 hour if no expiration time is specified
			exp = now.plus(1, ChronoUnit.HOURS);
		}
		
		// Cache entries live only as long as the token could still pass inspection, e.g. 30
		// minutes left gives a 1 800 000 ms entry, so the cache does not grow with long-dead
		// tokens.
		final long remainingLifetime = exp.toEpochMilli() - now.toEpochMilli();
		
		// A negative remainder means the token is already past its expiry, and the store would
		// reject it anyway, so no entry is written. A remainder of exactly zero is still stored,
		// with a zero lifetime.
		if (remainingLifetime < 0) {
			// Token has already expired, no need to keep in memory
			return true;
		}
		
		// The write is atomic, so of two concurrent requests with the same token only one passes.
		return expendedTokens.putIfAbsent(tokenHash, Boolean.TRUE, remainingLifetime, TimeUnit.MILLISECONDS) == null;
	}


	/**
	 * Resolves the authorisation scope of the specified checked access
	 * token.
	 *
	 * @param checkedToken          The checked {@code Authorization}
	 *                              header field containing a bearer
	 *                              token, or {@code null} if none.
	 * @param submittedCertCnf      Certificate confirmation submitted 
	 *                              together with the access token, 
	 *                              {@code null} if none was submitted.
	 * @param allowOpenRegistration {@code true} if open client 
	 *                              registrations are enabled.
	 * @param masterTokenValidator  Master API access token validator.
	 *                              Must not be {@code null}.
	 * @param requireTokenAud       If {@code true} the access token
	 *                              "aud" claim is required and must match
	 *                              the expected audience.
	 * @param expectedAudience      The expected audiences for the
	 *                              registration token, if the "aud"
	 *                              claim is required. Must not be
	 *                              {@code null}.
	 * @param tenantCtx             The tenant context, provided for
	 *                              logging purposes. Must not be
	 *                              {@code null}.
	 *
	 * @return The resolved authorisation scope.
	 *
	 * @throws RequestDeniedException If no access token could be resolved,
	 *                                or one is present, but invalid or
	 *                                expired.
	 */
	public Authorization resolve(final @Nullable AccessToken checkedToken,
				     final @Nullable X509CertificateConfirmation submittedCertCnf,
				     final boolean allowOpenRegistration,
				     final SHA256BasedAccessTokenValidator masterTokenValidator,
				     final boolean requireTokenAud,
				     final List<Audience> expectedAudience,
				     final TenantContext tenantCtx)
		throws RequestDeniedException {

		assert expectedAudience != null && CollectionUtils.isNotEmpty(expectedAudience);

		// Open registration applies only when no token at all is sent. A token that is sent is
		// always validated, even with open registration enabled, and an invalid one is refused
		// rather than falling back to open access.
		if (allowOpenRegistration && checkedToken == null) {

			// Open registration, no need for access token
			ProviderLoggers.REGISTRATION.debug("[OP5000]{} Client registration authorized: Open registration allowed", () -> LogUtils.log(tenantCtx));

			// Open registration carries the OPEN_REG authorisation, not full privileges.
			return Authorization.OPEN_REG.withCredentialType(AuthorizationCredentialType.OPEN);
		}

		// Need a token
		if (checkedToken == null) {
			throw new RequestDeniedException(BearerTokenError.MISSING_TOKEN);
		}

		// The master token is checked before the store lookup and is not marked as expended, so it
		// can be reused without limit.
		if (matchesMasterAccessToken(masterTokenValidator, checkedToken)) {

			// Use of master token allowed
			ProviderLoggers.REGISTRATION.debug("[OP5001]{} Client registration authorized: Master API access token", () -> LogUtils.log(tenantCtx));

			return Authorization.FULL.withCredentialType(AuthorizationCredentialType.MASTER_TOKEN);
		}

		// Use token store to verify token and get its scope
		AccessTokenAuthorization tokenAuthz = authzStore.inspect(checkedToken, false, null, tenantCtx);
 		
		// Null covers both unknown and expired tokens; the two cases share one error.
		if (tokenAuthz == null) {
			throw new RequestDeniedException(BearerTokenError.INVALID_TOKEN, "Invalid or expired token");
		}

		ProviderLoggers.REGISTRATION.debug("[OP5002]{} Claims for registration access token {}: {}",
				() -> LogUtils.log(tenantCtx),
				() -> StringUtils.abbreviate(checkedToken.getValue(), 24),
				tokenAuthz::toString);

		// Check client X.509 certificate binding
		if (! ClientX509CertificateBindingValidator.isValid(tokenAuthz,submittedCertCnf, ProviderLoggers.REGISTRATION)) {
			String msg = "Missing / invalid client X.509 certificate for x5t#S256 bound access token";
			throw new RequestDeniedException(BearerTokenError.INVALID_TOKEN.setDescription(msg), msg);
		}
		
		// Check for matching audience if required
		if (requireTokenAud) {
			List<Audience> audList = tokenAuthz.getAudienceList();
			// With a required audience, a token that has no audience list fails here as well, and
			// the message reports "none".
			if (! Audience.matchesAny(expectedAudience, audList)) {
				String msg = "Missing / invalid required audience for registration access token: " + (audList != null ? audList : "none");
				throw new RequestDeniedException(BearerTokenError.INVALID_TOKEN.appendDescription(": Missing / invalid audience, expects " + expectedAudience), msg);
			}
		}

		// Check scope
		Scope scope = tokenAuthz.getScope();

		// A token without scope is rejected before it is marked as expended, so it is not used up.
		if (scope == null) {
			throw new RequestDeniedException(BearerTokenError.INVALID_TOKEN, "Missing scope for registration access token");
		}
		
		// Check if token is expended
		AccessTokenHash tokenHash = AccessTokenHash.compute(checkedToken, JWSAlgorithm.RS512);
		
		// Token is valid, atomically mark as expended for future requests
		if (isExpended(tokenHash) || ! markAsExpended(tokenAuthz, tokenHash)) {
			String msg = "Token already expended";
			throw new RequestDeniedException(BearerTokenError.INVALID_TOKEN.setDescription(msg), msg);
		}

		// Full admin scope?
		if (scope.contains(FULL_SCOPE)) {

			// OK
			return Authorization.FULL.withCredentialType(AuthorizationCredentialType.INITIAL_TOKEN);
		}

		// Limited scope, resolve grant types
		Set<GrantType> permittedGrantTypes = new HashSet<>();

		// Scope values not in the grant type map are ignored here. They may still count below as
		// scope or set permissions. An empty result means no grant type may be registered.
		for (Scope.Value sv: scope) {

			GrantType grantType = GRANT_TYPE_MAP.get(sv);

			if (grantType != null) {
				
				permittedGrantTypes.add(grantType);
			}
		}

		// Scope for storing any scope
		boolean permitAnyScope = scope.contains(ANY_SCOPE_PARAM_SCOPE);

		// Scopes for storing selected custom scopes
		Scope permittedScope = new Scope();

		for (Scope.Value sv: scope) {

			// Each "client-reg:scope:" value yields the text after the prefix, e.g.
			// "client-reg:scope:email" permits "email". The bare prefix itself would yield an
			// empty scope value.
			if (sv.toString().startsWith(SCOPE_PARAM_PREFIX_SCOPE.getValue())) {
				
				permittedScope.add(sv.getValue().substring(SCOPE_PARAM_PREFIX_SCOPE.getValue().length()));
			}
		}

		return new Authorization(permittedGrantTypes,
			permittedScope,
			permitAnyScope,
			scope.contains(SET_SECTOR_ID_URN_SCOPE),
			scope.contains(SET_ID_SCOPE),
			scope.contains(SET_SECRET_SCOPE),
			scope.contains(SET_DATA_SCOPE)).withCredentialType(AuthorizationCredentialType.INITIAL_TOKEN);
	}


	/**
	 * Resolves the registration / management authorisation scope for the
	 * specified client.
	 *
	 * @param request              The protected registration request,
	 *                             with a valid access token. Must not be
	 *                             {@code null}.
	 * @param clientInfo           The registered client information. Must
	 *                             not be {@code null}.
	 * @param masterTokenValidator Master registration access token
	 *                             validator. Must not be {@code null}.
	 *
	 * @return The resolved authorisation scope.
	 *
	 * @throws RequestDeniedException If no access token could be resolved,
	 *                                or one is present, but invalid or
	 *                                expired.
	 */
	public Authorization resolve(final ProtectedResourceRequest request,
				     final ClientInformation clientInfo,
				     final SHA256BasedAccessTokenValidator masterTokenValidator)
		throws RequestDeniedException {

		// Use resolved registered metadata token
		BearerAccessToken accessToken = (BearerAccessToken)request.getAccessToken();
		
		// The cast runs before this check; a non-bearer token type in the request causes a
		// ClassCastException rather than this error.
		if (accessToken == null) {
			throw new RequestDeniedException(BearerTokenError.MISSING_TOKEN);
		}

		ProviderLoggers.REGISTRATION.trace("[OP5007] Validating client registration token: {}", () -> StringUtils.abbreviate(accessToken.getValue(), 19));

		if (matchesMasterAccessToken(masterTokenValidator, accessToken)) {

			// Use of master token allowed
			return Authorization.FULL.withCredentialType(AuthorizationCredentialType.MASTER_TOKEN);
		}

		// For management requests the token must equal the one stored with the client. These
		// tokens are not marked as expended, so they stay usable for repeated calls.
		AccessToken registeredAccessToken = clientInfo.getRegistrationAccessToken();

		if (registeredAccessToken == null) {
			throw new RequestDeniedException(BearerTokenError.INVALID_TOKEN, "No registration access token for client ID " + clientInfo.getID());
		}

		if (! registeredAccessToken.equals(accessToken)) {
			throw new RequestDeniedException(BearerTokenError.INVALID_TOKEN);
		}

		// The permissions come from the registered token itself, not from any store lookup.
		return Authorization.decode(registeredAccessToken).withCredentialType(AuthorizationCredentialType.REGISTRATION_TOKEN);
	}


	/**
	 * Determines if the specified token matches a the configured master 
	 * registration access token.
	 *
	 * @param validator The master token validator, {@code null} if no
	 *                  master token is configured.
	 * @param token     The token to check, presented with a registration
	 *                  request, or {@code null} if no token was
	 *                  submitted.
	 *
	 * @return {@code true} if the token matches.
	 */
	public static boolean matchesMasterAccessToken(final SHA256BasedAccessTokenValidator validator,
						       final @Nullable AccessToken token) {

		if (token == null || validator == null) {
			return false;
		}

		// The token is rewrapped as a bearer token so the validator only compares the value,
		// whatever the submitted token type.
		return validator.isValid(new BearerAccessToken(token.getValue()));
	}


	/**
	 * Ensures the specified token is the primary master registration 
	 * endpoint access token.
	 *
	 * @param validator The master token validator. Must not be
	 *                  {@code null}.
	 * @param token     The token to check, presented with a registration
	 *                  request, or {@code null} if no token was 
	 *                  submitted.
	 *
	 * @throws RequestDeniedException If the specified token doesn't 
	 *                                match the master access 
	 *                                registration token.
	 */
	public void ensureMasterAccessToken(final SHA256BasedAccessTokenValidator validator,
					    final @Nullable AccessToken token)
		throws RequestDeniedException {

		// A missing token and a wrong token give different errors, so the client can tell the two
		// cases apart.
		if (token == null) {
			throw new RequestDeniedException(BearerTokenError.MISSING_TOKEN, "Missing master token");
		}

		// check matching token
		if (! matchesMasterAccessToken(validator, token)) {
			throw new RequestDeniedException(BearerTokenError.INVALID_TOKEN, "Invalid master token");
		}
	}
}
