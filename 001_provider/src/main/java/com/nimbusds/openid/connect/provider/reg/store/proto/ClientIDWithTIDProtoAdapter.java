package com.nimbusds.openid.connect.provider.reg.store.proto;

import com.nimbusds.openid.connect.provider.reg.store.ClientIDWithTID;

import org.infinispan.protostream.annotations.ProtoAdapter;
import org.infinispan.protostream.annotations.ProtoFactory;
import org.infinispan.protostream.annotations.ProtoField;

/**
 * Client ID with optional tenant ID key Protostream adapter.
 */
@ProtoAdapter(ClientIDWithTID.class)
public class ClientIDWithTIDProtoAdapter {
	
	
	/**
	 * Rebuilds the key from its string encoding.
	 */
	@ProtoFactory
	public ClientIDWithTID create(final String value) {
		
		return ClientIDWithTID.parse(value);
	}
	
	
	/**
	 * Returns the string encoding, as field number 1.
	 */
	@ProtoField(1)
	public String getValue(final ClientIDWithTID key) {
		
		return key.toString();
	}
}
