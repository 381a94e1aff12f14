package com.nimbusds.openid.connect.provider.authz.resolvers;

import com.nimbusds.common.log.LogSanitizer;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.proc.BadJWTException;
import com.nimbusds.oauth2.sdk.AuthorizationRequest;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.authz.GeneralExceptionWithClientInfo;
import com.nimbusds.openid.connect.provider.idtoken.HintedSubject;
import com.nimbusds.openid.connect.provider.idtoken.IDTokenHintValidator;
import com.nimbusds.openid.connect.provider.jwt.ClientMetadataConflictException;
import com.nimbusds.openid.connect.sdk.AuthenticationRequest;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.utils.LogUtils;

import java.util.Objects;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Resolves the subject hinted by the {@code id_token_hint} of an OpenID
 * authentication request.
 */
@ThreadSafe
public class HintedSubjectResolver {
	
	
	/**
	 * The ID token hint validator.
	 */
	private final IDTokenHintValidator idTokenHintValidator;
	
	
	/**
	 * Creates a new hinted subject resolver.
	 *
	 * @param idTokenHintValidator The ID token hint validator. Must not
	 *                             be {@code null}.
	 */
	public HintedSubjectResolver(final IDTokenHintValidator idTokenHintValidator) {
		this.idTokenHintValidator = Objects.requireNonNull(idTokenHintValidator);
	}
	
	
	/**
	 * Resolves the subject hinted by the ID token hint of the specified
	 * request.
	 *
	 * @param authzRequest The authorisation request. Must not be
	 *                     {@code null}.
	 * @param clientInfo   The registered client information. Must not
	 *                     be {@code null}.
	 * @param tenantCtx    The tenant context. Must not be {@code null}.
	 *
	 * @return The hinted subject, {@code null} if the request is not an
	 *         OpenID authentication request or has no ID token hint.
	 *
	 * @throws GeneralException If the ID token hint is invalid.
	 */
	public @Nullable HintedSubject resolve(final AuthorizationRequest authzRequest,
					       final OIDCClientInformation clientInfo,
					       final TenantContext tenantCtx)
		throws GeneralException {
		
		if (! (authzRequest instanceof AuthenticationRequest)) {
			return null;
		}
		
		JWT idTokenHint = ((AuthenticationRequest) authzRequest).getIDTokenHint();
		if (idTokenHint == null) {
			return null;
		}
		
		try {
			return idTokenHintValidator.validateIDTokenHint(idTokenHint, () -> clientInfo, tenantCtx);
			
		} catch (BadJWTException | GeneralException | ClientMetadataConflictException e) {
			
			ProviderLoggers.AUTHZ.info("[OP1204]{} Invalid id_token_hint: client_id={} {}",
				LogUtils.log(tenantCtx),
				LogSanitizer.sanitize(clientInfo.getID()),
				e.getMessage());
			
			String msg = "Invalid ID token hint";
			throw new GeneralExceptionWithClientInfo(
				msg + ": " + e.getMessage(),
				OAuth2Error.INVALID_REQUEST.setDescription(msg),
				clientInfo,
				authzRequest.getRedirectionURI(),
				authzRequest.impliedResponseMode(),
				authzRequest.getState());
		}
	}
}
