// Stand-in for the maker's tenant manager class of this name (single-tenant operation; only the members this project calls).
package com.nimbusds.tenants.manager;


import java.util.Properties;
import java.util.Set;

import com.nimbusds.oauth2.sdk.id.Issuer;


/**
 * The context of a tenant: its issuer, properties and cached attributes.
 */
public interface TenantContext {


	boolean isSingleTenantDeployment();


	boolean isMultiTenantDeployment();


	/**
	 * Returns the issuer, the one the request came in on if the tenant
	 * has issuer aliases; {@code null} if not configured.
	 */
	Issuer getIssuer();


	IssuerAliases getIssuerAliases();


	/**
	 * Returns the tenant ID, {@code null} in a single-tenant deployment.
	 */
	TID getTenantID();


	boolean isEnabled();


	/**
	 * Returns the tenant properties (modifiable).
	 */
	Properties getTenantProperties();


	/**
	 * Returns an attribute, {@code null} if not set or not of the given
	 * class.
	 */
	<T> T getAttribute(String name, Class<T> clazz);


	/**
	 * Sets an attribute, {@code null} removes it.
	 */
	void setAttribute(String name, Object value);


	Set<String> getAttributeNames();
}
