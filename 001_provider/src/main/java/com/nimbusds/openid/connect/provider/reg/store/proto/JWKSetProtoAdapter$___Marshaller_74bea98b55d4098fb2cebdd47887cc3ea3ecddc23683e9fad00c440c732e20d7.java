/*
 * Writes a JWKSet as a Protobuf message whose only content is string field 1, and rebuilds it from
 * that field on read. The adapter makes the string from the set and the set from the string. The
 * marshaller itself keeps no state between calls beyond the adapter.
 */
package com.nimbusds.openid.connect.provider.reg.store.proto;

import com.nimbusds.jose.jwk.JWKSet;

import java.io.IOException;

import org.infinispan.protostream.ProtobufTagMarshaller;
import org.infinispan.protostream.TagReader;
import org.infinispan.protostream.TagWriter;
import org.infinispan.protostream.annotations.impl.GeneratedMarshallerBase;

public final class JWKSetProtoAdapter$___Marshaller_74bea98b55d4098fb2cebdd47887cc3ea3ecddc23683e9fad00c440c732e20d7 extends GeneratedMarshallerBase implements ProtobufTagMarshaller<JWKSet> {

   private final JWKSetProtoAdapter adapter = new JWKSetProtoAdapter();

   public Class<JWKSet> getJavaClass() {
      return com.nimbusds.jose.jwk.JWKSet.class;
   }

   public String getTypeName() {
      return "com.nimbusds.protostream.c2id_server.JWKSet";
   }

   public JWKSet read(ReadContext ctx) throws IOException {
      TagReader in = ctx.getReader();
      String securedValue__value = null;

      boolean done = false;
      while (!done) {
         int tag = in.readTag();
         switch (tag) {
            case 0:
               done = true;
               break;
            case 10:
               // If field 1 appears more than once, each read overwrites the last, so the final
               // occurrence is used.
               securedValue__value = in.readString();
               break;
            default:
               if (!in.skipField(tag)) done = true;
         }
      }
      // When the input had no field 1, the adapter is given null.
      return adapter.create(securedValue__value);
   }

   public void write(WriteContext ctx, JWKSet instance) throws IOException {
      TagWriter out = ctx.getWriter();
      String securedValue_value = adapter.getValue(instance);
      if (securedValue_value != null) {
         out.writeString(1, securedValue_value);
      }
   }
}
