package com.nimbusds.openid.connect.provider.reg.store;

import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;

import org.infinispan.Cache;

/**
 * Testable extensions for {@link ClientStore client stores}.
 */
public interface TestableClientStore extends ClientStore {


	/**
	 * Gets the underlying Infinispan cache for the client registration
	 * map.
	 *
	 * @return The Infinispan client registration map cache.
	 */
	Cache<ClientIDWithTID,OIDCClientInformation> getClientRegistrationMap();
}
