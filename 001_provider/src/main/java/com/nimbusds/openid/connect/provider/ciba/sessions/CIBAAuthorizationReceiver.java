/*
 * Turns a CIBA authorisation, delivered together with decoded callback token claims, into an
 * Authorization record saved in the authorisation store. receive first derives the auth_req_id and
 * the remaining lifetime from the token claims. It then checks that the client is registered for
 * the CIBA grant, takes the subject authentication either from a named NIA subject session or from
 * the authorisation itself, and checks the subject against the token's subject hash. An ID token
 * is created only for openid scope, and the record is stored with the token's remaining lifetime
 * as its expiry, which computeRemainingLifeTimeSeconds supplies.
 */
package com.nimbusds.openid.connect.provider.ciba.sessions;

import com.nimbusds.authzstore.Authorization;
import com.nimbusds.authzstore.AuthorizationStore;
import com.nimbusds.jwt.JWT;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.ciba.AuthRequestID;
import com.nimbusds.oauth2.sdk.token.BearerTokenError;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.ciba.codecs.CallbackTokenCodec;
import com.nimbusds.openid.connect.provider.common.CustomErrors;
import com.nimbusds.openid.connect.provider.idtoken.IDTokenFactory;
import com.nimbusds.openid.connect.provider.jwt.ClientMetadataConflictException;
import com.nimbusds.openid.connect.provider.reg.ReadOnlyClientRegistry;
import com.nimbusds.openid.connect.sdk.OIDCScopeValue;
import com.nimbusds.openid.connect.sdk.claims.ClaimsTransport;
import com.nimbusds.openid.connect.sdk.claims.IDTokenClaimsSet;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.sessionstore.SessionContext;
import com.nimbusds.sessionstore.SubjectAuthentication;
import com.nimbusds.sessionstore.SubjectSession;
import com.nimbusds.sessionstore.SubjectSessionStore;
import com.nimbusds.sessionstore.impl.id.SIDGenerator;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.utils.LogUtils;

import java.time.Duration;
import java.time.Instant;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;

/**
 * CIBA authorisation receiver.
 *
 * <p>This class is thread-safe.
 */
