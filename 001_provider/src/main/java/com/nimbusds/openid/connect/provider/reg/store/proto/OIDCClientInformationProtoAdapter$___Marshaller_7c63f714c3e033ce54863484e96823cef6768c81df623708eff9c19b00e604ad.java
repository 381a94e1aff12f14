/*
 * Serializes OIDCClientInformation as one Protobuf string field, number 1, and deserializes it
 * back through the same adapter. write asks the adapter for the string and emits it only when it
 * is not null. read gathers the field, then hands it to the adapter to create the object.
 */
package com.nimbusds.openid.connect.provider.reg.store.proto;

import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;

import java.io.IOException;

import org.infinispan.protostream.ProtobufTagMarshaller;
import org.infinispan.protostream.TagReader;
import org.infinispan.protostream.TagWriter;
import org.infinispan.protostream.annotations.impl.GeneratedMarshallerBase;

public final class OIDCClientInformationProtoAdapter$___Marshaller_7c63f714c3e033ce54863484e96823cef6768c81df623708eff9c19b00e604ad extends GeneratedMarshallerBase implements ProtobufTagMarshaller<OIDCClientInformation> {

   private final OIDCClientInformationProtoAdapter adapter = new OIDCClientInformationProtoAdapter();

   public Class<OIDCClientInformation> getJavaClass() {
      return com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation.class;
   }

   /**
    * Fully qualified Protobuf message name this marshaller is bound to; it must match the message
    * declared in the registered schema.
    */
   public String getTypeName() {
      return "com.nimbusds.protostream.c2id_server.OIDCClientInformation";
   }

   public OIDCClientInformation read(ReadContext ctx) throws IOException {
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
               securedValue__value = in.readString();
               break;
            default:
               if (!in.skipField(tag)) done = true;
         }
      }
      return adapter.create(securedValue__value);
   }

   public void write(WriteContext ctx, OIDCClientInformation instance) throws IOException {
      TagWriter out = ctx.getWriter();
      // The adapter alone decides the string form; write adds nothing beyond field 1.
      String securedValue_value = adapter.getValue(instance);
      if (securedValue_value != null) {
         out.writeString(1, securedValue_value);
      }
   }
}
