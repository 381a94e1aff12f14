package com.nimbusds.openid.connect.provider.idtoken;

import com.codahale.metrics.Meter;
import com.nimbusds.authzstore.IDTokenClaimsSpec;
import com.nimbusds.authzstore.codecs.crypto.ConfiguredJWTSigner;
import com.nimbusds.common.id.SID;
import com.nimbusds.common.json.JSON;
import com.nimbusds.common.log.LogSanitizer;
import com.nimbusds.common.monitor.MonitorRegistries;
import com.nimbusds.jose.Algorithm;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jwt.EncryptedJWT;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.PlainJWT;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.jwt.proc.BadJWTException;
import com.nimbusds.langtag.LangTag;
import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.id.Actor;
import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.id.JWTID;
import com.nimbusds.oauth2.sdk.id.State;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.ProviderMetadataFactory;
import com.nimbusds.openid.connect.provider.claims.ClaimsRequestContext;
import com.nimbusds.openid.connect.provider.jwt.ClientMetadataConflictException;
import com.nimbusds.openid.connect.provider.jwt.JWTFacility;
import com.nimbusds.openid.connect.provider.reg.ReadOnlyClientRegistry;
import com.nimbusds.openid.connect.provider.spi.claims.AdvancedClaimsSource;
import com.nimbusds.openid.connect.provider.spi.crypto.JWTSigner;
import com.nimbusds.openid.connect.provider.spi.events.EventContext;
import com.nimbusds.openid.connect.provider.spi.events.IDTokenIssueEvent;
import com.nimbusds.openid.connect.provider.spi.events.IDTokenIssueEventListener;
import com.nimbusds.openid.connect.sdk.Nonce;
import com.nimbusds.openid.connect.sdk.claims.AccessTokenHash;
import com.nimbusds.openid.connect.sdk.claims.ClaimsTransport;
import com.nimbusds.openid.connect.sdk.claims.CodeHash;
import com.nimbusds.openid.connect.sdk.claims.IDTokenClaimsSet;
import com.nimbusds.openid.connect.sdk.claims.StateHash;
import com.nimbusds.openid.connect.sdk.claims.UserInfo;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.sessionstore.SubjectAuthentication;
import com.nimbusds.sessionstore.SubjectSession;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.utils.CachingJWKSetLoader;
import com.nimbusds.tenants.manager.utils.LogUtils;

import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import net.jcip.annotations.ThreadSafe;
import net.minidev.json.JSONObject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Factory for ID token claims sets, JWTs and JWT validators.
 */
@ThreadSafe
public class IDTokenFactory implements IDTokenValidator, IDTokenHintValidator {


	/**
	 * The OpenID Connect Provider metadata structure factory.
	 */
	private final ProviderMetadataFactory opMetadataFactory;


	/**
	 * The JSON Web Token (JWT) facility.
	 */
	private final JWTFacility jwtFacility;
	

	/**
	 * Advanced claims source.
	 */
	private final AdvancedClaimsSource claimsSource;


	/**
	 * The client registrations to validate client metadata and access
	 * permissions against.
	 */
	private final ReadOnlyClientRegistry clientRegistry;


	/**
	 * Optional listener for ID token issue events. 
	 */
	private @Nullable IDTokenIssueEventListener eventListener;


	/**
	 * ID tokens monitor.
	 */
	private final Meter idTokenIssues = new Meter();


