// Stand-in for the maker's authorisation store class of this name (only the members this project calls).
package com.nimbusds.authzstore;

import java.util.List;
import java.util.Set;

import net.minidev.json.JSONObject;

import com.nimbusds.langtag.LangTag;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.id.Actor;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.id.Subject;


/**
 * Read-only view of the base authorisation that tokens are issued for.
 */
public interface ReadOnlyBaseAuthorization {

	Subject getSubject();

	ClientID getClientID();

	Actor getActor();

	Issuer getIssuer();

	Scope getScope();

	Scope getSavedScope();

	Set<String> getClaimNames();

	List<LangTag> getClaimsLocales();

	JSONObject getClaimsData();

	JSONObject getData();

	boolean allowsIDTokenRefresh();
}
