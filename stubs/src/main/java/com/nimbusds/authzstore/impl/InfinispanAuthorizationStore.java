// Stand-in for the maker's authorisation store (only the members this project calls).
package com.nimbusds.authzstore.impl;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minidev.json.JSONObject;

import org.infinispan.Cache;
import org.infinispan.configuration.cache.ConfigurationBuilder;
import org.infinispan.manager.EmbeddedCacheManager;

import com.nimbusds.authzstore.AccessTokenIssueEventConsumer;
import com.nimbusds.authzstore.AccessTokenWithMetadata;
import com.nimbusds.authzstore.Authorization;
import com.nimbusds.authzstore.AuthorizationRecord;
import com.nimbusds.authzstore.Configuration;
import com.nimbusds.authzstore.GenericCodeGenerator;
import com.nimbusds.authzstore.InspectableAuthorizationStore;
import com.nimbusds.authzstore.Loggers;
import com.nimbusds.authzstore.OptionalAuthorizationRecord;
import com.nimbusds.authzstore.ReadOnlyAuthorization;
import com.nimbusds.authzstore.RefreshPredicate;
import com.nimbusds.authzstore.TokenBinding;
import com.nimbusds.authzstore.TokensMetadata;
import com.nimbusds.authzstore.codecs.crypto.ConfiguredJWTSigner;
import com.nimbusds.authzstore.codecs.crypto.HMAC;
import com.nimbusds.authzstore.codecs.crypto.OPKeys;
import com.nimbusds.authzstore.expended.ExpendedTokenRegistry;
import com.nimbusds.authzstore.spi.TokenEncoderSPIContext;
import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.DirectEncrypter;
import com.nimbusds.jose.jwk.OctetSequenceKey;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.AuthorizationCodeGrant;
import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.auth.X509CertificateConfirmation;
import com.nimbusds.oauth2.sdk.ciba.AuthRequestID;
import com.nimbusds.oauth2.sdk.ciba.CIBAGrant;
import com.nimbusds.oauth2.sdk.dpop.JWKThumbprintConfirmation;
import com.nimbusds.oauth2.sdk.id.Actor;
import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Identifier;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.pkce.CodeChallenge;
import com.nimbusds.oauth2.sdk.pkce.CodeChallengeMethod;
import com.nimbusds.oauth2.sdk.pkce.CodeVerifier;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.oauth2.sdk.token.AccessTokenType;
import com.nimbusds.oauth2.sdk.token.RefreshToken;
import com.nimbusds.oauth2.sdk.token.TokenEncoding;
import com.nimbusds.oauth2.sdk.token.Tokens;
import com.nimbusds.openid.connect.provider.spi.crypto.JWTSigner;
import com.nimbusds.openid.connect.provider.spi.events.AccessTokenIssueEvent;
import com.nimbusds.openid.connect.provider.spi.events.AccessTokenIssueEventListener;
import com.nimbusds.openid.connect.provider.spi.events.EventContext;
import com.nimbusds.openid.connect.provider.spi.tokens.AccessTokenAuthorization;
import com.nimbusds.openid.connect.sdk.SubjectType;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.TenantContext;


/**
 * Authorisation store on Infinispan caches (named {@code authzStore.*},
 * created as local caches if not configured):
 *
 * <ul>
 *     <li>{@code authzStore.codeMap} authorisation code &rarr;
 *         authorisation, expiring after the code lifetime;
 *     <li>{@code authzStore.cibaMap} CIBA request ID &rarr; pending
 *         request or received authorisation;
 *     <li>{@code authzStore.grantMap} grant (the authorisation behind
 *         a set of tokens) with its refresh token state;
 *     <li>{@code authzStore.accessTokenMap} SHA-256 of an access token
 *         &rarr; its authorisation, expiring with the token;
 *     <li>{@code authzStore.refreshTokenMap} SHA-256 of a refresh token
 *         &rarr; grant;
 *     <li>{@code authzStore.recordMap} long-lived authorisation records
 *         by subject, actor and client;
 *     <li>{@code authzStore.expendedTokenMap} expended token IDs.
 * </ul>
 *
 * <p>All keys are prefixed with the tenant ID in multi-tenant
 * deployments. Tokens are only stored as hashes. Access tokens are
 * signed JWTs (RFC 9068 claims, optionally encrypted with "dir") or
 * random identifiers; both are looked up by their hash, so a token
 * that was not issued here, or was altered, is never found.
 */
