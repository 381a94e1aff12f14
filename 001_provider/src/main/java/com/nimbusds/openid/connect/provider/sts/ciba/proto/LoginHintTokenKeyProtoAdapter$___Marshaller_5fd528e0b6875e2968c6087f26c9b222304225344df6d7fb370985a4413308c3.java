/*
 * Protocol Buffers marshaller for LoginHintTokenKey that holds the key as one string in field 1.
 * The protobuf message name is given by getTypeName. LoginHintTokenKeyProtoAdapter turns the key
 * into that string on write and back into a key on read.
 */
package com.nimbusds.openid.connect.provider.sts.ciba.proto;

import com.nimbusds.openid.connect.provider.sts.ciba.LoginHintTokenKey;

import java.io.IOException;

import org.infinispan.protostream.ProtobufTagMarshaller;
import org.infinispan.protostream.TagReader;
import org.infinispan.protostream.TagWriter;
import org.infinispan.protostream.annotations.impl.GeneratedMarshallerBase;

/**
 * Generated proto adapter to and from instances of {@link LoginHintTokenKey}.
 */
public final class LoginHintTokenKeyProtoAdapter$___Marshaller_5fd528e0b6875e2968c6087f26c9b222304225344df6d7fb370985a4413308c3 
   extends GeneratedMarshallerBase 
   implements ProtobufTagMarshaller<LoginHintTokenKey> {

   /**
    * Created once per marshaller and shared by read and write.
    */
   private final LoginHintTokenKeyProtoAdapter adapter;

   public LoginHintTokenKeyProtoAdapter$___Marshaller_5fd528e0b6875e2968c6087f26c9b222304225344df6d7fb370985a4413308c3() {
      adapter = new LoginHintTokenKeyProtoAdapter();
   }

   public Class<LoginHintTokenKey> getJavaClass() {
      return LoginHintTokenKey.class ;
   }

   public String getTypeName() {
      // This name has to match a message in the registered login hint token schema.
      return "com.nimbusds.protostream.c2id_server.LoginHintTokenKey";
   }

   public LoginHintTokenKey read(ReadContext readContext) throws IOException {
      TagReader reader = readContext.getReader();

      String encoded = null;

      boolean done = false;
      // Reading stops on tag 0 at end of input, or when skipField returns false. Any field other
      // than field 1 is skipped.
      while (!done) {
         int tag = reader.readTag();
         switch (tag) {
            case 0:
               done = true;
               break;
            // 10 is the wire tag for field 1 as a length-delimited value: (1 << 3) | 2.
            case 10:
               encoded = reader.readString();
               break;
            default:
               if (!reader.skipField(tag)) {
                  done = true;
               }
         }
      }

      // With no field 1 in the input, create is called with null.
      LoginHintTokenKey value = adapter.create(encoded);

      return value;
   }

   public void write(WriteContext writeContext, LoginHintTokenKey value) throws IOException {
      TagWriter writer = writeContext.getWriter();
      LoginHintTokenKey o = value;
      String encoded = adapter.getValue(o);
      // The field is left out when getValue returns null, which a read then turns into a null
      // passed to create.
      if (encoded != null) {
         writer.writeString(1, encoded);
      }

   }
}
