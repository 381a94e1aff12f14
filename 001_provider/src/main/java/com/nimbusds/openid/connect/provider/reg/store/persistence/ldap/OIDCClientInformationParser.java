package com.nimbusds.openid.connect.provider.reg.store.persistence.ldap;

import com.nimbusds.common.ldap.AttributeMapper;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.unboundid.ldap.sdk.ReadOnlyEntry;

import java.util.Collections;

import net.jcip.annotations.ThreadSafe;
import net.minidev.json.JSONObject;

import org.infinispan.persistence.spi.PersistenceException;

/**
 * Parser of OpenID Connect client information from LDAP entries.
 */
@ThreadSafe
class OIDCClientInformationParser {


	/**
	 * The attribute mapper.
	 */
	private final AttributeMapper attributeMapper;


	/**
	 * Creates a new OpenID Connect client information parser.
	 *
	 * @param attributeMapper The attribute mapper, must not be
	 *                        {@code null}.
	 */
	public OIDCClientInformationParser(final AttributeMapper attributeMapper) {

		if (attributeMapper == null)
			throw new IllegalArgumentException("The attribute mapper must not be null");

		this.attributeMapper = attributeMapper;
	}


	/**
	 * Builds an OpenID Connect client information from the specified LDAP
	 * entry.
	 *
	 * @param entry The LDAP entry. Must not be {@code null}.
	 *
	 * @return The OpenID Connect client information.
	 */
	public OIDCClientInformation parse(final ReadOnlyEntry entry) {

		// Entry attributes are mapped to a JSON object keyed by registration parameter name, using
		// the transformer's attribute map.
		JSONObject mappedEntry = attributeMapper.transform(entry);

		return parse(mappedEntry);
	}


	/**
	 * Builds an OpenID Connect client information from the specified JSON
	 * object.
	 *
	 * @param jsonObject The JSON object. Must not be {@code null}.
	 *
	 * @return The OpenID Connect client information.
	 */
	public OIDCClientInformation parse(final JSONObject jsonObject) {

		// The input object is changed in place, so a caller passing a shared object will see these
		// keys added.
		if (! jsonObject.containsKey("grant_types")) {
			// Default to empty grant types when absent
			jsonObject.put("grant_types", Collections.emptyList());
		}

		if (! jsonObject.containsKey("response_types")) {
			// Default to empty response types when absent
			jsonObject.put("response_types", Collections.emptyList());
		}

		// Checked parse errors from the SDK are rethrown as the unchecked persistence exception
		// the cache store expects, keeping the message and cause.
		try {
			return OIDCClientInformation.parse(jsonObject);

		} catch (ParseException e) {

			throw new PersistenceException("Couldn't parse client registration: " + e.getMessage(), e);
		}
	}
}
