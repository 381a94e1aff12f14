package com.nimbusds.openid.connect.provider.token.client;

import com.nimbusds.oauth2.sdk.TokenRequest;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.clientauth.ClientAuthenticator;
import com.nimbusds.openid.connect.provider.clientauth.ClientDetails;
import com.nimbusds.openid.connect.provider.clientauth.ClientResolver;
import com.nimbusds.openid.connect.provider.clientauth.ClientType;
import com.nimbusds.openid.connect.provider.clientauth.RandomClientAuthenticationID;
import com.nimbusds.openid.connect.provider.clientauth.SanitizedInvalidClientException;
import com.nimbusds.openid.connect.provider.common.request.context.RequestContext;
import com.nimbusds.openid.connect.provider.reg.ReadOnlyClientRegistry;
import com.nimbusds.openid.connect.provider.spi.clientauth.ClientAuthenticationID;
import com.nimbusds.tenants.manager.utils.LogUtils;

import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.util.Supplier;

/**
 * Token endpoint client resolver.
 *
 * <p><b>Note:</b> Clients that don't identify themselves are accepted
 * only for grant types that don't require a {@code client_id}.
 */
@ThreadSafe
public class TokenEndpointClientResolver extends ClientResolver {


	/**
	 * Creates a new token endpoint client resolver with support of public 
	 * clients.
	 *
	 * @param clientReg           The client registry. Must not be
	 *                            {@code null}.
	 * @param clientAuthenticator The client authenticator. Must not be
	 *                            {@code null}.
	 */
	public TokenEndpointClientResolver(final ReadOnlyClientRegistry clientReg,
			                   final ClientAuthenticator clientAuthenticator) {
		// The null argument and the two true flags go to the base resolver as shown; the
		// constructor's doc says public clients are supported, so only the unidentified case is
		// screened afterwards in resolve.
		super(clientReg, null, clientAuthenticator, true, true);
	}
	
	
	/**
	 * Resolves the client for the specified token request and request
	 * context.
	 *
	 * @param tokenRequest The token request in the parsed form. Must not
	 *                     be {@code null}.
	 * @param requestCtx   The context of the underlying HTTP request.
	 *                     Must not be {@code null}.
	 *
	 * @return The resolved and authenticated client.
	 *
	 * @throws SanitizedInvalidClientException Found client authentication 
	 *                                         credentials but failed to
	 *                                         authenticate the client;
	 *                                         or the client didn't
	 *                                         identify itself and the
	 *                                         grant type requires a
	 *                                         client ID.
	 */
	public ClientDetails resolve(final TokenRequest tokenRequest,
				     final RequestContext requestCtx)
		throws SanitizedInvalidClientException {
		
		// One fresh random ID per request ties together the log line and the error sent back, so
		// the two can be matched without exposing client details.
		ClientAuthenticationID clientAuthID = new RandomClientAuthenticationID();
		
		ClientDetails clientDetails = resolve(
			new TokenEndpointClientIDResolver(tokenRequest),
			tokenRequest.getClientAuthentication(), clientAuthID, requestCtx, ProviderLoggers.TOKEN
		);
		
		// Authentication alone may succeed for a client that never named itself; the grant type
		// then decides whether that is acceptable.
		if (ClientType.UNIDENTIFIED.equals(clientDetails.getType()) &&
                    tokenRequest.getAuthorizationGrant().getType().requiresClientID()) {
			// Suppliers defer formatting, so the request context and grant type are only rendered
			// when info logging is enabled.
			ProviderLoggers.TOKEN.info("[OP6202]{} Invalid client: Client didn't identify itself: grant_type={} client_auth_id={}",
				new Supplier[]{
					() -> LogUtils.log(requestCtx),
					tokenRequest.getAuthorizationGrant()::getType,
					clientAuthID::getValue
				}
			);
			// The exception carries only the random ID, so the response reveals nothing beyond
			// what the log can be joined on.
			throw new SanitizedInvalidClientException(clientAuthID);
		}
		
		return clientDetails;
	}
}