public class InfinispanAuthorizationStore implements InspectableAuthorizationStore {

	private static final String SEP = "\u001F";

	private static final JOSEObjectType AT_JWT = new JOSEObjectType("at+jwt");

	private final Cache<String, Authorization> codes;
	private final Cache<String, Object> ciba;
	private final Cache<String, Grant> grants;
	private final Cache<String, AccessTokenInfo> accessTokens;
	private final Cache<String, String> refreshTokens;
	private final Cache<String, Authorization> records;
	private final ExpendedTokenRegistry expendedTokenRegistry;
	private final GenericCodeGenerator codeGenerator;

	private volatile AccessTokenIssueEventListener eventListener;
	private volatile AccessTokenIssueEventConsumer eventConsumer;


	/** A grant: the authorisation behind issued tokens, with the refresh token state. */
	record Grant(Authorization authz, TID tid, String refreshKey, Instant refreshExp, Instant lastUsed,
		     Base64URL sidKey, JWKThumbprintConfirmation refreshJKT) {}


	/** A pending CIBA request. */
	record PendingCIBA(ClientID clientID, Instant exp) {}


	/** A received CIBA authorisation. */
	record ReceivedCIBA(Authorization authz, Instant exp) {}


	/** An access token created and not yet persisted. */
	record Created(String value, AccessTokenInfo info, JWTClaimsSet claims, long lifetime) {}


	public InfinispanAuthorizationStore(final EmbeddedCacheManager cacheManager) {
		codes = cache(cacheManager, "authzStore.codeMap");
		ciba = cache(cacheManager, "authzStore.cibaMap");
		grants = cache(cacheManager, "authzStore.grantMap");
		accessTokens = cache(cacheManager, "authzStore.accessTokenMap");
		refreshTokens = cache(cacheManager, "authzStore.refreshTokenMap");
		records = cache(cacheManager, "authzStore.recordMap");
		expendedTokenRegistry = new ExpendedTokenRegistry(cache(cacheManager, "authzStore.expendedTokenMap"));
		codeGenerator = new GenericCodeGenerator((id, clientID, exp, tenantCtx) ->
			ciba.putIfAbsent(key(id.getValue(), tenantCtx), new PendingCIBA(clientID, exp),
				Math.max(1, exp.getEpochSecond() - Instant.now().getEpochSecond()) + 600, TimeUnit.SECONDS));
	}


	/** Returns the named cache, defining it as a local cache if not configured. */
	static <K, V> Cache<K, V> cache(final EmbeddedCacheManager cm, final String name) {
		if (cm.getCacheConfiguration(name) == null) {
			cm.defineConfiguration(name, new ConfigurationBuilder().build());
		}
		return cm.getCache(name);
	}


	private static String prefix(final TID tid) {
		return tid != null ? tid.getValue() + SEP : "";
	}


	private static String key(final String id, final TenantContext tenantCtx) {
		return prefix(tenantCtx.getTenantID()) + id;
	}


