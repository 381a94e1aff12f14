package com.nimbusds.openid.connect.provider.authz.resolvers;

import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.openid.connect.sdk.op.ACRRequest;

import net.jcip.annotations.Immutable;

/**
 * Describes why and how a subject must be (re)authenticated; null fields mean no required subject
 * or no ACR constraint.
 */
@Immutable
public final class SubjectAuthenticationRequest {


	private final Subject requiredSubject;


	private final ACRRequest acrRequest;


	private final boolean selectAccount;
	

	private final boolean createAccount;


	/**
	 * {@code true} if the current subject session must be ended before
	 * the new authentication (e.g. on a changed UA fingerprint).
	 */
	private final boolean endCurrentSession;


/** Creates a new subject authentication request. */
public SubjectAuthenticationRequest(final Subject requiredSubject,
				    final ACRRequest acrRequest,
			     	    final boolean selectAccount,
			     	    final boolean createAccount) {
	
	this(requiredSubject, acrRequest, selectAccount, createAccount, false);
}


/**
 * Creates a new subject authentication request.
 *
 * @param requiredSubject   The required subject, {@code null} if none.
 * @param acrRequest        The ACR request, {@code null} if none.
 * @param selectAccount     {@code true} to prompt for account selection.
 * @param createAccount     {@code true} to prompt for account creation.
 * @param endCurrentSession {@code true} to end the current subject
 *                          session first.
 */
public SubjectAuthenticationRequest(final Subject requiredSubject,
				    final ACRRequest acrRequest,
			     	    final boolean selectAccount,
			     	    final boolean createAccount,
			     	    final boolean endCurrentSession) {
	
	this.requiredSubject = requiredSubject;
	this.acrRequest = acrRequest;
	// Account selection and account creation are exclusive prompts; the resolver rejects create
	// mixed with any other prompt value.
	assert ! selectAccount || ! createAccount; // must not be both true
	this.selectAccount = selectAccount;
	this.createAccount = createAccount;
	this.endCurrentSession = endCurrentSession;
}


	public Subject getRequiredSubject() {

		return requiredSubject;
	}


	public ACRRequest getACRRequest() {

		return acrRequest;
	}
	
	
	public boolean selectAccount() {
	
		return selectAccount;
	}
	
	
	public boolean createAccount() {
	
		return createAccount;
	}
	
	
	/**
	 * Returns {@code true} if the current subject session must be ended
	 * before the new authentication.
	 *
	 * @return {@code true} to end the current subject session.
	 */
	public boolean endCurrentSession() {
	
		return endCurrentSession;
	}
}
