/*
 * Converts an AccessTokenHash to and from a Protobuf message with one string field, number 1, for
 * use in a Protostream serialization context. The adapter field does the object mapping in both
 * directions. write gets the string from the adapter and emits it. read scans the tags, keeps the
 * string and passes it back to the adapter's create method.
 */
package com.nimbusds.openid.connect.provider.reg.store.proto;

import com.nimbusds.openid.connect.sdk.claims.AccessTokenHash;

import java.io.IOException;

import org.infinispan.protostream.ProtobufTagMarshaller;
import org.infinispan.protostream.TagReader;
import org.infinispan.protostream.TagWriter;
import org.infinispan.protostream.annotations.impl.GeneratedMarshallerBase;

public final class AccessTokenHashProtoAdapter$___Marshaller_c3744174dd3477ad035119671be40e530e992e64c4c9e1042c6e9216b71ef3f2 extends GeneratedMarshallerBase implements ProtobufTagMarshaller<AccessTokenHash> {

   private final AccessTokenHashProtoAdapter adapter = new AccessTokenHashProtoAdapter();

   public Class<AccessTokenHash> getJavaClass() {
      return com.nimbusds.openid.connect.sdk.claims.AccessTokenHash.class;
   }

   public String getTypeName() {
      return "com.nimbusds.protostream.c2id_server.AccessTokenHash";
   }

   public AccessTokenHash read(ReadContext ctx) throws IOException {
      TagReader in = ctx.getReader();
      String securedValue__value = null;

      boolean done = false;
      while (!done) {
         int tag = in.readTag();
         switch (tag) {
            case 0:
               done = true;
               break;
            // Tag 10 is field 1 with wire type 2 (length-delimited), since (1 << 3) | 2 = 10.
            case 10:
               securedValue__value = in.readString();
               break;
            default:
               if (!in.skipField(tag)) done = true;
         }
      }
      return adapter.create(securedValue__value);
   }

   public void write(WriteContext ctx, AccessTokenHash instance) throws IOException {
      TagWriter out = ctx.getWriter();
      String securedValue_value = adapter.getValue(instance);
      // A null string writes no field at all, so a later read finds no tag 10 and passes null to
      // the adapter.
      if (securedValue_value != null) {
         out.writeString(1, securedValue_value);
      }
   }
}
