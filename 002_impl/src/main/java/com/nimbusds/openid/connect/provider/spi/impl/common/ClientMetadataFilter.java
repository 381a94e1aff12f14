package com.nimbusds.openid.connect.provider.spi.impl.common;

import com.nimbusds.openid.connect.provider.spi.impl.grants.handlers.web.Utils;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;

import java.util.Set;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Client metadata filter, selects the client metadata fields to include
 * in an authorisation.
 */
@Immutable
public class ClientMetadataFilter {


	/**
	 * The names of the fields to include.
	 */
	private final Set<String> includeFields;


	/**
	 * Creates a new client metadata filter.
	 *
	 * @param includeFields The names of the fields to include, empty
	 *                      for none.
	 */
	public ClientMetadataFilter(final @Nullable Set<String> includeFields) {
		this.includeFields = includeFields != null ? Set.copyOf(includeFields) : Set.of();
	}


	/**
	 * Filters the specified client metadata.
	 *
	 * @param clientMetadata The client metadata. Must not be
	 *                       {@code null}.
	 *
	 * @return The selected fields, {@code null} if none.
	 */
	public @Nullable JSONObject filter(final OIDCClientMetadata clientMetadata) {

		if (includeFields.isEmpty()) {
			return null;
		}

		JSONObject selected = Utils.extractSelectedParameters(clientMetadata, includeFields);

		return selected.isEmpty() ? null : selected;
	}
}
