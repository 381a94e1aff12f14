/*
 * Checks the RP metadata that an entity publishes before it can act as an automatic federation
 * client. It first runs the superclass check that the metadata is present and non-empty, then
 * parses it as OpenID Connect client metadata. It requires a JWK set and a redirection URI,
 * applies defaults, and then restricts the token endpoint auth method and the grant types to two
 * fixed sets. Each rejection surfaces as an InvalidEntityMetadataException naming the offending
 * parameter.
 */
package com.nimbusds.openid.connect.provider.federation.reg.validators;

import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.auth.ClientAuthenticationMethod;
import com.nimbusds.openid.connect.sdk.federation.entities.EntityID;
import com.nimbusds.openid.connect.sdk.federation.trust.InvalidEntityMetadataException;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minidev.json.JSONObject;

/**
 * Automatic RP metadata validator.
 */
public class AutomaticRPMetadataValidator extends RPMetadataPresentValidator {
	
	
	/**
	 * The insertion-ordered set keeps the listing order stable in the rejection message below.
	 */
	static final Set<ClientAuthenticationMethod> ACCEPTED_TOKEN_ENDPOINT_AUTH_METHODS;
	
	static {
		Set<ClientAuthenticationMethod> acceptedTokenEndpointAuthMethods = new LinkedHashSet<>();
		acceptedTokenEndpointAuthMethods.add(ClientAuthenticationMethod.PRIVATE_KEY_JWT);
		acceptedTokenEndpointAuthMethods.add(ClientAuthenticationMethod.SELF_SIGNED_TLS_CLIENT_AUTH);
		ACCEPTED_TOKEN_ENDPOINT_AUTH_METHODS = Collections.unmodifiableSet(acceptedTokenEndpointAuthMethods);
	}
	
	
	static final Set<GrantType> ACCEPTED_GRANT_TYPES;
	
	static {
		Set<GrantType> acceptedGrantTypes = new LinkedHashSet<>();
		acceptedGrantTypes.add(GrantType.AUTHORIZATION_CODE);
		acceptedGrantTypes.add(GrantType.REFRESH_TOKEN);
		ACCEPTED_GRANT_TYPES = Collections.unmodifiableSet(acceptedGrantTypes);
	}
	
	
	@Override
	public void validate(final EntityID entityID, final JSONObject metadata)
		throws InvalidEntityMetadataException {
		
		// Must run first so that null or empty metadata is rejected before parsing is attempted.
		super.validate(entityID, metadata);
		
		OIDCClientMetadata clientMetadata;
		try {
			clientMetadata = OIDCClientMetadata.parse(metadata);
		} catch (ParseException e) {
			throw new InvalidEntityMetadataException("Invalid RP metadata: " + e.getMessage());
		}
		
		// Either the inline jwks or jwks_uri suffices; only both absent fails.
		if (clientMetadata.getJWKSet() == null && clientMetadata.getJWKSetURI() == null) {
			throw new InvalidEntityMetadataException("The RP metadata for an automatic federation client needs to specify a JWK set (jwks or jwks_uri)");
		}
		
		if (clientMetadata.getRedirectionURI() == null) {
			throw new InvalidEntityMetadataException("The RP metadata for an automatic federation client needs to specify at least one redirection URI (redirect_uris)");
		}
		
		// Apply the metadata defaults before checking the auth method and grant types
		clientMetadata.applyDefaults();
		
		// Because defaults were applied first, metadata that omits token_endpoint_auth_method is
		// judged by its defaulted value rather than by null.
		if (! ACCEPTED_TOKEN_ENDPOINT_AUTH_METHODS.contains(clientMetadata.getTokenEndpointAuthMethod())) {
			throw new InvalidEntityMetadataException("The RP metadata for an automatic federation client needs to specify one of the following client authentication methods at the token endpoint (token_endpoint_auth_method): " + ACCEPTED_TOKEN_ENDPOINT_AUTH_METHODS);
		}
		
		// A subset check: grant types of authorization_code alone pass, while authorization_code
		// plus implicit fail because implicit lies outside the set.
		if (! ACCEPTED_GRANT_TYPES.containsAll(clientMetadata.getGrantTypes())) {
			throw new InvalidEntityMetadataException("The RP metadata for an automatic federation client needs to specify one or more of the following grant types and no others (grant_types): " + ACCEPTED_GRANT_TYPES);
		}
	}
}
