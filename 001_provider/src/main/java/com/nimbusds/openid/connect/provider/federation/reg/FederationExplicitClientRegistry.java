/*
 * Registers an OpenID Federation relying party explicitly from its signed entity statement. The
 * RP's trust chain is resolved, the effective RP metadata is derived from it, and that metadata is
 * registered as a client. The new client is then indexed as a federation client. The RP gets back
 * a registration entity statement issued and signed by the tenant. It carries a metadata policy
 * built from the effective metadata and the registered client details. The HTTP entry point turns
 * each ParseException or GeneralException into an error response rather than throwing it.
 */
package com.nimbusds.openid.connect.provider.federation.reg;

import com.nimbusds.common.contenttype.ContentType;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.federation.FederationConfiguration;
import com.nimbusds.openid.connect.provider.federation.reg.store.FederationClientIndex;
import com.nimbusds.openid.connect.provider.federation.trust.FederationClientTrustChainResolver;
import com.nimbusds.openid.connect.provider.federation.trust.TrustedFederationClient;
import com.nimbusds.openid.connect.provider.reg.InternalClientRegistration;
import com.nimbusds.openid.connect.provider.reg.access.Authorization;
import com.nimbusds.openid.connect.provider.spi.reg.InvalidRegistrationException;
import com.nimbusds.openid.connect.sdk.federation.entities.EntityID;
import com.nimbusds.openid.connect.sdk.federation.entities.EntityStatement;
import com.nimbusds.openid.connect.sdk.federation.entities.EntityStatementClaimsSet;
import com.nimbusds.openid.connect.sdk.federation.entities.FederationMetadataType;
import com.nimbusds.openid.connect.sdk.federation.policy.MetadataPolicy;
import com.nimbusds.openid.connect.sdk.federation.policy.factories.DefaultRPMetadataPolicyFactory;
import com.nimbusds.openid.connect.sdk.federation.policy.factories.PolicyFormulationException;
import com.nimbusds.openid.connect.sdk.federation.registration.ClientRegistrationType;
import com.nimbusds.openid.connect.sdk.federation.registration.ExplicitClientRegistrationRequest;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.utils.CachingJWKSetLoader;
import com.nimbusds.tenants.manager.utils.LogUtils;

import java.util.Date;

import net.jcip.annotations.ThreadSafe;

/**
 * Explicit OpenID Federation client registry.
 */
