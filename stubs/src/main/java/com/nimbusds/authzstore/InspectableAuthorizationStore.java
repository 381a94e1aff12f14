// Stand-in for the maker's authorisation store class of this name (only the members this project calls).
package com.nimbusds.authzstore;

import com.nimbusds.authzstore.expended.ExpendedTokenRegistry;
import com.nimbusds.tenants.manager.TID;


/**
 * Authorisation store with administrative access.
 */
public interface InspectableAuthorizationStore extends AuthorizationStore {

	/** Sets the consumer of issued access token claims, {@code null} for none. */
	void setAccessTokenIssueEventConsumer(AccessTokenIssueEventConsumer consumer);

	/** The registry of expended (used) token IDs. */
	ExpendedTokenRegistry getExpendedTokenRegistry();

	/** Deletes all data of the tenant. */
	void clearData(TID tenantID);
}
