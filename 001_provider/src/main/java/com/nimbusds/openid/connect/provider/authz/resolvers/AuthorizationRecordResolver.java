package com.nimbusds.openid.connect.provider.authz.resolvers;

import com.nimbusds.authzstore.AuthorizationRecord;
import com.nimbusds.authzstore.AuthorizationStore;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.id.Actor;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.tenants.manager.TenantContext;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Helper that abstracts the retrieval of authorisation records from the
 * respective store. Supports impersonation via ID token hints.
 */
@ThreadSafe
public class AuthorizationRecordResolver {
	
	
	/** The authorisation store to use. */
	private final AuthorizationStore authzStore;
	
	
	/**
	 * Creates a new authorisation record resolver.
	 *
	 * @param authzStore The authorisation store to use. Must not be
	 *                   {@code null}.
	 */
	public AuthorizationRecordResolver(final AuthorizationStore authzStore) {
		// We require a store to be provided
		if (authzStore == null) {
			// Failing at construction keeps resolve from hitting a null store on every later call.
			throw new IllegalArgumentException("The authorization store must not be null");
		}
		this.authzStore = authzStore;
	}
	
	
	/**
	 * Retrieves the authorisation record.
	 *
	 * @param authenticatedSubject The authenticated subject. Must not be
	 *                             {@code null}.
	 * @param clientID             The client ID. Must not be
	 *                             {@code null}.
	 * @param impersonatedSub      The impersonated subject (from the ID
	 *                             token hint), {@code null} if none.
	 * @param tenantCtx            The tenant context. Must not be
	 *                             {@code null}.
	 *
	 * @return The authorisation record record, {@code null} if not
	 * found or the client has not been previously authorised.
	 *
	 * @throws GeneralException On a persistence store exception.
	 */
	public @Nullable AuthorizationRecord resolve(final Subject authenticatedSubject,
						     final @Nullable Subject impersonatedSub,
						     final ClientID clientID,
						     final TenantContext tenantCtx)
		throws GeneralException {
		
		// With impersonation the record is keyed by the impersonated subject, with the
		// authenticated user recorded as the actor; the two lookups never return each other's
		// records.
		if (impersonatedSub == null) {
			// No impersonation
			return authzStore.get(authenticatedSubject, clientID, tenantCtx);
		} else {
			// Impersonation
			return authzStore.get(impersonatedSub, new Actor(authenticatedSubject), clientID, tenantCtx);
		}
	}
}
