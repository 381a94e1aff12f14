package com.nimbusds.openid.connect.provider.reg.store;

import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.tenants.manager.TID;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.checkerframework.checker.nullness.qual.Nullable;

import java.util.Objects;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONValue;

/**
 * Client identifier and tenant identifier encoder / decoder for multi-tenant
 * deployments.
 */
public class ClientIDWithTID {
	
	
	/**
	 * The client ID.
	 */
	private final ClientID clientID;
	
	
	/**
	 * The tenant ID, {@code null} if not specified.
	 */
	private final @Nullable TID tenantID;
	
	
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
	 * Creates a new client ID with optional tenant ID key.
	 *
	 * @param clientID The client ID. Must not be {@code null}.
	 * @param tenantID The tenant ID, {@code null} if not specified.
	 */
	public ClientIDWithTID(final ClientID clientID, final @Nullable TID tenantID) {
		this.clientID = Objects.requireNonNull(clientID);
		this.tenantID = tenantID;
	}
	
	
	/**
	 * Returns the client ID.
	 *
	 * @return The client ID.
	 */
	public ClientID getClientID() {
		return clientID;
	}
	
	
	/**
	 * Returns the tenant ID.
	 *
	 * @return The tenant ID, {@code null} if not specified.
	 */
	public @Nullable TID getTenantID() {
		return tenantID;
	}
	
	
	/**
	 * Returns the JSON array encoding of this key, the client ID followed
	 * by the optional tenant ID, e.g. {@code ["123","t1"]}.
	 */
	@Override
	public String toString() {
		JSONArray array = new JSONArray();
		array.add(clientID.getValue());
		if (tenantID != null) {
			array.add(tenantID.getValue());
		}
		return array.toJSONString();
	}
	
	
	@Override
	public boolean equals(final Object o) {
		return o instanceof ClientIDWithTID that && clientID.equals(that.clientID) && Objects.equals(tenantID, that.tenantID);
	}
	
	
	@Override
	public int hashCode() {
		return Objects.hash(clientID, tenantID);
	}
	
	
	/**
	 * Parses a key from its JSON array encoding.
	 *
	 * @param s The encoded key. Must not be {@code null}.
	 *
	 * @return The key.
	 */
	public static ClientIDWithTID parse(final String s) {
		Object o = JSONValue.parse(s);
		if (! (o instanceof JSONArray array) || array.isEmpty() || array.size() > 2) {
			throw new ProviderException("Incorrect client_id / tid key encoding: " + s);
		}
		return new ClientIDWithTID(new ClientID((String) array.get(0)), array.size() == 2 ? new TID((String) array.get(1)) : null);
	}
}
