/*
 * Carries a RequestJWTURI through Protostream as a message holding one string field, number 1.
 * Serialization asks the adapter for that string. Deserialization collects the string from the
 * stream, then lets the adapter create the object. The loop ends at end of input or at an
 * end-group tag.
 */
package com.nimbusds.openid.connect.provider.reg.store.proto;

import com.nimbusds.openid.connect.provider.reg.store.RequestJWTURI;

import java.io.IOException;

import org.infinispan.protostream.ProtobufTagMarshaller;
import org.infinispan.protostream.TagReader;
import org.infinispan.protostream.TagWriter;
import org.infinispan.protostream.annotations.impl.GeneratedMarshallerBase;

public final class RequestJWTURIProtoAdapter$___Marshaller_bb7139a8abc82fe5f8976b68956745e834515116b17cf060d3068311704b6b28 extends GeneratedMarshallerBase implements ProtobufTagMarshaller<RequestJWTURI> {

   private final RequestJWTURIProtoAdapter adapter = new RequestJWTURIProtoAdapter();

   public Class<RequestJWTURI> getJavaClass() {
      return com.nimbusds.openid.connect.provider.reg.store.RequestJWTURI.class;
   }

   public String getTypeName() {
      return "com.nimbusds.protostream.c2id_server.RequestJWTURI";
   }

   public RequestJWTURI read(ReadContext ctx) throws IOException {
      TagReader in = ctx.getReader();
      String requestURI__value = null;

      boolean done = false;
      while (!done) {
         int tag = in.readTag();
         switch (tag) {
            case 0:
               // A zero tag marks end of input.
               done = true;
               break;
            case 10:
               requestURI__value = in.readString();
               break;
            default:
               // A false result from skipField means an end-group tag was hit, so the message is
               // done.
               if (!in.skipField(tag)) done = true;
         }
      }
      return adapter.create(requestURI__value);
   }

   public void write(WriteContext ctx, RequestJWTURI instance) throws IOException {
      TagWriter out = ctx.getWriter();
      String requestURI_value = adapter.getValue(instance);
      // Field 1 is omitted when the value is null rather than written as an empty string.
      if (requestURI_value != null) {
         out.writeString(1, requestURI_value);
      }
   }
}
