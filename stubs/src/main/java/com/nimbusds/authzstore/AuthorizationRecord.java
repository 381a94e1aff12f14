// Stand-in for the maker's authorisation store class of this name (only the members this project calls).
package com.nimbusds.authzstore;

import java.util.Set;

import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.id.Subject;


/**
 * Authorisation record: the consent of a subject for a client, kept
 * beyond the tokens when long-lived.
 */
public interface AuthorizationRecord {

	Subject getSubject();

	ClientID getClientID();

	Issuer getIssuer();

	boolean isLongLived();

	/** The scope (a copy, may be modified). */
	Scope getScope();

	Scope getSavedScope();

	Set<String> getClaimNames();

	Set<String> getSavedClaimNames();

	boolean allowsIDTokenRefresh();
}
