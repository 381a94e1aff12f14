package com.nimbusds.openid.connect.provider.token.grants;

import com.nimbusds.authzstore.AuthorizationStore;
import com.nimbusds.authzstore.TokenBinding;
import com.nimbusds.authzstore.spi.TokenEncoderSPIContext;
import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.TokenErrorResponse;
import com.nimbusds.oauth2.sdk.TokenResponse;
import com.nimbusds.oauth2.sdk.ciba.CIBAGrant;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.token.Tokens;
import com.nimbusds.openid.connect.provider.clientauth.ClientDetails;
import com.nimbusds.openid.connect.provider.common.request.context.RequestContext;
import com.nimbusds.openid.connect.provider.idtoken.IDTokenFactory;
import com.nimbusds.openid.connect.provider.spi.events.SubjectAuthAndConsentEventListener;
import com.nimbusds.openid.connect.provider.token.ExtractedTokenRequestParameters;
import com.nimbusds.sessionstore.SubjectSessionStore;

import java.util.concurrent.atomic.AtomicReference;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Client Initiated Backchannel Authentication (CIBA) Grant handler.
 *
 * <p>Related specifications:
 *
 * <ul>
 *     <li>OpenID Connect Client-Initiated Backchannel Authentication
 *         (CIBA) Flow
 * </ul>
 */
@ThreadSafe
public class CIBAGrantHandler extends SubjectSessionBasedGrantHandler<CIBAGrant> {


	/**
	 * Creates a new CIBA grant handler.
	 *
	 * @param authzStore        The authorisation store. Must not be
	 *                          {@code null}.
	 * @param subjectSessionStore The subject session store. Must not be
	 *                          {@code null}.
	 * @param idTokenFactory    The ID token factory. Must not be
	 *                          {@code null}.
	 * @param eventListener     The subject authentication and consent
	 *                          event listener. May be {@code null}.
	 */
	public CIBAGrantHandler(final AuthorizationStore authzStore,
				final SubjectSessionStore subjectSessionStore,
				final IDTokenFactory idTokenFactory,
				@Nullable final SubjectAuthAndConsentEventListener eventListener) {
		super(authzStore, subjectSessionStore, idTokenFactory, eventListener);
	}

	
	@Override
	public TokenResponse process(final CIBAGrant ciba,
				     final ExtractedTokenRequestParameters tokenRequestParams,
				     final ClientDetails clientDetails,
				     final RequestContext requestCtx) {
		ClientID clientID = clientDetails.getInfo().getID();
		
		AtomicReference<ErrorObject> errorCapture = new AtomicReference<>();
		
		// The store reports the reason for a failed exchange through errorCapture instead of
		// throwing, and signals failure by returning null tokens.
		Tokens tokens = getAuthorizationStore().exchange(clientID, ciba, errorCapture,
			new TokenBinding(
				requestCtx.getClientX509CertificateConfirmation(),
				requestCtx.getVerifiedJWKThumbprintConfirmation(),
				false
			),
			new TokenEncoderSPIContext(clientDetails.getInfo(), getAdvancedClaimsSource()),
			requestCtx
		);
		
		// Only a null result means failure; the captured error is read after the call, so it must
		// have been set by the store on that path.
		if (tokens == null) {
			return new TokenErrorResponse(errorCapture.get());
		}
		
		// No device secret applies to CIBA, hence the null argument.
		return completeProcess(clientDetails, tokens, null, requestCtx);
	}
}
