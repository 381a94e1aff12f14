package com.nimbusds.openid.connect.provider.logout.channel.front;

import com.nimbusds.common.id.SID;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.util.StringUtils;
import com.nimbusds.oauth2.sdk.util.URIUtils;
import com.nimbusds.oauth2.sdk.util.URLUtils;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.idtoken.SessionIDGenerator;
import com.nimbusds.openid.connect.provider.reg.ReadOnlyClientRegistry;
import com.nimbusds.openid.connect.sdk.claims.SessionID;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.sessionstore.SubjectSession;
import com.nimbusds.tenants.manager.TenantContext;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Front-channel logout URI resolver.
 */
public class FrontChannelLogoutURIResolver {
	
	
	/**
	 * The client registry.
	 */
	private final ReadOnlyClientRegistry clientRegistry;

	
	/**
	 * Creates a new front-channel logout URI resolver.
	 */
	public FrontChannelLogoutURIResolver(final ReadOnlyClientRegistry clientRegistry) {
		
		assert (clientRegistry != null);
		this.clientRegistry = clientRegistry;
	}
	
	
	/**
	 * Resolves the front-channel logout URI for the specified client
	 * registration, with optional session ID ({@code sid}) and issuer
	 * ({@code iss}) parameters.
	 *
	 * @param clientID   The client ID, {@code null} if none.
	 * @param subjectSID The logged-in subject session identifier. Must not
	 *                   be {@code null}.
	 * @param tenantCtx  The tenant context. Must not be {@code null}.
	 *
	 * @return The front-channel logout URI to redirect to, {@code null}
	 *         if none.
	 */
	public @Nullable URI resolveURI(final @Nullable ClientID clientID,
					final SID subjectSID,
					final TenantContext tenantCtx) {
		
		// Without a client there is no registration to look up, so no front-channel logout URI can
		// be resolved.
		if (clientID == null) {
			return null;
		}
		
		OIDCClientInformation clientInfo = clientRegistry.getClient(clientID, tenantCtx);
		if (clientInfo == null) {
			// An unknown or removed client is skipped instead of failing the whole logout.
			return null;
		}
		
		URI frontChannelURI = clientInfo.getOIDCMetadata().getFrontChannelLogoutURI();
		if (frontChannelURI == null) {
			return null;
		}
		
		SessionID sessionID = null;
		
		// The sid is derived from the client ID and subject session, so each relying party gets
		// its own sid value.
		if (clientInfo.getOIDCMetadata().requiresFrontChannelLogoutSession()) {
			sessionID = SessionIDGenerator.generate(clientID, subjectSID);
		}
		
		// The tenant issuer goes out as "iss" next to "sid", and composeFrontChannelLogoutURI adds
		// both or neither.
		return composeFrontChannelLogoutURI(frontChannelURI, tenantCtx.getIssuer(), sessionID);
	}
	
	
	/**
	 * Resolves the front-channel logout URIs for the subject session
	 * relying parties.
	 *
	 * @param subjectSID     The logged-in subject session identifier.
	 *                       Must not be {@code null}.
	 * @param subjectSession The logged-in subject session. Must not be
	 *                       {@code null}.
	 * @param tenantCtx      The tenant context. Must not be {@code null}.
	 *
	 * @return The front-channel logout URIs for the relying parties of the
	 *         subject session, with optional session ID ({@code sid}) and
	 *         issuer ({@code iss}) parameters.
	 */
	public Set<URI> resolveURIs(final SID subjectSID,
				    final SubjectSession subjectSession,
				    final TenantContext tenantCtx) {
		
		// A set, so two clients that resolve to the same URI with the same parameters produce one
		// logout request.
		Set<URI> logoutURIs = new HashSet<>();
		
		for (ClientID clientID: subjectSession.getRelyingParties()) {
		
			URI logoutURIWithParams = resolveURI(clientID, subjectSID, tenantCtx);
			
			if (logoutURIWithParams != null) {
				logoutURIs.add(logoutURIWithParams);
			}
		}
		
		return logoutURIs;
	}
	
	
	/**
	 * Composes a front channel logout URI with (optional) session ID
	 * ({@code sid}) and issuer ({@code iss}) query parameters.
	 *
	 * @param baseURI   The base front-channel logout URI, its existing
	 *                  query parameters are retained. Must not be
	 *                  {@code null}.
	 * @param issuer    The issuer identifier, used only if a session ID
	 *                  is specified.
	 * @param sessionID The session ID, or {@code null} if not requested.
	 *
	 * @return The fully specified front-channel logout URI.
	 */
	static URI composeFrontChannelLogoutURI(final URI baseURI,
						final Issuer issuer,
						final @Nullable SessionID sessionID) {
		
		// The existing query of the registered URI is kept, and any "sid" or "iss" it already has
		// is replaced below.
		Map<String,List<String>> queryParams = URLUtils.parseParameters(baseURI.getQuery());
		
		if (sessionID != null) {
			queryParams.put("sid", Collections.singletonList(sessionID.getValue()));
			queryParams.put("iss", Collections.singletonList(issuer.getValue()));
		}
		
		String query = URLUtils.serializeParameters(queryParams);
		
		try {
			URI finalBaseURI = URIUtils.getBaseURI(baseURI);
			
			// With no parameters left, no bare trailing "?" is appended.
			if (StringUtils.isNotBlank(query)) {
				return new URI(finalBaseURI + "?" + query);
			} else {
				return finalBaseURI;
			}
			
		} catch (URISyntaxException e) {
			// A syntax error here means the registered URI could not be rebuilt, and it is raised
			// as an unchecked provider exception.
			throw new ProviderException(e.getMessage(), e);
		}
	}
}
