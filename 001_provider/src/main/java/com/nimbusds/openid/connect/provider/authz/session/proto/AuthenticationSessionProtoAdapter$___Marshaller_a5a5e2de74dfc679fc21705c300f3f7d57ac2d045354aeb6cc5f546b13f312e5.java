/*
 * Converts AuthenticationSession objects to and from protobuf messages holding one string, the ID.
 * write gets the ID from an AuthenticationSessionProtoAdapter and emits it as field 1. read scans
 * tags until the end of the message and passes the ID it found to the adapter's create, which
 * rebuilds the session.
 */
package com.nimbusds.openid.connect.provider.authz.session.proto;

import com.nimbusds.openid.connect.provider.authz.session.AuthenticationSession;

import java.io.IOException;

import org.infinispan.protostream.ProtobufTagMarshaller;
import org.infinispan.protostream.TagReader;
import org.infinispan.protostream.TagWriter;
import org.infinispan.protostream.annotations.impl.GeneratedMarshallerBase;

/**
 * Marshaller for entries of type {@link com.nimbusds.openid.connect.provider.authz.session.AuthenticationSession}.
 */
public final class AuthenticationSessionProtoAdapter$___Marshaller_a5a5e2de74dfc679fc21705c300f3f7d57ac2d045354aeb6cc5f546b13f312e5
	extends GeneratedMarshallerBase

	implements ProtobufTagMarshaller<AuthenticationSession> {


	private final AuthenticationSessionProtoAdapter adapter = new AuthenticationSessionProtoAdapter();


	@Override
	public Class<AuthenticationSession> getJavaClass() {
		return AuthenticationSession.class;
	}


	@Override
	public String getTypeName() {
		return "com.nimbusds.protostream.c2id_server.AuthenticationSession";
	}


	@Override
	public AuthenticationSession read(ReadContext ctx)
		throws IOException {

		String jetID = null;

		TagReader reader = ctx.getReader();

		boolean done = false;

		while (!done) {

			int tag = reader.readTag();

			switch (tag) {

				case 0:
					done = true;
					break;

				// Tag 10 is field 1 with the length-delimited wire type ((1 << 3) | 2), matching
				// writeString(1, ...) in write; if the field repeats, the last value wins.
				case 10:
					jetID = reader.readString();
					break;

				default:
					if (!reader.skipField(tag)) {
						done = true; // end of tags
					}
					break;
			}

		}

		return adapter.create(jetID);
	}


	@Override
	public void write(WriteContext ctx, AuthenticationSession jet)
		throws IOException {

		TagWriter writer = ctx.getWriter();

		String jetID = adapter.getValue(jet);

		// A null ID writes no field, so read hands null back to the adapter.
		if (jetID != null) {
			writer.writeString(1, jetID);
		}
	}
}