	/**
	 * Creates a new ID token factory.
	 *
	 * @param opMetadataFactory The OpenID Connect Provider metadata
	 *                          structure factory. Must not be
	 *                          {@code null}.
	 * @param clientRegistry    The client registrations to validate
	 *                          client metadata and access permissions
	 *                          against. Must not be {@code null}.
	 * @param jwtFacility       The JSON Web Token (JWT) facility. Must not
	 *                          be {@code null}.
	 * @param claimsSource      The claims source to authorise and get
	 *                          UserInfo claims from. Must not be
	 *                          {@code null}.
	 */
	public IDTokenFactory(final ProviderMetadataFactory opMetadataFactory,
			      final ReadOnlyClientRegistry clientRegistry,
			      final JWTFacility jwtFacility,
			      final AdvancedClaimsSource claimsSource) {

		this.opMetadataFactory = Objects.requireNonNull(opMetadataFactory);

		this.clientRegistry = Objects.requireNonNull(clientRegistry);

		this.jwtFacility = Objects.requireNonNull(jwtFacility);

		this.claimsSource = Objects.requireNonNull(claimsSource);

		// Registration happens once per instance, so every factory created adds its own meter
		// under the same "op.idTokenIssues" name.
		MonitorRegistries.register("op.idTokenIssues", idTokenIssues);
	}


	/**
	 * Sets the optional ID token issue event listener. This listener
	 * is notified whenever an ID token is issued by this ID token
	 * factory.
	 *
	 * @param evtListener An ID token issue event listener,
	 *                    {@code null} if not specified.
	 */
	public void setIDTokenIssueEventListener(final @Nullable IDTokenIssueEventListener evtListener) {

		// The field is neither volatile nor final; a listener set after construction is read by
		// createIDToken without any synchronisation.
		this.eventListener = evtListener;
	}


	public JWTFacility getJWTFacility() {
		return jwtFacility;
	}


	public AdvancedClaimsSource getAdvancedClaimsSource() {
		return claimsSource;
	}


	/**
	 * Computes the ID token expiration date.
	 * 
	 * @param now      The timestamp for now. Used as a reference. Must
	 *                 not be {@code null}.
	 * @param lifetime The ID token lifetime in seconds.
	 * 
	 * @return The resulting ID token expiration date.
	 */
	static Date computeExpirationDate(final Date now, final long lifetime) {
		// Lifetime is in seconds and Date is in milliseconds, so 300 seconds from a now of
		// 1_000_000 ms gives an expiry of 1_300_000 ms. The factor is a long, so large lifetimes
		// multiply in long arithmetic rather than int.
		return new Date(now.getTime() + (lifetime * 1_000L));
	}


