package com.nimbusds.openid.connect.provider.authz.resolvers;

import com.nimbusds.oauth2.sdk.Scope;

import net.jcip.annotations.Immutable;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Resolved scope request.
 */
@Immutable
public final class ResolvedScopeRequest {


	/**
	 * The newly requested scope values.
	 */
	private final Scope newlyRequestedScope;


	/**
	 * The requested scope values already consented for this client.
	 */
	private final Scope consentedScope;


	/**
	 * The scope values already consented for this client, other than the
	 * requested ones.
	 */
	private final Scope otherConsentedScope;


	/**
	 * Creates a new resolved scope request with the specified scope from
	 * the current authorisation request and consent history.
	 *
	 * @param newlyRequestedScope  The newly requested scope values. Must
	 *                             not be {@code null}.
	 * @param consentedScope       The previously consented scope values
	 *                             also present in the authorisation
	 *                             request. Must not be {@code null}.
	 * @param otherConsentedScope  The remaining scope values consented
	 *                             to, which were not part of the
	 *                             authorisation request. Must not be
	 *                             {@code null}.
	 */
	public ResolvedScopeRequest(final Scope newlyRequestedScope,
				    final Scope consentedScope,
				    final Scope otherConsentedScope) {

		// Each part is checked here, so the getters never return null to callers such as
		// PromptResolver.
		if (newlyRequestedScope == null) {
			throw new IllegalArgumentException("The newly requested scope must not be null");
		}
		this.newlyRequestedScope = newlyRequestedScope;

		if (consentedScope == null) {
			throw new IllegalArgumentException("The consented scope must not be null");
		}
		this.consentedScope = consentedScope;

		if (otherConsentedScope == null) {
			throw new IllegalArgumentException("The other consented scope must not be null");
		}
		this.otherConsentedScope = otherConsentedScope;
	}


	/**
	 * Returns the newly requested scope values.
	 *
	 * @return The newly requested scope values.
	 */
	public Scope getNewlyRequestedScope() {

		return newlyRequestedScope;
	}

	
	/**
	 * Returns {@code true} if there are no newly requested scope values.
	 *
	 * @return {@code true} if there are no newly requested scope values.
	 */
	public boolean noNewlyRequestedScopeValues() {

		return newlyRequestedScope.isEmpty();
	}


	/**
	 * Returns the previously consented scope values also present in the
	 * authorisation request.
	 *
	 * @return The previously consented scope values.
	 */
	public Scope getConsentedScope() {

		return consentedScope;
	}


	/**
	 * Returns the remaining scope values consented to, which were not
	 * part of the authorisation request.
	 *
	 * @return The other consented scope values, may be empty.
	 */
	public Scope getOtherConsentedScope() {

		return otherConsentedScope;
	}


	/**
	 * Resolves the specified requested scope.
	 *
	 * @param requestedScope  The requested scope, {@code null} if not
	 *                        specified.
	 * @param consentedScope  The consented scope, not {@code null}.
	 *
	 * @return The resolved scope request.
	 */
	public static ResolvedScopeRequest resolve(@Nullable final Scope requestedScope,
						   final Scope consentedScope) {

		// New Scope objects are built, so neither argument is modified.
		final Scope newlyRequestedScope = new Scope();
		final Scope trimmedConsentedScope = new Scope();
		final Scope otherConsentedScope = new Scope();

		// A null requested scope leaves the new and consented parts empty, and every consented
		// value goes to the other part.
		if (requestedScope != null) {
			for (Scope.Value sv: requestedScope) {
				// Each requested value goes to exactly one of the two sets. For example, requested
				// {openid, email} with consented {openid, profile} gives consented {openid} and
				// new {email}.
				if (consentedScope.contains(sv)) {
					trimmedConsentedScope.add(sv);
				} else {
					newlyRequestedScope.add(sv);
				}
			}
		}


		// This loops over the consent history, not the request. In the example above, profile ends
		// up in the other consented scope.
		for (Scope.Value sv: consentedScope) {
			if (! trimmedConsentedScope.contains(sv))
				otherConsentedScope.add(sv);
		}

		return new ResolvedScopeRequest(newlyRequestedScope, trimmedConsentedScope, otherConsentedScope);
	}
}
