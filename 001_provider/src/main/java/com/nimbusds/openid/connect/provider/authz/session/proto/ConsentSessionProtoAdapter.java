/*
 * Lets Infinispan ProtoStream store a consent session as one string field holding its JSON form:
 * getValue writes it as JSON into field 1, and create parses it back on read.
 */
package com.nimbusds.openid.connect.provider.authz.session.proto;

import com.nimbusds.common.json.JSON;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.provider.authz.session.ConsentSession;

import org.infinispan.protostream.annotations.ProtoAdapter;
import org.infinispan.protostream.annotations.ProtoFactory;
import org.infinispan.protostream.annotations.ProtoField;

/**
 * consent session Protostream adapter.
 */
@ProtoAdapter(ConsentSession.class)
public class ConsentSessionProtoAdapter {
	
	
	/**
	 * Rebuilds the consent session from its string encoding.
	 */
	@ProtoFactory
	public ConsentSession create(final String value) {
		
		try {
			return ConsentSession.parse(JSONObjectUtils.parse(value));
		} catch (ParseException e) {
			// A stored value that fails JSON or session parsing is rethrown unchecked, keeping the
			// cause, since the factory can't declare checked exceptions.
			throw new IllegalStateException("Invalid consent session: " + e.getMessage(), e);
		}
	}
	
	
	/**
	 * Returns the string encoding, as field number 1.
	 */
	@ProtoField(1)
	public String getValue(final ConsentSession o) {
		
		// Must stay readable by create through ConsentSession.parse.
		return JSON.toJSON(o.toJSONObject(true));
	}
}