	/**
	 * Creates a new ID token claims spec from the specified
	 * parameters.
	 *
	 * @param clientInfo           The OIDC client information. Must
	 *                             not be {@code null}.
	 * @param subjectSID           The subject session identifier,
	 *                             {@code null} if not specified.
	 * @param subjectAuth          The subject authentication. Must not
	 *                             be {@code null}.
	 * @param impersonatedSubject  The impersonated subject, or
	 *                             {@code null} if not specified.
	 * @param idTokenLifetime      The ID token lifetime in seconds.
	 * @param includeAuthTime      {@code true} to include the time of
	 *                             end-user authentication.
	 * @param state                The state associated with the
	 *                             authentication, {@code null} if not
	 *                             specified.
	 * @param authNonce            The nonce specified in the
	 *                             authentication request, {@code null}
	 *                             if not specified.
	 * @param authzCode            The authorisation code, {@code null}
	 *                             if not issued.
	 * @param accessToken          The access token, {@code null} if
	 *                             not issued.
	 * @param claimsData           The claims data JSON object,
	 *                             {@code null} if not specified.
	 * @param tenantCtx            The tenant context. Must not be
	 *                             {@code null}.
	 *
	 * @return The ID token spec.
	 *
	 * @throws ClientMetadataConflictException If client metadata
	 *                                         conflict was detected.
	 */
	public IDTokenClaimsSpec createIDTokenClaimsSpec(final OIDCClientInformation clientInfo,
							 final @Nullable SID subjectSID,
							 final SubjectAuthentication subjectAuth,
							 final @Nullable Subject impersonatedSubject,
							 final long idTokenLifetime,
							 final boolean includeAuthTime,
							 final @Nullable State state,
							 final @Nullable Nonce authNonce,
							 final @Nullable AuthorizationCode authzCode,
							 final @Nullable AccessToken accessToken,
							 final @Nullable Set<String> additionalClaimNames,
							 final @Nullable List<LangTag> claimsLocales,
							 final @Nullable JSONObject customClaims,
							 final @Nullable JSONObject claimsData,
							 final TenantContext tenantCtx)
		throws ClientMetadataConflictException {

		// The configuration, provider metadata and signing algorithm are all resolved per tenant
		// on every call. The resolved JWS algorithm then drives the state, code and access token
		// hash computations further down.
		IDTokenConfiguration idTokenConfig = IDTokenConfiguration.from(tenantCtx);
		OIDCProviderMetadata opMetadata = opMetadataFactory.compose(tenantCtx);
		JWSAlgorithm jwsAlg = new IDTokenAlgorithmResolver(opMetadata).resolveJWSAlg(clientInfo);

		Date now = new Date();

		// A lifetime of zero or less means the caller gave none, so the tenant's default lifetime
		// applies. A positive value is used as given, with no upper limit applied here.
		long lifetime = idTokenLifetime > 0 ? idTokenLifetime : idTokenConfig.defaultLifetime;
		Date exp = computeExpirationDate(now, lifetime);

		// When impersonating, sub carries the impersonated subject and the authenticated subject
		// goes into the act claim. validateIDTokenHint reverses this mapping, so the two must stay
		// in step.
		Subject subject = impersonatedSubject == null ? subjectAuth.getSubject() : impersonatedSubject;

		// The subject is passed through SubjectCodec, so pairwise clients receive an encoded sub.
		// The audience is always the single client ID of the requesting client.
		IDTokenClaimsSet claimsSet = new IDTokenClaimsSet(
			tenantCtx.getIssuer(),
			SubjectCodec.encode(subject, clientInfo.getOIDCMetadata(), tenantCtx),
			new Audience(clientInfo.getID().getValue()).toSingleAudienceList(),
			exp,
			now);

		// Add actor claim
		if (impersonatedSubject != null) {

			// The actor's subject is encoded in the same way as sub, so a pairwise client sees
			// both values under its own sector.
			JSONObject act = new Actor(SubjectCodec.encode(subjectAuth.getSubject(), clientInfo.getOIDCMetadata(), tenantCtx)).toJSONObject();

			claimsSet.setClaim("act", act);

			ProviderLoggers.AUTHZ.info("[OP1103]{} Created impersonated ID token spec: sub={} act.sub={} client_id={}",
				LogUtils.log(tenantCtx),
				impersonatedSubject,
				subjectAuth.getSubject(),
				LogSanitizer.sanitize(clientInfo.getID()));
		}

		claimsSet.setACR(subjectAuth.getACR());
		claimsSet.setAMR(subjectAuth.getAMRList());
		claimsSet.setNonce(authNonce);

		if (idTokenConfig.includeJWTID) {
			// Add JWT ID claim
			JWTID jti = new JWTID(8); // hard-coded length
			claimsSet.setClaim("jti", jti.getValue());
		}

		// EdDSA is given Ed25519 explicitly. The curve is passed only when the algorithm maps to
		// exactly one curve; otherwise it is null when the hashes are computed.
		Set<Curve> jwsCurves;
		if (JWSAlgorithm.EdDSA.equals(jwsAlg)) {
			jwsCurves = Collections.singleton(Curve.Ed25519);
		} else {
			jwsCurves = Curve.forJWSAlgorithm(jwsAlg);
		}
		Curve crv = (jwsCurves != null && jwsCurves.size() == 1) ? jwsCurves.iterator().next() : null;
		// s_hash is optional and needs both the tenant setting and a state. c_hash and at_hash are
		// added whenever a code or token is issued.
		if (idTokenConfig.includeStateHash && state != null) {
			StateHash stateHash = StateHash.compute(state, jwsAlg, crv);
			claimsSet.setStateHash(stateHash);
		}
		if (authzCode != null) {

			CodeHash codeHash = CodeHash.compute(authzCode, jwsAlg, crv);
			claimsSet.setCodeHash(codeHash);
		}
		if (accessToken != null) {
			// Add at_hash claim
			AccessTokenHash tokenHash = AccessTokenHash.compute(accessToken, jwsAlg, crv);
			claimsSet.setAccessTokenHash(tokenHash);
		}
		// auth_time is added when the caller asks for it or the client registration requires it.
		if (includeAuthTime || clientInfo.getOIDCMetadata().requiresAuthTime()) {
			claimsSet.setAuthenticationTime(Date.from(subjectAuth.getTime()));
		}
		// sid is only added when a session exists and the client registered for front- or
		// back-channel logout. The value is derived per client from the subject session ID.
		if (subjectSID != null &&
			(clientInfo.getOIDCMetadata().requiresFrontChannelLogoutSession() || clientInfo.getOIDCMetadata().requiresBackChannelLogoutSession())) {
			claimsSet.setSessionID(SessionIDGenerator.generate(clientInfo.getID(), subjectSID));
		}
		// Custom claims are applied last, so they override any claim of the same name set above,
		// including sub, aud or exp.
		if (MapUtils.isNotEmpty(customClaims)) {
			for (Map.Entry<String, Object> en: customClaims.entrySet()) {
				claimsSet.setClaim(en.getKey(), en.getValue());
			}
		}
		// additionalClaimNames are only recorded in the spec here; they are sourced later by
		// createIDTokenClaimsSet.
		return new IDTokenClaimsSpec(claimsSet, additionalClaimNames, claimsLocales, claimsData);
	}
	
	
	/**
	 * Creates the final ID token claims set by adding (or overriding)
	 * the claims sourced for the additional OIDC and other claims
	 * requested.
	 *
	 * @param clientInfo                 The OIDC client information.
	 *                                   Must not be {@code null}.
	 * @param claimsSpec                 The spec to create the ID
	 *                                   token claims set from. Must
	 *                                   not be {@code null}.
	 * @param subjectSessionIDSupplier   The subject session ID
	 *                                   supplier. Must not be
	 *                                   {@code null}.
	 * @param subjectSessionSupplier     The subject session supplier.
	 *                                   Must not be {@code null}.
	 * @param requestedScope             The resolved request scope,
	 *                                   {@code null} if not specified.
	 * @param tenantCtx                  The tenant context. Must not be
	 *                                   {@code null}.
	 *
	 * @return The ID token claims set.
	 */
	public IDTokenClaimsSet createIDTokenClaimsSet(final OIDCClientInformation clientInfo,
						       final IDTokenClaimsSpec claimsSpec,
						       final Supplier<SID> subjectSessionIDSupplier,
						       final Supplier<SubjectSession> subjectSessionSupplier,
						       final @Nullable Scope requestedScope,
						       final TenantContext tenantCtx) {

		// The ready claims from the spec are modified in place by putAll below.
		IDTokenClaimsSet claimsSet = claimsSpec.getReadyClaims();

		// The claims source is consulted only when there are extra claims to fetch. A null or
		// empty set skips it entirely.
		if (CollectionUtils.isNotEmpty(claimsSpec.getClaimsToSource())) {

			// Advanced claims source with UserInfo authZ and data
			try {
				UserInfo userInfo = claimsSource.getClaims(
					claimsSet.getSubject(),
					claimsSpec.getClaimsToSource(),
					claimsSpec.getClaimsToSourceLocales(),
					new ClaimsRequestContext(
						clientInfo.getID(),
						() -> clientInfo,
						clientRegistry,
						ClaimsTransport.ID_TOKEN,
						claimsSpec.getClaimsData(),
						null,
						null,
						subjectSessionIDSupplier,
						subjectSessionSupplier,
						requestedScope,
						tenantCtx));

				if (userInfo != null) {
					// Sourced UserInfo claims are merged over the ready claims and can replace any
					// of them with the same name.
					claimsSet.putAll(userInfo);
				}

			} catch (Exception e) {

				String msg = "Couldn't retrieve UserInfo claims for subject " + claimsSet.getSubject() + ": " + e.getMessage();

				ProviderLoggers.AUTHZ.error("[OP1101]{} {}", LogUtils.log(tenantCtx), msg, e);

				// When claims source errors are ignored, the token is still issued, but without
				// the sourced claims. The error is still logged above.
				if (! IDTokenConfiguration.from(tenantCtx).ignoreUserInfoError) {
					throw new ProviderException(msg, e);
				}
			}
		}

		// Suppliers are used so that the JSON serialisation only runs when trace logging is
		// enabled.
		ProviderLoggers.AUTHZ.trace("[OP1102]{} ID token claims set: {}", () -> LogUtils.log(tenantCtx), claimsSet.toJSONObject()::toJSONString);
		return claimsSet;
	}