	private static String hashKey(final String token, final TenantContext tenantCtx) {
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.UTF_8));
			return key(Base64URL.encode(hash).toString(), tenantCtx);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}


	private static String recordKey(final Subject subject, final Actor actor, final ClientID clientID, final TenantContext tenantCtx) {
		return key(subject.getValue() + SEP + (actor != null ? actor.getSubject().getValue() : "") + SEP + clientID.getValue(), tenantCtx);
	}


	@Override
	public GenericCodeGenerator getGenericCodeGenerator() {
		return codeGenerator;
	}


	@Override
	public ExpendedTokenRegistry getExpendedTokenRegistry() {
		return expendedTokenRegistry;
	}


	@Override
	public void setAccessTokenIssueEventListener(final AccessTokenIssueEventListener listener) {
		eventListener = listener;
	}


	@Override
	public void setAccessTokenIssueEventConsumer(final AccessTokenIssueEventConsumer consumer) {
		eventConsumer = consumer;
	}


	private static Authorization prepare(final Authorization authz, final TenantContext tenantCtx) {
		Authorization copy = new Authorization(authz);
		if (copy.getIssuer() == null) {
			copy.setIssuer(tenantCtx.getIssuer());
		}
		return copy;
	}


	// Authorisation codes

	@Override
	public void put(final AuthorizationCode code, final Authorization authz, final TenantContext tenantCtx) {
		codes.put(key(code.getValue(), tenantCtx), prepare(authz, tenantCtx),
			Configuration.from(tenantCtx).codeLifetime, TimeUnit.SECONDS);
	}


	@Override
	public Object revokeAuthorizationCode(final AuthorizationCode code, final TenantContext tenantCtx) {
		return codes.remove(key(code.getValue(), tenantCtx));
	}


	@Override
	public Tokens exchange(final ClientID clientID,
			       final AuthorizationCodeGrant grant,
			       final TokenBinding binding,
			       final Function<ReadOnlyAuthorization, Base64URL> sidKeyResolver,
			       final TokenEncoderSPIContext spiCtx,
			       final TenantContext tenantCtx) {

		// Single use: the code is removed whatever the outcome
		Authorization authz = codes.remove(key(grant.getAuthorizationCode().getValue(), tenantCtx));
		if (authz == null || clientID == null || !clientID.equals(authz.getClientID())) {
			return null;
		}
		if (authz.getRedirectionURI() != null && !authz.getRedirectionURI().equals(grant.getRedirectionURI())) {
			return null;
		}
		if (!pkceOK(authz, grant.getCodeVerifier())) {
			return null;
		}
		Base64URL sidKey = sidKeyResolver.apply(authz);
		return issueTokens(authz, binding.withSIDKey(sidKey), spiCtx, tenantCtx);
	}


	private static boolean pkceOK(final Authorization authz, final CodeVerifier verifier) {
		CodeChallenge challenge = authz.getCodeChallenge();
		if (challenge == null) {
			return verifier == null;
		}
		if (verifier == null) {
			return false;
		}
		CodeChallengeMethod method = authz.getCodeChallengeMethod() != null ? authz.getCodeChallengeMethod() : CodeChallengeMethod.PLAIN;
		CodeChallenge computed = CodeChallenge.compute(method, verifier);
		return MessageDigest.isEqual(computed.getValue().getBytes(StandardCharsets.UTF_8), challenge.getValue().getBytes(StandardCharsets.UTF_8));
	}


	// CIBA

	@Override
	public void put(final AuthRequestID authRequestID, final Authorization authz, final long lifetimeSeconds, final TenantContext tenantCtx) {
		Instant exp = Instant.now().plusSeconds(lifetimeSeconds);
		// Only a pending request takes the authorisation: a used auth_req_id is not renewed
		String key = key(authRequestID.getValue(), tenantCtx);
		Object entry = ciba.get(key);
		if (entry instanceof PendingCIBA) {
			ciba.replace(key, entry, new ReceivedCIBA(prepare(authz, tenantCtx), exp), lifetimeSeconds + 600, TimeUnit.SECONDS);
		}
	}


	@Override
	public Tokens exchange(final ClientID clientID,
			       final CIBAGrant grant,
			       final AtomicReference<ErrorObject> errorCapture,
			       final TokenBinding binding,
			       final TokenEncoderSPIContext spiCtx,
			       final TenantContext tenantCtx) {

		String id = grant.getAuthRequestID().getValue();
		String key = key(id, tenantCtx);
		Object entry = ciba.get(key);
		Instant now = Instant.now();
		if (entry instanceof ReceivedCIBA received) {
			if (!received.authz().getClientID().equals(clientID)) {
				errorCapture.set(OAuth2Error.INVALID_GRANT.setDescription("Invalid auth_req_id"));
				return null;
			}
			if (received.exp().isBefore(now)) {
				errorCapture.set(new ErrorObject("expired_token", "The auth_req_id has expired", 400));
				return null;
			}
			if (!ciba.remove(key, entry)) {
				errorCapture.set(OAuth2Error.INVALID_GRANT.setDescription("Invalid auth_req_id"));
				return null;
			}
			Authorization authz = received.authz();
			return issueTokens(authz, binding.withSIDKey(authz.getSubjectSIDKey()), spiCtx, tenantCtx);
		}
		if (entry instanceof PendingCIBA pending) {
			if (!pending.clientID().equals(clientID)) {
				errorCapture.set(OAuth2Error.INVALID_GRANT.setDescription("Invalid auth_req_id"));
			} else if (pending.exp().isBefore(now)) {
				errorCapture.set(new ErrorObject("expired_token", "The auth_req_id has expired", 400));
			} else {
				errorCapture.set(new ErrorObject("authorization_pending", "The authorization request is still pending", 400));
			}
			return null;
		}
		// Unknown (each issued ID is registered as pending) or already used
		errorCapture.set(OAuth2Error.INVALID_GRANT.setDescription("Invalid auth_req_id"));
		return null;
	}


	// Access and refresh tokens

	private Created create(final Authorization authz,
			       final TokenBinding binding,
			       final Base64URL sidKey,
			       final String grantKey,
			       final TenantContext tenantCtx) {

		Configuration config = Configuration.from(tenantCtx);
		Instant now = Instant.ofEpochSecond(Instant.now().getEpochSecond());
		long lifetime = authz.getAccessTokenLifetime() > 0 ? authz.getAccessTokenLifetime() : config.accessToken.defaultLifetime;
		Instant exp = now.plusSeconds(lifetime);
		Issuer issuer = authz.getIssuer() != null ? authz.getIssuer() : tenantCtx.getIssuer();

		Subject subject = authz.getSubject();
		Subject localSubject = null;
		if (SubjectType.PAIRWISE.equals(authz.getAccessTokenSubjectType())) {
			byte[] hmac = HMAC.computeHMACSHA256(("access_token" + SEP + authz.getClientID().getValue() + SEP + subject.getValue()).getBytes(StandardCharsets.UTF_8), tenantCtx);
			localSubject = subject;
			subject = new Subject(Base64URL.encode(hmac).toString());
		}

		JWTClaimsSet.Builder builder = new JWTClaimsSet.Builder()
			.issuer(issuer.getValue())
			.subject(subject.getValue())
			.issueTime(Date.from(now))
			.expirationTime(Date.from(exp))
			.jwtID(new Identifier(16).getValue())
			.claim("client_id", authz.getClientID().getValue())
			.claim("scope", authz.getScope().toString());
		if (authz.getAudienceList() != null && !authz.getAudienceList().isEmpty()) {
			builder.audience(Audience.toStringList(authz.getAudienceList()));
		}
		if (authz.getActor() != null) {
			builder.claim("act", authz.getActor().toJSONObject());
		}
		if (binding.getX509CertificateConfirmation() != null || binding.getJWKThumbprintConfirmation() != null) {
			JSONObject cnf = new JSONObject();
			if (binding.getX509CertificateConfirmation() != null) {
				cnf.put("x5t#S256", binding.getX509CertificateConfirmation().getValue().toString());
			}
			if (binding.getJWKThumbprintConfirmation() != null) {
				cnf.put("jkt", binding.getJWKThumbprintConfirmation().getValue().toString());
			}
			builder.claim("cnf", cnf);
		}
		JWTClaimsSet claims = builder.build();

		TokenEncoding encoding = authz.getAccessTokenEncoding() != null ? authz.getAccessTokenEncoding() : config.accessToken.defaultEncoding;
		String value;
		if (TokenEncoding.SELF_CONTAINED.equals(encoding)) {
			value = new ConfiguredJWTSigner(tenantCtx).sign(AT_JWT, claims).serialize();
			if (authz.issuesEncryptedAccessToken()) {
				value = encrypt(value, tenantCtx);
			}
		} else {
			value = new Identifier().getValue();
		}

		AccessTokenInfo info = new AccessTokenInfo(grantKey, subject, localSubject, authz.getClientID(), issuer,
			new Scope(authz.getScope()), authz.getAudienceList(), exp, authz.getClaimNames(), authz.getClaimsLocales(),
			authz.getPresetUserInfoClaims(), authz.getClaimsData(), sidKey != null ? sidKey.toString() : null,
			binding.getX509CertificateConfirmation(), binding.getJWKThumbprintConfirmation());
		return new Created(value, info, claims, lifetime);
	}


	private static String encrypt(final String jwt, final TenantContext tenantCtx) {
		OctetSequenceKey key = OPKeys.accessTokenEncryptionKey(tenantCtx);
		int len = key.toByteArray().length;
		EncryptionMethod enc = len == 16 ? EncryptionMethod.A128GCM : len == 24 ? EncryptionMethod.A192GCM : EncryptionMethod.A256GCM;
		try {
			JWEObject jwe = new JWEObject(
				new JWEHeader.Builder(JWEAlgorithm.DIR, enc).contentType("JWT").keyID(key.getKeyID()).build(),
				new Payload(jwt));
			jwe.encrypt(new DirectEncrypter(OPKeys.toAESKey(key)));
			return jwe.serialize();
		} catch (JOSEException e) {
			throw new IllegalStateException("Couldn't encrypt access token: " + e.getMessage(), e);
		}
	}


	private static AccessTokenType typeOf(final TokenBinding binding) {
		return binding.getJWKThumbprintConfirmation() != null ? AccessTokenType.DPOP : AccessTokenType.BEARER;
	}


	/**
	 * Persists a grant and its new access token, and notifies the
	 * listeners.
	 */
	private void persist(final String grantKey, final Grant grant, final String tokenValue, final Created created,
			     final TokenEncoderSPIContext spiCtx, final TenantContext tenantCtx) {
		long lifespan = grantLifespan(grant, created.info().getExpirationTime());
		if (lifespan > 0) {
			grants.put(grantKey, grant, lifespan, TimeUnit.SECONDS);
			if (grant.refreshKey() != null) {
				refreshTokens.put(grant.refreshKey(), grantKey, lifespan, TimeUnit.SECONDS);
			}
		} else {
			grants.put(grantKey, grant);
			if (grant.refreshKey() != null) {
				refreshTokens.put(grant.refreshKey(), grantKey);
			}
		}
		accessTokens.put(hashKey(tokenValue, tenantCtx), created.info(), created.lifetime(), TimeUnit.SECONDS);
		fireIssued(created.claims(), spiCtx, tenantCtx);
	}


	/** Seconds the grant must be kept, zero or less for no limit. */
	private static long grantLifespan(final Grant grant, final Instant accessTokenExp) {
		long now = Instant.now().getEpochSecond();
		long keep = accessTokenExp.getEpochSecond() - now;
		if (grant.refreshKey() == null) {
			return Math.max(1, keep);
		}
		Instant deadline = refreshDeadline(grant);
		if (deadline == null) {
			return 0;
		}
		return Math.max(1, Math.max(keep, deadline.getEpochSecond() - now));
	}


	/** The time after which the refresh token can't be used, {@code null} if none. */
	private static Instant refreshDeadline(final Grant grant) {
		Instant deadline = grant.refreshExp();
		long maxIdle = grant.authz().getRefreshTokenMaxIdle();
		if (maxIdle > 0) {
			Instant idle = grant.lastUsed().plusSeconds(maxIdle);
			deadline = deadline == null || idle.isBefore(deadline) ? idle : deadline;
		}
		return deadline;
	}


	private Tokens issueTokens(final Authorization authz,
				   final TokenBinding binding,
				   final TokenEncoderSPIContext spiCtx,
				   final TenantContext tenantCtx) {

		Authorization stored = prepare(authz, tenantCtx);
		Base64URL sidKey = binding.getSIDKey() != null ? binding.getSIDKey() : stored.getSubjectSIDKey();
		String grantKey = key(new Identifier(24).getValue(), tenantCtx);
		Created created = create(stored, binding, sidKey, grantKey, tenantCtx);

		RefreshToken refreshToken = null;
		Grant grant;
		Instant now = Instant.now();
		if (stored.issuesRefreshToken()) {
			refreshToken = new RefreshToken();
			grant = new Grant(stored, tenantCtx.getTenantID(), hashKey(refreshToken.getValue(), tenantCtx),
				stored.getRefreshTokenLifetime() > 0 ? now.plusSeconds(stored.getRefreshTokenLifetime()) : null,
				now, sidKey, binding.isPublicClient() ? binding.getJWKThumbprintConfirmation() : null);
		} else {
			grant = new Grant(stored, tenantCtx.getTenantID(), null, null, now, sidKey, null);
		}
		persist(grantKey, grant, created.value(), created, spiCtx, tenantCtx);
		if (stored.isLongLived()) {
			putRecord(stored, tenantCtx);
		}

		Tokens tokens = new Tokens(toAccessToken(created, binding), refreshToken);
		setMetadata(tokens, stored, sidKey);
		return tokens;
	}


	private static AccessToken toAccessToken(final Created created, final TokenBinding binding) {
		return new AccessTokenWithMetadata(typeOf(binding), created.value(), created.lifetime(), created.info().getScope(), null);
	}


	private static void setMetadata(final Tokens tokens, final Authorization authz, final Base64URL sidKey) {
		TokensMetadata.setBaseAuthorization(tokens, new Authorization(authz));
		TokensMetadata.setSubjectSIDKey(tokens, sidKey);
		TokensMetadata.setIDTokenString(tokens, authz.getIDTokenString());
		TokensMetadata.setIDTokenClaimsSpec(tokens, authz.getIDTokenClaimsSpec());
	}


	@Override
	public Tokens putAndGetTokens(final Authorization authz, final TokenBinding binding, final TokenEncoderSPIContext spiCtx, final TenantContext tenantCtx) {
		return issueTokens(authz, binding, spiCtx, tenantCtx);
	}


	/**
	 * Creates an access token (implicit and hybrid flows). It is
	 * persisted right away, with a grant without refresh token, so it is
	 * valid also when the authorisation goes on to be stored under a
	 * code (hybrid flow).
	 */
	@Override
	public AccessTokenWithMetadata createAccessToken(final Authorization authz, final TokenBinding binding, final TokenEncoderSPIContext spiCtx, final TenantContext tenantCtx) {
		Authorization stored = prepare(authz, tenantCtx);
		Base64URL sidKey = binding.getSIDKey() != null ? binding.getSIDKey() : stored.getSubjectSIDKey();
		String grantKey = key(new Identifier(24).getValue(), tenantCtx);
		Created created = create(stored, binding, sidKey, grantKey, tenantCtx);
		persist(grantKey, new Grant(stored, tenantCtx.getTenantID(), null, null, Instant.now(), sidKey, null), created.value(), created, spiCtx, tenantCtx);
		return new AccessTokenWithMetadata(typeOf(binding), created.value(), created.lifetime(), created.info().getScope(), created);
	}


	/**
	 * Completes the storage of an access token from
	 * {@link #createAccessToken}: the grant takes the final authorisation
	 * and a long-lived authorisation record is kept.
	 */
	@Override
	public void put(final AccessTokenWithMetadata accessToken,
			final Authorization authz,
			final TokenBinding binding,
			final TokenEncoderSPIContext spiCtx,
			final TenantContext tenantCtx) {
		if (!(accessToken.getMetadata() instanceof Created created)) {
			throw new IllegalArgumentException("The access token wasn't created by this store");
		}
		Authorization stored = prepare(authz, tenantCtx);
		String grantKey = created.info().grantKey;
		long lifespan = Math.max(1, created.info().getExpirationTime().getEpochSecond() - Instant.now().getEpochSecond());
		grants.computeIfPresent(grantKey, (k, grant) ->
			new Grant(stored, grant.tid(), null, null, grant.lastUsed(), grant.sidKey(), null), lifespan, TimeUnit.SECONDS);
		if (stored.isLongLived()) {
			putRecord(stored, tenantCtx);
		}
	}


	@Override
	public void put(final Authorization authz, final TenantContext tenantCtx) {
		if (authz.isLongLived()) {
			putRecord(prepare(authz, tenantCtx), tenantCtx);
		}
	}


	private void putRecord(final Authorization authz, final TenantContext tenantCtx) {
		records.put(recordKey(authz.getSubject(), authz.getActor(), authz.getClientID(), tenantCtx), authz);
	}


	@Override
	public Tokens refresh(final ClientID clientID,
			      final RefreshToken refreshToken,
			      final TokenBinding binding,
			      final RefreshPredicate predicate,
			      final TokenEncoderSPIContext spiCtx,
			      final TenantContext tenantCtx) {

		String refreshKey = hashKey(refreshToken.getValue(), tenantCtx);
		String grantKey = refreshTokens.get(refreshKey);
		Grant grant = grantKey != null ? grants.get(grantKey) : null;
		if (grant == null || !refreshKey.equals(grant.refreshKey())) {
			return null;
		}
		Authorization authz = grant.authz();
		if (clientID != null && !clientID.equals(authz.getClientID())) {
			return null;
		}
		Instant now = Instant.now();
		Instant deadline = refreshDeadline(grant);
		if (deadline != null && deadline.isBefore(now)) {
			revokeGrant(grantKey, grant);
			return null;
		}
		// RFC 9449: refresh tokens of public clients are bound to the DPoP key
		if (grant.refreshJKT() != null && !grant.refreshJKT().equals(binding.getJWKThumbprintConfirmation())) {
			return null;
		}
		if (predicate != null && !predicate.test(new Authorization(authz), grant.sidKey())) {
			return null;
		}

		boolean rotate = authz.rotatesRefreshToken() != null ? authz.rotatesRefreshToken() : Configuration.from(tenantCtx).rotateRefreshToken;
		RefreshToken outRefreshToken = rotate ? new RefreshToken() : refreshToken;
		String newRefreshKey = rotate ? hashKey(outRefreshToken.getValue(), tenantCtx) : refreshKey;
		Grant updated = new Grant(authz, grant.tid(), newRefreshKey, grant.refreshExp(), now, grant.sidKey(), grant.refreshJKT());
		if (!grants.replace(grantKey, grant, updated)) {
			return null; // concurrent use of the same refresh token
		}
		if (rotate) {
			refreshTokens.remove(refreshKey);
		}
		TokenBinding tokenBinding = binding.withSIDKey(grant.sidKey());
		Created created = create(authz, tokenBinding, grant.sidKey(), grantKey, tenantCtx);
		persist(grantKey, updated, created.value(), created, spiCtx, tenantCtx);

		Tokens tokens = new Tokens(toAccessToken(created, tokenBinding), outRefreshToken);
		setMetadata(tokens, authz, grant.sidKey());
		TokensMetadata.setIDTokenString(tokens, null);
		TokensMetadata.setIDTokenClaimsSpec(tokens, null);
		return tokens;
	}


	// Records

	@Override
	public AuthorizationRecord get(final Subject subject, final ClientID clientID, final TenantContext tenantCtx) {
		return get(subject, null, clientID, tenantCtx);
	}


	@Override
	public AuthorizationRecord get(final Subject subject, final Actor actor, final ClientID clientID, final TenantContext tenantCtx) {
		Authorization record = records.get(recordKey(subject, actor, clientID, tenantCtx));
		return record != null ? new Authorization(record) : null;
	}


	// Inspection and revocation

	@Override
	public AccessTokenAuthorization inspect(final AccessToken accessToken, final boolean revoke, final Audience expectedAudience, final TenantContext tenantCtx) {
		String key = hashKey(accessToken.getValue(), tenantCtx);
		AccessTokenInfo info = accessTokens.get(key);
		if (info == null) {
			return null;
		}
		if (info.getExpirationTime().isBefore(Instant.now())) {
			accessTokens.remove(key);
			return null;
		}
		if (!grants.containsKey(info.grantKey)) {
			accessTokens.remove(key); // grant revoked
			return null;
		}
		if (expectedAudience != null && info.getAudienceList() != null && !info.getAudienceList().isEmpty()
			&& !info.getAudienceList().contains(expectedAudience)
			&& !expectedAudience.getValue().equals(info.getClientID().getValue())) {
			return null;
		}
		if (revoke) {
			accessTokens.remove(key);
		}
		return info;
	}


	private void revokeGrant(final String grantKey, final Grant grant) {
		grants.remove(grantKey);
		if (grant.refreshKey() != null) {
			refreshTokens.remove(grant.refreshKey());
		}
	}


	/** Revokes a grant and its long-lived record, if any. */
	private OptionalAuthorizationRecord revokeGrantAndRecord(final String grantKey, final TenantContext tenantCtx) {
		Grant grant = grants.get(grantKey);
		if (grant == null) {
			return new OptionalAuthorizationRecord(null);
		}
		revokeGrant(grantKey, grant);
		Authorization authz = grant.authz();
		if (authz.isLongLived()) {
			records.remove(recordKey(authz.getSubject(), authz.getActor(), authz.getClientID(), tenantCtx));
		}
		Loggers.MAIN_LOG.debug("[AS0101] Revoked authorization: sub={} client_id={}", authz.getSubject(), authz.getClientID());
		return new OptionalAuthorizationRecord(new Authorization(authz));
	}


	@Override
	public OptionalAuthorizationRecord revoke(final ClientID clientID, final AccessToken accessToken, final TenantContext tenantCtx) {
		String key = hashKey(accessToken.getValue(), tenantCtx);
		AccessTokenInfo info = accessTokens.get(key);
		if (info == null || (clientID != null && !clientID.equals(info.getClientID()))) {
			return null;
		}
		accessTokens.remove(key);
		return revokeGrantAndRecord(info.grantKey, tenantCtx);
	}


	@Override
	public OptionalAuthorizationRecord revoke(final ClientID clientID, final RefreshToken refreshToken, final TenantContext tenantCtx) {
		String grantKey = refreshTokens.get(hashKey(refreshToken.getValue(), tenantCtx));
		Grant grant = grantKey != null ? grants.get(grantKey) : null;
		if (grant == null || (clientID != null && !clientID.equals(grant.authz().getClientID()))) {
			return null;
		}
		return revokeGrantAndRecord(grantKey, tenantCtx);
	}


	@Override
	public void revokeAll(final ClientID clientID, final Consumer<AuthorizationRecord> onEachRevoked, final TenantContext tenantCtx) {
		String prefix = prefix(tenantCtx.getTenantID());
		for (Map.Entry<String, Grant> en : grants.entrySet()) {
			if (en.getKey().startsWith(prefix) && Objects.equals(tenantCtx.getTenantID(), en.getValue().tid())
				&& clientID.equals(en.getValue().authz().getClientID())) {
				revokeGrant(en.getKey(), en.getValue());
				onEachRevoked.accept(new Authorization(en.getValue().authz()));
			}
		}
		for (Map.Entry<String, Authorization> en : records.entrySet()) {
			if (en.getKey().startsWith(prefix) && clientID.equals(en.getValue().getClientID()) && records.remove(en.getKey()) != null) {
				onEachRevoked.accept(new Authorization(en.getValue()));
			}
		}
		codes.entrySet().removeIf(en -> en.getKey().startsWith(prefix) && clientID.equals(en.getValue().getClientID()));
	}


	@Override
	public void clearData(final TID tenantID) {
		if (tenantID == null) {
			return;
		}
		String prefix = prefix(tenantID);
		for (Cache<String, ?> cache : java.util.List.of(codes, ciba, grants, accessTokens, refreshTokens, records)) {
			cache.keySet().removeIf(k -> k.startsWith(prefix));
		}
	}


	// Events

	private void fireIssued(final JWTClaimsSet claims, final TokenEncoderSPIContext spiCtx, final TenantContext tenantCtx) {
		AccessTokenIssueEventConsumer consumer = eventConsumer;
		AccessTokenIssueEventListener listener = eventListener;
		if (consumer == null && (listener == null || !listener.isEnabled())) {
			return;
		}
		OIDCClientInformation clientInfo = spiCtx != null ? spiCtx.getOIDCClientInformation() : null;
		JWTSigner signer = new ConfiguredJWTSigner(tenantCtx);
		try {
			if (consumer != null) {
				consumer.accept(claims, clientInfo, signer);
			}
			if (listener != null && listener.isEnabled()) {
				listener.accessTokenIssued(new AccessTokenIssueEvent(this, claims), new EventContext() {
					@Override
					public Issuer getIssuer() {
						return tenantCtx.getIssuer();
					}

					@Override
					public OIDCClientInformation getOIDCClientInformation() {
						return clientInfo;
					}

					@Override
					public JWTSigner getJWTSigner() {
						return signer;
					}
				});
			}
		} catch (RuntimeException e) {
			Loggers.MAIN_LOG.error("[AS0102] Access token issue event listener error: {}", e.getMessage(), e);
		}
	}
}
