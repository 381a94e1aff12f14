/*
 * Marshals client information for Protostream as one string field holding its JSON form: getValue
 * writes the JSON and create parses it back into client information.
 */
package com.nimbusds.openid.connect.provider.reg.store.proto;

import com.nimbusds.common.json.JSON;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;

import org.infinispan.protostream.annotations.ProtoAdapter;
import org.infinispan.protostream.annotations.ProtoFactory;
import org.infinispan.protostream.annotations.ProtoField;

/**
 * client information Protostream adapter.
 */
@ProtoAdapter(OIDCClientInformation.class)
public class OIDCClientInformationProtoAdapter {
	
	
	/**
	 * Rebuilds the client information from its string encoding.
	 */
	@ProtoFactory
	public OIDCClientInformation create(final String value) {
		
		try {
			// Parses the string into a JSON object, then into client information; either step can
			// throw a ParseException.
			return OIDCClientInformation.parse(JSONObjectUtils.parse(value));
		} catch (ParseException e) {
			// A stored value that fails to parse is rethrown unchecked, with the parse error kept
			// as the cause.
			throw new IllegalStateException("Invalid client information: " + e.getMessage(), e);
		}
	}
	
	
	/**
	 * Returns the string encoding, as field number 1.
	 */
	@ProtoField(1)
	public String getValue(final OIDCClientInformation o) {
		
		// Must stay in the JSON format that create parses back.
		return JSON.toJSON(o.toJSONObject());
	}
}
