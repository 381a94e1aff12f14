/*
 * Maps a ClientIDWithTID to a Protobuf message with a single string field, number 1, and back
 * again. The adapter turns the object into that string and builds the object from it. The read
 * loop stops at end of input or at an end-group tag, and only then calls the adapter.
 */
package com.nimbusds.openid.connect.provider.reg.store.proto;

import com.nimbusds.openid.connect.provider.reg.store.ClientIDWithTID;

import java.io.IOException;

import org.infinispan.protostream.ProtobufTagMarshaller;
import org.infinispan.protostream.TagReader;
import org.infinispan.protostream.TagWriter;
import org.infinispan.protostream.annotations.impl.GeneratedMarshallerBase;

public final class ClientIDWithTIDProtoAdapter$___Marshaller_2da9d8ed3ea4a6a8e7f13b8e215366a34c4ec7610293a2d3dee8cea561164af8 extends GeneratedMarshallerBase implements ProtobufTagMarshaller<ClientIDWithTID> {

   private final ClientIDWithTIDProtoAdapter adapter = new ClientIDWithTIDProtoAdapter();

   public Class<ClientIDWithTID> getJavaClass() {
      return com.nimbusds.openid.connect.provider.reg.store.ClientIDWithTID.class;
   }

   public String getTypeName() {
      return "com.nimbusds.protostream.c2id_server.ClientIDWithTID";
   }

   public ClientIDWithTID read(ReadContext ctx) throws IOException {
      TagReader in = ctx.getReader();
      String securedValue__value = null;

      boolean done = false;
      while (!done) {
         int tag = in.readTag();
         switch (tag) {
            // readTag returns 0 once the input is used up, which ends the message.
            case 0:
               done = true;
               break;
            case 10:
               securedValue__value = in.readString();
               break;
            default:
               // Fields with other tags are skipped, so a message with extra fields still reads.
               // skipField returns false on an end-group tag, which also ends the loop.
               if (!in.skipField(tag)) done = true;
         }
      }
      return adapter.create(securedValue__value);
   }

   public void write(WriteContext ctx, ClientIDWithTID instance) throws IOException {
      TagWriter out = ctx.getWriter();
      String securedValue_value = adapter.getValue(instance);
      if (securedValue_value != null) {
         out.writeString(1, securedValue_value);
      }
   }
}