	/**
	 * Creates a new ID token claims set.
	 *
	 * <p>This method combines the synchronous {@link #createIDTokenClaimsSpec}
	 * and {@link #createIDTokenClaimsSet(OIDCClientInformation, IDTokenClaimsSpec, Supplier, Supplier, Scope, TenantContext)}
	 * methods.
	 *
	 * @param clientInfo           The OIDC client information. Must not
	 *                             be {@code null}.
	 * @param subjectSID           The subject session identifier,
	 *                             {@code null} if not specified.
	 * @param subjectAuth          The subject authentication. Must not
	 *                             be {@code null}.
	 * @param impersonatedSubject  The impersonated subject, or
	 *                             {@code null} if not specified.
	 * @param idTokenLifetime      The ID token lifetime in seconds.
	 * @param includeAuthTime      {@code true} to include the time of
	 *                             end-user authentication.
	 * @param state                The state associated with the
	 *                             authentication, {@code null} if not
	 *                             specified.
	 * @param authNonce            The nonce specified in the
	 *                             authentication request, {@code null}
	 *                             if not specified.
	 * @param authzCode            The authorisation code, {@code null}
	 *                             if not issued.
	 * @param accessToken          The access token, {@code null} if
	 *                             not issued.
	 * @param claimsLocales        The preferred BCP 47 languages and
	 *                             scripts for the returned claims,
	 *                             {@code null} if not specified.
	 * @param claimsData           The claims data JSON object,
	 *                             {@code null} if not specified.
	 * @param subjectSession       The subject session.
	 * @param requestedScope       The resolved request scope,
	 *                             {@code null} if not specified.
	 * @param tenantCtx            The tenant context. Must not be
	 *                             {@code null}.
	 *
	 * @return The ID token claims set.
	 *
	 * @throws ClientMetadataConflictException If client metadata
	 *                                         conflict was detected.
	 */
	public IDTokenClaimsSet createIDTokenClaimsSet(final OIDCClientInformation clientInfo,
						       final @Nullable SID subjectSID,
						       final SubjectAuthentication subjectAuth,
						       final @Nullable Subject impersonatedSubject,
						       final long idTokenLifetime,
						       final boolean includeAuthTime,
						       final @Nullable State state,
						       final @Nullable Nonce authNonce,
						       final @Nullable AuthorizationCode authzCode,
						       final @Nullable AccessToken accessToken,
						       final @Nullable Set<String> additionalClaimNames,
						       final @Nullable List<LangTag> claimsLocales,
						       final @Nullable JSONObject customClaims,
						       final @Nullable JSONObject claimsData,
						       final @Nullable SubjectSession subjectSession,
						       final @Nullable Scope requestedScope,
						       final TenantContext tenantCtx)
		throws ClientMetadataConflictException {

		// Convenience path that chains spec creation and claims sourcing. The supplied session and
		// session ID are wrapped in constant suppliers.
		IDTokenClaimsSpec spec = createIDTokenClaimsSpec(
			clientInfo,
			subjectSID,
			subjectAuth,
			impersonatedSubject,
			idTokenLifetime,
			includeAuthTime,
			state,
			authNonce,
			authzCode,
			accessToken,
			additionalClaimNames,
			claimsLocales,
			customClaims,
			claimsData,
			tenantCtx);

		return createIDTokenClaimsSet(
			clientInfo,
			spec,
			() -> subjectSID,
			() -> subjectSession,
			requestedScope,
			tenantCtx);
	}