@ThreadSafe
public class FederationExplicitClientRegistry extends FederationClientRegistry {
	
	
	/**
	 * Creates a new OpenID Federation explicit client registry.
	 *
	 * @param clientReg    The client registry.
	 * @param clientIndex  The federation clients index.
	 */
	public FederationExplicitClientRegistry(final InternalClientRegistration clientReg, final FederationClientIndex clientIndex) {
		// Tags this registry with the EXPLICIT registration type; the clientReg field and
		// indexFederationClient used below come from the parent class.
		super(ClientRegistrationType.EXPLICIT, clientReg, clientIndex);
	}
	
	
	/**
	 * Answers 200 with an application/jose body holding the compact serialized registration
	 * statement, or an error response; unchecked exceptions are not caught here and reach the
	 * caller.
	 */
	public HTTPResponse registerExplicit(final HTTPRequest httpRequest, final TenantContext tenantCtx) {
		
		ExplicitClientRegistrationRequest regRequest;
		try {
			regRequest = ExplicitClientRegistrationRequest.parse(httpRequest);
		} catch (final ParseException e) {
			// Keeps the specific OAuth 2.0 error and status carried by the exception; only when it
			// has none does the answer fall back to invalid_request with the exception message.
			if (e.getErrorObject() != null) {
				return e.getErrorObject().toHTTPResponse();
			}
			return OAuth2Error.INVALID_REQUEST.setDescription(e.getMessage()).toHTTPResponse();
		}
		
		final EntityStatement entityStatement;
		try {
			entityStatement = registerExplicit(regRequest.getEntityStatement(), tenantCtx);
		} catch (final GeneralException e) {
			if (e.getErrorObject() != null) {
				return e.getErrorObject().toHTTPResponse();
			}
			return OAuth2Error.INVALID_REQUEST.setDescription(e.getMessage()).toHTTPResponse();
		}
		
		final HTTPResponse httpResponse = new HTTPResponse(HTTPResponse.SC_OK);
		httpResponse.setEntityContentType(ContentType.APPLICATION_JOSE);
		httpResponse.setContent(entityStatement.getSignedStatement().serialize());
		return httpResponse;
	}
	
	
	/**
	 * Steps run in a fixed order: trust chain, then effective metadata from that chain, then
	 * registration, then indexing with the issued client info. Rejected metadata yields
	 * invalid_request, while policy or signing failures yield server_error.
	 */
	public EntityStatement registerExplicit(final EntityStatement clientRegistrationStatement, final TenantContext tenantCtx)
		throws GeneralException {
		
		ProviderLoggers.FED_REGISTRATION.info("[OP8018]{} Received explicit registration request from {} with authorities {}", LogUtils.log(tenantCtx), clientRegistrationStatement.getEntityID(), clientRegistrationStatement.getClaimsSet().getAuthorityHints());
		
		final EntityID rpEID = clientRegistrationStatement.getEntityID();
		final TrustedFederationClient trustedClient = FederationClientTrustChainResolver.resolveForExplicitClient(clientRegistrationStatement, tenantCtx);
		// The metadata after applying the chain's policies is what gets registered and later
		// compared into the returned policy, not the raw metadata in the RP's statement.
		final OIDCClientMetadata clientMetadata = EffectiveRPMetadataPolicy.resolve(trustedClient, tenantCtx);
		
		final OIDCClientInformation clientInfo;
		
		try {
			clientInfo = clientReg.registerClient(clientMetadata, Authorization.OPEN_REG, tenantCtx);
			
		} catch (InvalidRegistrationException e) {
			ProviderLoggers.FED_REGISTRATION.info("[OP8015]{} Couldn't register entity ID {} as explicit client: {}", LogUtils.log(tenantCtx), rpEID, e.getMessage());
			// The registration validator's message is passed through in the description, so the RP
			// learns which metadata field was rejected.
			throw new GeneralException(OAuth2Error.INVALID_REQUEST.setDescription("Invalid client metadata: " + e.getMessage()));
		}
		
		// Indexing only happens after a successful registration, so a rejected RP leaves no index
		// entry.
		indexFederationClient(trustedClient.getTrustChain(), clientInfo, tenantCtx);
		
		// The pruned copy is what the returned policy is built from, so the fields pruneForClient
		// drops never reach the RP.
		final OIDCClientInformation clientInfoForRP = pruneForClient(clientInfo);
		
		MetadataPolicy metadataPolicyToReturn;
		
		try {
			metadataPolicyToReturn = new DefaultRPMetadataPolicyFactory().create(clientMetadata, clientInfoForRP);
			
		} catch (PolicyFormulationException e) {
			ProviderLoggers.FED_REGISTRATION.error("[OP8016]{} Couldn't formulate RP policy for entity ID {}: {}", LogUtils.log(tenantCtx), rpEID, e.getMessage(), e);
			throw new GeneralException(OAuth2Error.SERVER_ERROR);
		}
		
		
		// Issued by the tenant about the RP's entity ID, dated now, and set to expire when the
		// resolved trust chain expires, so the registration statement never outlives the chain it
		// was based on.
		final EntityStatementClaimsSet regStmtClaims = new EntityStatementClaimsSet(tenantCtx.getIssuer(),
			new Subject(clientRegistrationStatement.getEntityID().getValue()),
			new Date(),
			trustedClient.getTrustChain().resolveExpirationTime(),
			null); // no JWK set
		
		regStmtClaims.setAudience(new Audience(rpEID));
		
		// Echo back trust anchor that applies for subject
		regStmtClaims.setTrustAnchorID(trustedClient.getTrustChain().getTrustAnchorEntityID());
		
		// Echo back authority hints used by the OP
		regStmtClaims.setAuthorityHints(FederationConfiguration.from(tenantCtx).authorityHints);
		
		// Assign client metadata policy
		regStmtClaims.setMetadataPolicy(FederationMetadataType.OPENID_RELYING_PARTY, metadataPolicyToReturn);
		
		ProviderLoggers.FED_REGISTRATION.info("[OP8019]{} Explicit registration response statement for entity ID {}: {}", LogUtils.log(tenantCtx), rpEID, regStmtClaims.toJSONObject());
		
		try {
			// The first key in the tenant's federation JWK set signs the statement, so the order
			// of keys in that set decides which key is used.
			final JWK signingKey = CachingJWKSetLoader.loadForFederation(tenantCtx).getKeys().get(0);
			
			return EntityStatement.sign(regStmtClaims, signingKey);
			
		} catch (JOSEException e) {
			ProviderLoggers.FED_REGISTRATION.error("[OP8017]{} Couldn't sign RP entity statement for entity ID {}: {}", LogUtils.log(tenantCtx), rpEID, e.getMessage(), e);
			throw new GeneralException(OAuth2Error.SERVER_ERROR);
		}
	}
	
	
	/**
	 * Copies only the client ID, issue date, OIDC metadata and secret into a new object, leaving
	 * the last two constructor arguments null; the passed client info itself is left unchanged.
	 */
	static OIDCClientInformation pruneForClient(final OIDCClientInformation clientInfo) {
		return new OIDCClientInformation(
			clientInfo.getID(),
			clientInfo.getIDIssueDate(),
			clientInfo.getOIDCMetadata(),
			clientInfo.getSecret(),
			null,
			null);
	}
}
