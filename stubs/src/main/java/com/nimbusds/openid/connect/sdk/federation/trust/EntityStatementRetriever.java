// Stand-in for the maker's OpenID Connect SDK class of this name (only the members this project calls).
package com.nimbusds.openid.connect.sdk.federation.trust;

import java.net.URI;

import com.nimbusds.openid.connect.sdk.federation.entities.EntityID;
import com.nimbusds.openid.connect.sdk.federation.entities.EntityStatement;

/** Retrieves entity configurations and subordinate statements. */
public interface EntityStatementRetriever {

	/** Fetches the entity configuration from the entity's /.well-known/openid-federation. */
	EntityStatement fetchEntityConfiguration(EntityID target) throws ResolveException;

	/** Fetches the statement the issuer makes about the subject from the issuer's fetch endpoint. */
	EntityStatement fetchEntityStatement(URI fetchEndpoint, EntityID issuer, EntityID subject) throws ResolveException;
}