	/**
	 * Creates and optionally signs a new ID token.
	 *
	 * @param idTokenClaims The ID token claims. Must not be
	 *                      {@code null}.
	 * @param localSubject  The local subject. Must not be
	 *                      {@code null}.
	 * @param clientInfo    The client information. Must not be
	 *                      {@code null}.
	 * @param tenantCtx     The tenant context. Must not be
	 *                      {@code null}.
	 *
	 * @return The ID token signed or plain JWT.
	 *
	 * @throws ClientMetadataConflictException If client metadata
	 *                                         conflict was detected.
	 */
	public JWT createIDToken(final IDTokenClaimsSet idTokenClaims,
				 final Subject localSubject,
				 final OIDCClientInformation clientInfo,
				 final TenantContext tenantCtx)
		throws ClientMetadataConflictException {

		JWTClaimsSet jwtClaimsSet;

		try {
			// The OIDC claims set is converted to a generic JWT claims set through a JSON round
			// trip, so listeners and the minter see the same claims.
			jwtClaimsSet = JWTClaimsSet.parse(JSON.toJSON(idTokenClaims.toJSONObject()));

		} catch (ParseException e) {

			// Unexpected
			throw new ProviderException("Couldn't convert ID token claims set to JWT claims set: " + e.getMessage() + ": " + idTokenClaims.toJSONString(), e);
		}

		// Notify ID token issue listener, if any
		if (eventListener != null) {

			// The listener is called before the token is minted, so it is notified even if minting
			// then fails.
			eventListener.idTokenIssued(
				new IDTokenIssueEvent(this, jwtClaimsSet, localSubject),
				new EventContext() {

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
						return new ConfiguredJWTSigner(tenantCtx);
					}
				});

		}

