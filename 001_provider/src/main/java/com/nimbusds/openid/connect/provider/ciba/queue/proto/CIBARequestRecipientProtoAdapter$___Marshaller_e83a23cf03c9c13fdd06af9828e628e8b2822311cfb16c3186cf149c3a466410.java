/*
 * Converts a CIBARequestRecipient to and from a protobuf message whose only known field is string
 * field 1, the id. The value itself is built and taken apart by a CIBARequestRecipientProtoAdapter
 * that each marshaller instance creates once. read scans tags until the end of the message,
 * keeping the last id it sees and skipping unknown fields; write leaves field 1 out when the id is
 * null.
 */
package com.nimbusds.openid.connect.provider.ciba.queue.proto;

import com.nimbusds.openid.connect.provider.ciba.queue.CIBARequestRecipient;

import java.io.IOException;

import org.infinispan.protostream.ProtobufTagMarshaller;
import org.infinispan.protostream.TagReader;
import org.infinispan.protostream.TagWriter;
import org.infinispan.protostream.annotations.impl.GeneratedMarshallerBase;

@SuppressWarnings("unchecked")
public final class CIBARequestRecipientProtoAdapter$___Marshaller_e83a23cf03c9c13fdd06af9828e628e8b2822311cfb16c3186cf149c3a466410 extends GeneratedMarshallerBase implements ProtobufTagMarshaller<CIBARequestRecipient> {

   private final CIBARequestRecipientProtoAdapter adapter;

   public CIBARequestRecipientProtoAdapter$___Marshaller_e83a23cf03c9c13fdd06af9828e628e8b2822311cfb16c3186cf149c3a466410() {
      adapter = new CIBARequestRecipientProtoAdapter();
   }

   @Override
   public Class<CIBARequestRecipient> getJavaClass() {
      return CIBARequestRecipient.class;
   }

   @Override
   public String getTypeName() {
      return "com.nimbusds.protostream.c2id_server.CIBARequestRecipient";
   }

   @Override
   public CIBARequestRecipient read(ReadContext ctx) throws IOException {
      TagReader reader = ctx.getReader();

      java.lang.String id = null;
      boolean done = false;
      while (!done) {
         int tag = reader.readTag();
         switch (tag) {
            case 0:
               done = true;
               break;
            // Tag 10 is field 1 with the length-delimited wire type: (1 << 3) | 2 = 10.
            case 10:
               id = reader.readString();
               break;
            default: {
               // skipField returns false at an end-group tag, which also ends the loop.
               if (!reader.skipField(tag)) {
                 done = true; // end of group tag
               }
            }
         }
      }

      // A message without field 1, such as one written from a null id, passes null to create.
      return adapter.create(id);
   }

   @Override
   public void write(WriteContext ctx, CIBARequestRecipient value) throws IOException {
      TagWriter writer = ctx.getWriter();
      CIBARequestRecipient recipient = value;
      java.lang.String id = adapter.getValue(recipient);

      if (id != null) {
         writer.writeString(1, id);
      }

   }

}
