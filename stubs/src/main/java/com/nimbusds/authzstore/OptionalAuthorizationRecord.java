// Stand-in for the maker's authorisation store class of this name (only the members this project calls).
package com.nimbusds.authzstore;


/**
 * Result of a revocation: holds the revoked authorisation record, or
 * {@code null} when something was revoked without a record.
 */
public final class OptionalAuthorizationRecord {

	private final AuthorizationRecord record;

	public OptionalAuthorizationRecord(final AuthorizationRecord record) {
		this.record = record;
	}

	public AuthorizationRecord get() {
		return record;
	}
}
