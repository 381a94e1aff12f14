package com.nimbusds.openid.connect.provider.reg.store;

import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.tenants.manager.TID;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Client identifier and tenant identifier encoder / decoder for multi-tenant
 * deployments.
 */
public class ClientIDWithTID {
	
	
	/**
	 * Encodes a client and tenant identifier in the form of 
	 * {@code <tid>:<client_id>} for multi-tenant deployments.
	 *
	 * @param tenantID The tenant identifier. If {@code null}, encoding as
	 *                 {@code <tid>:<client_id>} won't be applied.
	 * @param clientID The client identifier.
	 *
	 * @return The encoded tenant:client identifier pair.
	 */
	public static ClientID encode(@Nullable final TID tenantID, final ClientID clientID) {
		
		// Without a tenant the client ID stays unprefixed, so single-tenant IDs are stored as is.
		if (tenantID == null) {
			return clientID;
		}
		// For tenant "t1" and client "abc" the result is "t1:abc".
		return new ClientID(tenantID.getValue() + ":" + clientID.getValue());
	}
	
	
	/**
	 * Decodes a client and tenant identifier from the form of
	 * {@code <tid>:<client_id>}.
	 *
	 * @param clientID        The client identifier to decode.
	 * @param isMultiTenant   {@code true} to apply decoding as 
	 *                        {@code <tid>:<client_id>}, {@code false} to
	 *                        return the client identifier as is.
	 *
	 * @return The tenant:client identifier pair. Null tenant identifier is
	 *         returned if not multi-tenant.
	 */
	public static Pair<TID, ClientID> decode(final ClientID clientID, final boolean isMultiTenant) {
		
		if (! isMultiTenant) {
			return new ImmutablePair<>(null, clientID);
		}
		
		// Splits at the first colon only, so "t1:a:b" gives tenant "t1" and client "a:b"; a client
		// ID with colons round-trips with encode.
		String[] parts = StringUtils.split(clientID.getValue(), ":", 2);
		// Splitting drops empty tokens, so input without a colon, or with an empty part such as
		// ":abc", fails here.
		if (parts.length != 2) {
			throw new ProviderException("Incorrect tid:client_id encoding: " + clientID.getValue());
		}
		return new ImmutablePair<>(new TID(parts[0]), new ClientID(parts[1]));
	}
	
	
	/**
	 * Prevents instantiation.
	 */
	private ClientIDWithTID() {
	}
}
