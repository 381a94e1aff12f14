/*
 * Maps a ConsentSession to a protobuf message with a single string field 1 and back. The
 * ConsentSessionProtoAdapter supplies the ID on write and turns the ID back into a session on
 * read, so the only thing stored is that ID.
 */
package com.nimbusds.openid.connect.provider.authz.session.proto;

import com.nimbusds.openid.connect.provider.authz.session.ConsentSession;

import java.io.IOException;

import org.infinispan.protostream.ProtobufTagMarshaller;
import org.infinispan.protostream.TagReader;
import org.infinispan.protostream.TagWriter;
import org.infinispan.protostream.annotations.impl.GeneratedMarshallerBase;

/**
 * Marshaller for entries of type {@link com.nimbusds.openid.connect.provider.authz.session.ConsentSession}.
 */
public final class ConsentSessionProtoAdapter$___Marshaller_229e2e7058f7c55d4a3fe1a56510cbdcd4fc6159ecc33617a05bd6cc2de1f40e
	extends GeneratedMarshallerBase

	implements ProtobufTagMarshaller<ConsentSession> {


	private final ConsentSessionProtoAdapter adapter = new ConsentSessionProtoAdapter();


	@Override
	public Class<ConsentSession> getJavaClass() {
		return ConsentSession.class;
	}


	@Override
	public String getTypeName() {
		return "com.nimbusds.protostream.c2id_server.ConsentSession";
	}


	@Override
	public ConsentSession read(ReadContext ctx)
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

				// Tag 10 encodes field number 1 as a length-delimited value, which is how write
				// stores the ID.
				case 10:
					jetID = reader.readString();
					break;

				// Fields other than 1 are skipped rather than rejected; a false from skipField, as
				// on an end-group tag, stops reading.
				default:
					if (! reader.skipField(tag)) {
						done = true; // end of tags
					}
					break;
			}

		}

		// If no field 1 was read, jetID is still null when it reaches create.
		return adapter.create(jetID);
	}


	@Override
	public void write(WriteContext ctx, ConsentSession jet)
		throws IOException {

		TagWriter writer = ctx.getWriter();

		String jetID = adapter.getValue(jet);

		// A null ID is left out instead of written, and reading that message yields null again.
		if (jetID != null) {
			writer.writeString(1, jetID);
		}
	}
}
