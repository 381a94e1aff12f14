package com.nimbusds.openid.connect.provider.token;

import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.TokenRequest;
import com.nimbusds.openid.connect.provider.spi.grants.TokenRequestParameters;
import com.nimbusds.openid.connect.sdk.nativesso.DeviceSecret;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Token request parameters relevant to a grant handler.
 */
@Immutable
public final class ExtractedTokenRequestParameters implements TokenRequestParameters {
	
	
	/**
	 * The optional requested scope, {@code null} if not specified.
	 */
	private final @Nullable Scope scope;
	
	
	/**
	 * The optional requested resources, {@code null} if not specified.
	 */
	private final @Nullable List<URI> resources;
	
	
	/**
	 * The optional device secret, {@code null} if not specified or
	 * unsupported.
	 */
	private final @Nullable DeviceSecret deviceSecret;
	
	
	/**
	 * The optional custom HTTP request parameters.
	 */
	private final Map<String,List<String>> customParams;
	
	
	/**
	 * Creates a new token request parameter holder.
	 *
	 * @param scope     The requested scope, {@code null} if not
	 *                  specified.
	 * @param resources The requested resources, {@code null} if not
	 *                  specified.
	 * @param customParams The custom parameters, empty map or {@code null} 
	 *                     if none.
	 */
	public ExtractedTokenRequestParameters(final @Nullable Scope scope,
					       final @Nullable List<URI> resources,
					       final @Nullable Map<String,List<String>> customParams) {
		
		// Delegates with no device secret, so getDeviceSecret() returns null for holders built
		// through this constructor.
		this(scope, resources, null, customParams);
	}
	
	
	/**
	 * Creates a new token request parameter holder.
	 *
	 * @param scope        The requested scope, {@code null} if not
	 *                     specified.
	 * @param resources    The requested resources, {@code null} if not
	 *                     specified.
	 * @param deviceSecret The requested device secret, {@code null} if not
	 *                     specified or unsupported.
	 * @param customParams The custom parameters, empty map or {@code null}
	 *                     if none.
	 */
	public ExtractedTokenRequestParameters(final @Nullable Scope scope,
					       final @Nullable List<URI> resources,
					       final @Nullable DeviceSecret deviceSecret,
					       final @Nullable Map<String, List<String>> customParams) {
		// The scope, resources and device secret are kept as given, null included; only the custom
		// parameters get a default.
		this.scope = scope;
		this.resources = resources;
		this.deviceSecret = deviceSecret;
		// A null map becomes an empty map, so getCustomParameters() never returns null and callers
		// need no null check.
		this.customParams = customParams != null ? customParams : Collections.<String, List<String>>emptyMap();
	}
	
	
	@Override
	public @Nullable Scope getScope() {
		return scope;
	}
	
	
	@Override
	public @Nullable List<URI> getResources() {
		return resources;
	}
	
	
	@Override
	public @Nullable DeviceSecret getDeviceSecret() {
		return deviceSecret;
	}
	
	
	@Override
	public Map<String, List<String>> getCustomParameters() {
		// Returns the map passed in, or the shared empty map when null was given; the empty map
		// cannot be modified.
		return customParams;
	}
	
	
	/**
	 * Creates a new extracted token request parameters.
	 *
	 * @param tokenRequest The token request to copy parameters from.
	 *
	 * @return The token request parameters.
	 */
	public static ExtractedTokenRequestParameters of(final TokenRequest tokenRequest) {
		// Copies scope, resources, device secret and custom parameters from the request; any of
		// the first three may be null.
		return new ExtractedTokenRequestParameters(tokenRequest.getScope(), tokenRequest.getResources(), tokenRequest.getDeviceSecret(), tokenRequest.getCustomParameters());
	}
}
