/*
 * Flattens a client's registration into one JSON digest object through a single static method that
 * holds no state. The digest carries the client ID, the inferred client type, the application
 * type, and the contacts. It also carries the language-tagged names and URIs, the scope and any
 * custom data object. Optional metadata that is null or empty is left out rather than written as
 * null.
 */
package com.nimbusds.openid.connect.provider.authz.messages.out;

import com.nimbusds.langtag.LangTag;
import com.nimbusds.openid.connect.sdk.rp.ApplicationType;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;

import java.net.URI;
import java.util.Map;

import net.minidev.json.JSONObject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * Formatting utilities for client information digests.
 */
public final class OIDCClientInformationDigest {


	/**
	 * Creates a new client information JSON object digest.
	 *
	 * @param clientInfo The client information. Must not be {@code null}.
	 *
	 * @return The client information JSON object digest.
	 */
	public static JSONObject format(final OIDCClientInformation clientInfo) {

		JSONObject clientObject = new JSONObject();

		clientObject.put("client_id", clientInfo.getID().getValue());

		OIDCClientMetadata meta = clientInfo.getOIDCMetadata();
		// The inferred client type's string form is lower-cased, so a type printing as
		// CONFIDENTIAL is written as "confidential".
		clientObject.put("client_type", clientInfo.inferClientType().toString().toLowerCase());

		// When the metadata sets no application type, the default from ApplicationType is written,
		// so "application_type" is present in every digest.
		if (meta.getApplicationType() != null) {
			clientObject.put("application_type", meta.getApplicationType().toString());
		} else {
			clientObject.put("application_type", ApplicationType.getDefault().toString());
		}

		// CollectionUtils.isNotEmpty is false for both null and empty lists, so the "contacts" key
		// is then omitted.
		if (CollectionUtils.isNotEmpty(meta.getEmailContacts())) {
			clientObject.put("contacts", meta.getEmailContacts());
		}

		if (MapUtils.isNotEmpty(meta.getNameEntries())) {

			// Each name entry becomes its own top-level key: a null language tag gives plain
			// "name", any other tag is appended after '#'. For example, a "de" entry gives
			// "name#de". The URI, logo, policy and terms-of-service blocks below follow the same
			// pattern.
			for (Map.Entry<LangTag, String> entry : meta.getNameEntries().entrySet()) {

				if (entry.getKey() != null) {
					clientObject.put("name#" + entry.getKey(), entry.getValue());
				} else {
					clientObject.put("name", entry.getValue());
				}
			}
		}

		if (MapUtils.isNotEmpty(meta.getURIEntries())) {

			for (Map.Entry<LangTag, URI> entry : meta.getURIEntries().entrySet()) {

				if (entry.getKey() != null) {
					clientObject.put("uri#" + entry.getKey(), entry.getValue().toString());
				} else {
					clientObject.put("uri", entry.getValue().toString());
				}
			}
		}

		if (MapUtils.isNotEmpty(meta.getLogoURIEntries())) {

			for (Map.Entry<LangTag, URI> entry : meta.getLogoURIEntries().entrySet()) {

				if (entry.getKey() != null) {
					clientObject.put("logo_uri#" + entry.getKey(), entry.getValue().toString());
				} else {
					clientObject.put("logo_uri", entry.getValue().toString());
				}
			}
		}

		if (MapUtils.isNotEmpty(meta.getPolicyURIEntries())) {

			for (Map.Entry<LangTag, URI> entry : meta.getPolicyURIEntries().entrySet()) {

				if (entry.getKey() != null) {
					clientObject.put("policy_uri#" + entry.getKey(), entry.getValue().toString());
				} else {
					clientObject.put("policy_uri", entry.getValue().toString());
				}
			}
		}

		if (MapUtils.isNotEmpty(meta.getTermsOfServiceURIEntries())) {

			for (Map.Entry<LangTag, URI> entry : meta.getTermsOfServiceURIEntries().entrySet()) {

				if (entry.getKey() != null) {
					clientObject.put("tos_uri#" + entry.getKey(), entry.getValue().toString());
				} else {
					clientObject.put("tos_uri", entry.getValue().toString());
				}
			}
		}

		// The scope is written as a JSON array of scope value strings, not as one space-separated
		// string.
		if (CollectionUtils.isNotEmpty(meta.getScope())) {
			clientObject.put("scope", meta.getScope().toStringList());
		}

		// Custom "data" is copied only when it is a non-empty JSON object; a value of any other
		// type, or an empty object, is skipped.
		if (meta.getCustomField("data") instanceof JSONObject && MapUtils.isNotEmpty((JSONObject)meta.getCustomField("data"))) {
			clientObject.put("data", meta.getCustomField("data"));
		}

		return clientObject;
	}
}
