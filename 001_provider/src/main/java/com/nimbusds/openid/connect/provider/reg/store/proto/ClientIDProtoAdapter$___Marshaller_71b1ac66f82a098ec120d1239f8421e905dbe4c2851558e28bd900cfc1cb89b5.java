/*
 * Reads and writes a ClientID as a protobuf message with one string field, number 1. Building and
 * unpacking the object is left to a ClientIDProtoAdapter. read loops over the field tags until the
 * input ends, keeping the last value seen for field 1. write emits that field only when it has a
 * value.
 */
package com.nimbusds.openid.connect.provider.reg.store.proto;

import com.nimbusds.oauth2.sdk.id.ClientID;

import java.io.IOException;

import org.infinispan.protostream.ProtobufTagMarshaller;
import org.infinispan.protostream.TagReader;
import org.infinispan.protostream.TagWriter;
import org.infinispan.protostream.annotations.impl.GeneratedMarshallerBase;

// Generated automatically by Infinispan
public final class ClientIDProtoAdapter$___Marshaller_71b1ac66f82a098ec120d1239f8421e905dbe4c2851558e28bd900cfc1cb89b5 extends GeneratedMarshallerBase implements ProtobufTagMarshaller<ClientID> {
   private final ClientIDProtoAdapter adapter;

   public ClientIDProtoAdapter$___Marshaller_71b1ac66f82a098ec120d1239f8421e905dbe4c2851558e28bd900cfc1cb89b5() {
      adapter = new ClientIDProtoAdapter();
   }

   @Override
   public Class<ClientID> getJavaClass() {
      return ClientID.class;
   }

   @Override
   public String getTypeName() {
      return "com.nimbusds.protostream.c2id_server.ClientID";
   }

   @Override
   public ClientID read(ReadContext ctx) throws IOException {
      TagReader in = ctx.getReader();
      String value = null;
      boolean done = false;
      while (!done) {
         // Tag 0 signals the end of the message. Tag 10 is field 1 with wire type 2,
         // length-delimited: (1 << 3) | 2.
         int tag = in.readTag();
         switch (tag) {
            case 0:
               done = true;
               break;
            case 10:
               value = in.readString();
               break;
            default:
               // Unknown fields are skipped, and reading stops if skipField reports no more input
               // for this message.
               if (!in.skipField(tag))
                  done = true;
         }
      }
      // If field 1 never appeared, null is passed to the adapter's factory.
      return adapter.create(value);
   }

   @Override
   public void write(WriteContext ctx, ClientID t) throws IOException {
      TagWriter out = ctx.getWriter();
      ClientID entity = t;
      String value = adapter.getValue(entity);
      // A null value is left out, so read later sees no field 1.
      if (value != null) {
         out.writeString(1, value);
      }
   }
}
