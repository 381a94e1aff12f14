/*
 * Reads and writes a RequestJWTClaims as a Protobuf message with one string field, number 1. The
 * adapter's getValue gives the string to write, and its create method rebuilds the object from the
 * string found on read. Any other field in the input is skipped, not kept.
 */
package com.nimbusds.openid.connect.provider.reg.store.proto;

import com.nimbusds.openid.connect.provider.reg.store.RequestJWTClaims;

import java.io.IOException;

import org.infinispan.protostream.ProtobufTagMarshaller;
import org.infinispan.protostream.TagReader;
import org.infinispan.protostream.TagWriter;
import org.infinispan.protostream.annotations.impl.GeneratedMarshallerBase;

public final class RequestJWTClaimsProtoAdapter$___Marshaller_893e771c9e09ebd30cbddca77eb7a0585581754e0ff6b100531308900ae3d42c extends GeneratedMarshallerBase implements ProtobufTagMarshaller<RequestJWTClaims> {

   private final RequestJWTClaimsProtoAdapter adapter = new RequestJWTClaimsProtoAdapter();

   public Class<RequestJWTClaims> getJavaClass() {
      return com.nimbusds.openid.connect.provider.reg.store.RequestJWTClaims.class;
   }

   public String getTypeName() {
      return "com.nimbusds.protostream.c2id_server.RequestJWTClaims";
   }

   public RequestJWTClaims read(ReadContext ctx) throws IOException {
      TagReader in = ctx.getReader();
      String securedJWT__value = null;

      boolean done = false;
      while (!done) {
         int tag = in.readTag();
         switch (tag) {
            case 0:
               done = true;
               break;
            // Tag 10 is field 1 with wire type 2: (1 << 3) | 2.
            case 10:
               securedJWT__value = in.readString();
               break;
            default:
               if (!in.skipField(tag)) done = true;
         }
      }
      return adapter.create(securedJWT__value);
   }

   public void write(WriteContext ctx, RequestJWTClaims instance) throws IOException {
      TagWriter out = ctx.getWriter();
      String securedJWT_value = adapter.getValue(instance);
      // With a null value no field is written, so the message is empty and reads back as null
      // passed to create.
      if (securedJWT_value != null) {
         out.writeString(1, securedJWT_value);
      }
   }
}