		// The metric counts issue attempts. It is marked before mintJWT, so a failed signing still
		// increments it.
		idTokenIssues.mark();

		IDTokenConfiguration idTokenConfig = IDTokenConfiguration.from(tenantCtx);

		return jwtFacility.mintJWT(
			jwtClaimsSet,
			idTokenConfig.jwtType,
			idTokenConfig.includeX5C,
			clientInfo,
			new IDTokenAlgorithmResolver(opMetadataFactory.compose(tenantCtx)),
			tenantCtx);
	}

	
	/**
	 * Validates the specified ID token.
	 *
	 * @param idToken           The ID token to validate. Must not be
	 *                          {@code null}.
	 * @param clientInfoSupplier Supplies the OIDC client information.
	 *                          May initiate asynchronous resolution
	 *                          of the client metadata. Must not be
	 *                          {@code null}.
	 * @param tenantCtx         The tenant context. Must not be
	 *                          {@code null}.
	 *
	 * @return The ID token JWT claims set.
	 *
	 * @throws BadJWTException If validation of the ID token failed.
	 * @throws ClientMetadataConflictException If client metadata
	 *                                         conflict was detected.
	 * @throws GeneralException If a general processing error.
	 */
	@Override
	public IDTokenClaimsSet validateIDToken(final JWT idToken,
						final OIDCClientInformationSupplier clientInfoSupplier,
						final TenantContext tenantCtx)
		throws BadJWTException, ClientMetadataConflictException, GeneralException {

		// Unsigned ID tokens are rejected before any decryption or client resolution takes place.
		if (idToken instanceof PlainJWT) {
			throw new BadJWTException("Plain (alg=none) ID tokens are always deemed invalid");
		}

		SignedJWT signedIDToken;

		if (idToken instanceof SignedJWT) {

			signedIDToken = (SignedJWT) idToken;

		} else if (idToken instanceof EncryptedJWT encryptedJWT) {

			// Validate content type
			if (! "JWT".equalsIgnoreCase(encryptedJWT.getHeader().getContentType())) {
				throw new BadJWTException("Cannot decrypt ID token: The JWT content type (cty) header must be set to \"JWT\"");
			}

			// Decrypt according to the JWE algorithm family
			if (JWEAlgorithm.Family.SYMMETRIC.contains(encryptedJWT.getHeader().getAlgorithm())) {

				// Symmetric decryption needs the client secret, so the client must already be
				// known. It cannot be resolved later from the claims, because the claims are still
				// encrypted.
				if (clientInfoSupplier.requiresIDTokenClaimsSet()) {
					throw new BadJWTException("Cannot decrypt symmetrically encrypted ID token: A client_id must be supplied");
				}

				Secret clientSecret = clientInfoSupplier.get().getSecret();

				if (clientSecret == null || clientSecret.expired()) {
					throw new BadJWTException("Cannot decrypt symmetrically encrypted ID token: The client has no client_secret, or its client_secret has expired");
				}

				// Decrypt the ID token with the client secret
				jwtFacility.decryptJWTSymmetric(encryptedJWT, clientSecret);

			} else if (JWEAlgorithm.Family.ASYMMETRIC.contains(encryptedJWT.getHeader().getAlgorithm())) {
				// Decrypt the ID token
				jwtFacility.decryptJWTAsymmetric(encryptedJWT, tenantCtx);
			} else {
				throw new BadJWTException("Unsupported JWE algorithm: " + encryptedJWT.getHeader().getAlgorithm());
			}

			assert JWEObject.State.DECRYPTED.equals(encryptedJWT.getState());

			// The decrypted payload must be a nested signed JWT. An encrypted token that is not
			// nested is rejected.
			signedIDToken = encryptedJWT.getPayload().toSignedJWT();
			if (signedIDToken == null) {
				throw new BadJWTException("Invalid ID token: Invalid encrypted JWT payload");
			}

		} else {
			// Assertion error
			throw new ProviderException("Assertion error");
		}

		// HMAC-signed tokens are rejected before the client is resolved or the signature checked.
		if (JWSAlgorithm.Family.HMAC_SHA.contains(signedIDToken.getHeader().getAlgorithm())) {
			throw new BadJWTException("HMAC secured (alg=HS*) ID tokens are always deemed invalid");
		}

		// See if we need to extract the claims set before validating the ID token signature
		IDTokenClaimsSet idTokenClaimsSet = null;  // may be required to resolve the client

		// When the client is not known upfront, it is resolved from the claims, which are
		// unverified at this point. Only after resolution can the expected algorithm and
		// verification keys be chosen.
		if (clientInfoSupplier.requiresIDTokenClaimsSet()) {
			idTokenClaimsSet = parseIDTokenClaimsSet(signedIDToken);
			clientInfoSupplier.resolveWithIDTokenClaimsSet(idTokenClaimsSet, tenantCtx);
		}

		// Validate the JWS algorithm is registered by the client
		JWSAlgorithm expectedJWSAlg = new IDTokenAlgorithmResolver(opMetadataFactory.compose(tenantCtx)).resolveJWSAlg(clientInfoSupplier.get());

		Algorithm alg = signedIDToken.getHeader().getAlgorithm();
		// The header algorithm must equal the one resolved for the client, so the token cannot
		// pick a different algorithm of its own.
		if (! expectedJWSAlg.equals(alg)) {
			throw new BadJWTException("Unexpected ID token JWS algorithm " + alg + ", the client " + clientInfoSupplier.get().getID() + " is registered for " + expectedJWSAlg);
		}

		// Check signature
		boolean validSignature = jwtFacility.verifyJWT(signedIDToken, clientInfoSupplier.get(), tenantCtx);

		if (! validSignature) {
			throw new BadJWTException("Invalid ID token signature");
		}

		// The claims are only parsed here when they were not already parsed for client resolution.
		if (idTokenClaimsSet == null) {
			idTokenClaimsSet = parseIDTokenClaimsSet(signedIDToken);
		}
		
		// Check authorisation server is the issuer
		if (! tenantCtx.getIssuer().equals(idTokenClaimsSet.getIssuer())) {
			// The issuer check uses a GeneralException rather than a BadJWTException.
			throw new GeneralException("Unexpected ID token issuer: " + idTokenClaimsSet.getIssuer());
		}

		return idTokenClaimsSet;
	}


	/**
	 * Validates the specified ID Token hint.
	 *
	 * @param idTokenHint          The ID Token hint. Must not be
	 *                             {@code null}.
	 * @param clientInfoSupplier   The OIDC client information.
	 *                             Supplies the client metadata and
	 *                             may initiate asynchronous
	 *                             resolution of the client metadata.
	 *                             Must not be {@code null}.
	 * @param tenantCtx            The tenant context. Must not be
	 *                             {@code null}.
	 *
	 * @return The hinted subject.
	 *
	 * @throws BadJWTException              If validation of the ID token
	 *                                      hint failed.
	 * @throws ClientMetadataConflictException If client metadata
	 *                                         conflict was detected.
	 * @throws GeneralException             If the ID token was invalid
	 *                                      or an processing error
	 *                                      occurred.
	 */
	@Override
	public HintedSubject validateIDTokenHint(final JWT idTokenHint,
						 final OIDCClientInformationSupplier clientInfoSupplier,
						 final TenantContext tenantCtx)
		throws BadJWTException, ClientMetadataConflictException, GeneralException {

		// Parse, decrypt and verify signature of ID token hint
		IDTokenClaimsSet idTokenClaimsSet = validateIDToken(idTokenHint, clientInfoSupplier, tenantCtx);

		// The hint must have been issued to the requesting client, so it must list that client in
		// its audience.
		if (! idTokenClaimsSet.getAudience().contains(new Audience(clientInfoSupplier.get().getID()))) {
			throw new GeneralException("ID token audience doesn't contain expected client ID");
		}

		Subject authenticatedSubject, impersonatedSubject;

		// A present act claim means the hint was issued under impersonation. sub then holds the
		// impersonated subject and act.sub holds the authenticated one, mirroring
		// createIDTokenClaimsSpec.
		if (idTokenClaimsSet.getClaim("act") == null) {
			// Regular ID token, no impersonation
			authenticatedSubject = idTokenClaimsSet.getSubject();
			impersonatedSubject = null;
		} else {
			// Impersonation
			authenticatedSubject = Actor.parseTopLevel(idTokenClaimsSet.toJSONObject()).getSubject();
			impersonatedSubject = idTokenClaimsSet.getSubject();
		}

		// Both subjects are decoded back to local subjects. A subject that does not decode is
		// returned unchanged, so public subjects pass through.
		return new HintedSubject(
			SubjectCodec.decode(authenticatedSubject, CachingJWKSetLoader.loadForOP(tenantCtx)),
			impersonatedSubject != null ? SubjectCodec.decode(impersonatedSubject, CachingJWKSetLoader.loadForOP(tenantCtx)) : null);
	}


	/**
	 * Parses an ID token claims set from the provided JWT.
	 *
	 * @param idTokenHint The JWT. Must not be {@code null}.
	 *
	 * @return The claims set.
	 *
	 * @throws BadJWTException If the JWT doesn't contain a valid ID
	 *                         token claims set.
	 */
	private static IDTokenClaimsSet parseIDTokenClaimsSet(final JWT idTokenHint)
		throws BadJWTException {

		try {
			// Any failure, including missing required ID token claims, is reported as a
			// BadJWTException.
			return new IDTokenClaimsSet(idTokenHint.getJWTClaimsSet());

		} catch (Exception e) {

			throw new BadJWTException("Couldn't parse JWT claims set of ID token: " + e.getMessage(), e);
		}
	}
}
