/*
 * Serialises a PendingCIBARequest as a protobuf message that carries a single string id in field
 * 1, and rebuilds it on read. A PendingCIBARequestProtoAdapter, created once per marshaller, turns
 * the request into its id and builds a new request from an id. Unknown fields are skipped on read,
 * and a null id is simply not written.
 */
package com.nimbusds.openid.connect.provider.ciba.queue.proto;

import com.nimbusds.openid.connect.provider.ciba.queue.PendingCIBARequest;

import java.io.IOException;

import org.infinispan.protostream.ProtobufTagMarshaller;
import org.infinispan.protostream.TagReader;
import org.infinispan.protostream.TagWriter;
import org.infinispan.protostream.annotations.impl.GeneratedMarshallerBase;

@SuppressWarnings("unchecked")
public final class PendingCIBARequestProtoAdapter$___Marshaller_96d1986c6c1194f1c3c98e9de947ce394c12ea3c260d6cb0d4da92759cddef2 extends GeneratedMarshallerBase implements ProtobufTagMarshaller<PendingCIBARequest> {

   private final PendingCIBARequestProtoAdapter adapter;

   public PendingCIBARequestProtoAdapter$___Marshaller_96d1986c6c1194f1c3c98e9de947ce394c12ea3c260d6cb0d4da92759cddef2() {
      adapter = new PendingCIBARequestProtoAdapter();
   }

   @Override
   public Class<PendingCIBARequest> getJavaClass() {
      return PendingCIBARequest.class;
   }

   @Override
   public String getTypeName() {
      return "com.nimbusds.protostream.c2id_server.PendingCIBARequest";
   }

   @Override
   public PendingCIBARequest read(ReadContext ctx) throws IOException {
      TagReader reader = ctx.getReader();

      java.lang.String id = null;
      boolean done = false;
      while (!done) {
         int tag = reader.readTag();
         switch (tag) {
            case 0:
               done = true;
               break;
            // 10 encodes field number 1 and wire type 2 (string): (1 << 3) | 2.
            case 10:
               id = reader.readString();
               break;
            default: {
               // A false result marks an end-group tag, so reading stops there just as it does at
               // tag 0.
               if (!reader.skipField(tag)) {
                 done = true; // end of group tag
               }
            }
         }
      }

      // If field 1 never appeared, id is still null when create is called.
      return adapter.create(id);
   }

   @Override
   public void write(WriteContext ctx, PendingCIBARequest value) throws IOException {
      TagWriter writer = ctx.getWriter();
      PendingCIBARequest request = value;
      java.lang.String id = adapter.getValue(request);

      if (id != null) {
         writer.writeString(1, id);
      }

   }

}
