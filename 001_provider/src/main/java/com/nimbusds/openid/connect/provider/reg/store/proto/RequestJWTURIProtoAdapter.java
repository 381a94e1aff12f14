package com.nimbusds.openid.connect.provider.reg.store.proto;

import com.nimbusds.openid.connect.provider.reg.store.RequestJWTURI;

import java.net.URI;

import org.infinispan.protostream.annotations.ProtoAdapter;
import org.infinispan.protostream.annotations.ProtoFactory;
import org.infinispan.protostream.annotations.ProtoField;

/**
 * request JWT URI Protostream adapter.
 */
@ProtoAdapter(RequestJWTURI.class)
public class RequestJWTURIProtoAdapter {
	
	
	/**
	 * Rebuilds the request JWT URI from its string encoding.
	 */
	@ProtoFactory
	public RequestJWTURI create(final String value) {
		
		return new RequestJWTURI(URI.create(value));
	}
	
	
	/**
	 * Returns the string encoding, as field number 1.
	 */
	@ProtoField(1)
	public String getValue(final RequestJWTURI o) {
		
		return o.toURI().toString();
	}
}