@ThreadSafe
public class CIBAAuthorizationReceiver {
    
    
    /**
     * The client registry.
     */
    private final ReadOnlyClientRegistry clientRegistry;
    
    
    /**
     * The ID Token factory.
     */
    private final IDTokenFactory idTokenFactory;
    
    
    /**
     * The authorisation store.
     */
    private final AuthorizationStore authzStore;
    
    
    /**
     * The subject session store.
     */
    private final SubjectSessionStore sessionStore;
    
    
    /**
     * Creates a new CIBA authorisation receiver.
     *
     * @param clientRegistry The client registry. Must not be {@code null}.
     * @param idTokenFactory The ID Token factory. Must not be {@code null}.
     * @param authzStore     The authorisation store. Must not be
     *                       {@code null}.
     * @param sessionStore   The subject session store. Must not be
     *                       {@code null}.
     */
    public CIBAAuthorizationReceiver(final ReadOnlyClientRegistry clientRegistry,
                                     final IDTokenFactory idTokenFactory,
                                     final AuthorizationStore authzStore,
                                     final SubjectSessionStore sessionStore) {
        // A missing dependency fails here with a NullPointerException at construction rather than
        // partway through receive.
        this.clientRegistry = Objects.requireNonNull(clientRegistry);
        this.idTokenFactory = Objects.requireNonNull(idTokenFactory);
        this.authzStore = Objects.requireNonNull(authzStore);
        this.sessionStore = Objects.requireNonNull(sessionStore);
    }
    
    
    /**
     * Receives a CIBA authorisation and saves it in the authorisation
     * store.
     *
     * @param cibaAuthZ          The CIBA authorisation to receive. Must not
     *                           be {@code null}.
     * @param callbackTokenClaims The callback token claims. Must not be
     *                           {@code null}.
     * @param tenantCtx The tenant context. Must not be {@code null}.
     *
     * @throws GeneralException On an invalid or expired callback token, CIBA
     *                          authorisation or unregistered client.
     */
    public void receive(final CIBAAuthorization cibaAuthZ,
                        final CallbackTokenCodec.Claims callbackTokenClaims,
                        final TenantContext tenantCtx)
            throws GeneralException {
        
        // Reconstruct auth_req_id
        AuthRequestID authRequestID =
                authzStore
                        .getGenericCodeGenerator()
                        .applyHMAC(
                                callbackTokenClaims.key(),
                                callbackTokenClaims.clientID(),
                                callbackTokenClaims.exp(),
                                tenantCtx)
                        .toAuthRequestID();
        
        // Compute remaining lifetime
        long lifetimeSeconds = computeRemainingLifeTimeSeconds(callbackTokenClaims.exp());
        
        // The lifetime is the whole seconds left until the token's exp, or -1 once exp has passed,
        // and anything under one second is rejected before any registry or session lookup; for
        // example, an exp 0.6 s ahead gives 0 and is treated as expired.
        if (lifetimeSeconds < 1) {
            throw new GeneralException(BearerTokenError.INVALID_TOKEN.setDescription("Expired token"));
        }
        
        // The client ID comes from the callback token claims, not from the CIBA authorisation, so
        // the token decides whose registration is checked.
        OIDCClientInformation clientInfo = clientRegistry.getClient(callbackTokenClaims.clientID(), tenantCtx);
        
        if (clientInfo == null) {
            throw new GeneralException(CustomErrors.INVALID_CLIENT_ID);
        }
        
        // A registered client is still refused unless its metadata lists the CIBA grant type.
        if (!clientInfo.getMetadata().getGrantTypes().contains(GrantType.CIBA)) {
            throw new GeneralException(
                    OAuth2Error.INVALID_REQUEST.setDescription(
                            "The client is not registered for " + GrantType.CIBA.getValue()
                    )
            );
        }
        
        SubjectSession niaSession;
        SubjectAuthentication subjectAuth;
        
        // With a subject session ID, the subject is always the session's subject and
        // cibaAuthZ.sub() is ignored; without one, every authentication value comes from cibaAuthZ
        // alone.
        if (cibaAuthZ.subjectSID() != null) {
            // Authorised for specific NIA session
            niaSession = sessionStore.get(cibaAuthZ.subjectSID(), SessionContext.NIA, true, tenantCtx);
            
            // A session ID the store can't resolve fails with the same error as one that doesn't
            // match the token's hash below.
            if (niaSession == null) {
                throw new GeneralException(CustomErrors.INVALID_SUBJECT_SESSION_ID);
            }
            
            // This check runs only when the token carries a SID key hash, and the hash is compared
            // with the key extracted from the session ID, not with the whole ID.
            if (callbackTokenClaims.sidKeyHash() != null &&
                ! CallbackTokenCodec.isValidHash(SIDGenerator.extractSIDKey(cibaAuthZ.subjectSID()), callbackTokenClaims.sidKeyHash())) {
                
                ProviderLoggers.CIBA.info("[OP6810]{} Subject session ID doesn't match callback token: client_id={} sub={} sid_key={}",
                        LogUtils.log(tenantCtx), clientInfo.getID(), niaSession.getSubject(), SIDGenerator.extractSIDKey(cibaAuthZ.subjectSID()));
                
                throw new GeneralException(CustomErrors.INVALID_SUBJECT_SESSION_ID);
            }
            
            // Auth time, ACR and AMR list each come from cibaAuthZ, and the session's own
            // authentication value is used only where that field is null.
            subjectAuth = new SubjectAuthentication(
                    niaSession.getSubject(),
                    cibaAuthZ.authTime() != null ? cibaAuthZ.authTime() : niaSession.getSubjectAuthentication().getTime(),
                    cibaAuthZ.acr() != null ? cibaAuthZ.acr() : niaSession.getSubjectAuthentication().getACR(),
                    cibaAuthZ.amrList() != null ? cibaAuthZ.amrList() : niaSession.getSubjectAuthentication().getAMRList());
                    
        } else  {
            subjectAuth = new SubjectAuthentication(
                    cibaAuthZ.sub(),
                    cibaAuthZ.authTime(),
                    cibaAuthZ.acr(),
                    cibaAuthZ.amrList());
            
            // In this branch a null session is passed on to the ID token factory.
            niaSession = null;
        }
        
        // Check the subject matches the subject hash in the callback token
        if (! CallbackTokenCodec.isValidHash(subjectAuth.getSubject(), callbackTokenClaims.subHash())) {
            throw new GeneralException(OAuth2Error.INVALID_REQUEST.setDescription("Subject must match callback token subject"));
        }
        
        JWT idToken = null;
        
        // A null scope, or one without openid, yields no ID token, and the stored ID token string
        // is then null.
        if (cibaAuthZ.scope() != null && cibaAuthZ.scope().contains(OIDCScopeValue.OPENID)) {
            
            // Issue ID Token
            
            Set<String> claimsInIDToken = null;
            
            // Claim names go into the ID token only with ID token transport; with UserInfo
            // transport they are stored on the authorisation instead.
            if (cibaAuthZ.claimsSpec().getTransport().equals(ClaimsTransport.ID_TOKEN)) {
                claimsInIDToken = cibaAuthZ.claimsSpec().getNames();
            }
            
            try {
                IDTokenClaimsSet idTokenClaimsSet = idTokenFactory.createIDTokenClaimsSet(
                        clientInfo,
                        cibaAuthZ.subjectSID(),
                        subjectAuth,
                        null,
                        cibaAuthZ.idTokenSpec().getLifetime(),
                        false,
                        null,
                        null,
                        null,
                        null,
                        claimsInIDToken,
                        cibaAuthZ.claimsSpec().getLocales(),
                        cibaAuthZ.claimsSpec().getPresetIDTokenClaims(),
                        cibaAuthZ.claimsSpec().getData(),
                        niaSession,
                        cibaAuthZ.scope(),
                        tenantCtx);
                
                idToken = idTokenFactory.createIDToken(
                        idTokenClaimsSet,
                        subjectAuth.getSubject(),
                        clientInfo,
                        tenantCtx);
                
            } catch (ClientMetadataConflictException e) {
                // A client metadata conflict becomes a GeneralException whose description has the
                // conflict message appended.
                throw new GeneralException(CustomErrors.CLIENT_METADATA_CONFLICT.appendDescription(": " + e.getMessage()));
            }
        }
        
        // Finally build and put authorisation in store
        Authorization authz = new Authorization(subjectAuth.getSubject(), callbackTokenClaims.clientID());
        authz.setIssuer(tenantCtx.getIssuer());
        // The issue date is the moment of receipt, not the subject's authentication time.
        authz.setIssueDate(Instant.now());
        // Authorisations saved here are never long-lived and never issue a refresh token.
        authz.setLongLived(false);
        authz.setScope(cibaAuthZ.scope());
        authz.setIssuesRefreshToken(false);
        authz.setAudienceList(cibaAuthZ.accessTokenSpec().getAudience());
        authz.setAccessTokenLifetime(cibaAuthZ.accessTokenSpec().getLifetime());
        authz.setAccessTokenEncoding(cibaAuthZ.accessTokenSpec().getEncoding());
        // Encryption of self-contained access tokens is off when the spec leaves it unset.
        authz.setIssuesEncryptedAccessToken(cibaAuthZ.accessTokenSpec().getEncryptSelfContained().orElse(false));
        authz.setAccessTokenSubjectType(cibaAuthZ.accessTokenSpec().getSubjectType());
        authz.setIDTokenString(idToken != null ? idToken.serialize() : null);
        authz.setPresetUserInfoClaims(cibaAuthZ.claimsSpec().getPresetUserInfoClaims());
        // Claim names are set here only for UserInfo transport, matching the ID token case above,
        // so under either transport they are kept in just one place.
        authz.setClaimNames(cibaAuthZ.claimsSpec().getTransport().equals(ClaimsTransport.USERINFO) ? cibaAuthZ.claimsSpec().getNames() : null);
        authz.setClaimsLocales(cibaAuthZ.claimsSpec().getLocales());
        authz.setClaimsData(cibaAuthZ.claimsSpec().getData());
        authz.setData(cibaAuthZ.data());
        
        // The record is keyed by the auth_req_id rebuilt from the token's key, client ID and
        // expiry, and it expires after the same remaining lifetime, so it lasts no longer than the
        // callback token.
        authzStore.put(authRequestID, authz, lifetimeSeconds, tenantCtx);
    }
    
    
    /**
     * Returns -1 once now is past exp, otherwise the whole seconds left, truncated and measured
     * from a single clock reading; an exp exactly at now gives 0, and an exp 90.7 s ahead gives
     * 90.
     */
    static long computeRemainingLifeTimeSeconds(final Instant exp) {
        Instant now = Instant.now();
        if (now.isAfter(exp)) {
            return -1;
        }
        return Duration.between(now, exp).getSeconds();
    }
}
