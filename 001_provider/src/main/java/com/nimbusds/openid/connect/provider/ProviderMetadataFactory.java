package com.nimbusds.openid.connect.provider;

import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;
import com.nimbusds.tenants.manager.TenantContext;

import net.minidev.json.JSONObject;

/**
 * OpenID Provider metadata factory.
 */
public interface ProviderMetadataFactory {


	/**
	 * The name of the request URI quota OpenID Provider metadata
	 * parameter.
	 */
	String REQUEST_URI_QUOTA_PARAMETER = "request_uri_quota";


	/**
	 * Composes the OpenID Provider metadata.
	 *
	 * @param tenant The tenant serviced by the OpenID Provider.
	 *
	 * @return The OpenID Provider metadata.
	 */
	OIDCProviderMetadata compose(final TenantContext tenant);


	/**
	 * Composes the OpenID provider metadata for the specified tenant and
	 * applies the configured metadata overlay, if any.
	 *
	 * @param tenant The tenant context. Must not be {@code null}.
	 *
	 * @return The OpenID provider metadata JSON object.
	 */
	JSONObject composeWithOptionalOverlay(final TenantContext tenant);
}
