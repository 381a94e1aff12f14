/*
 * Tells Protostream how to persist a ClientID as a single string field. getValue supplies field 1
 * when writing, and create rebuilds the identifier from that string when reading.
 */
package com.nimbusds.openid.connect.provider.reg.store.proto;

import com.nimbusds.oauth2.sdk.id.ClientID;

import org.infinispan.protostream.annotations.ProtoAdapter;
import org.infinispan.protostream.annotations.ProtoFactory;
import org.infinispan.protostream.annotations.ProtoField;

/**
 * Client identifier Protostream adapter.
 */
@ProtoAdapter(ClientID.class)
public class ClientIDProtoAdapter {
	
	
	@ProtoFactory
	public ClientID create(final String value) {
		
		return new ClientID(value);
	}
	
	
	@ProtoField(1)
	public String getValue(final ClientID clientID) {
		
		return clientID.getValue();
	}
}
