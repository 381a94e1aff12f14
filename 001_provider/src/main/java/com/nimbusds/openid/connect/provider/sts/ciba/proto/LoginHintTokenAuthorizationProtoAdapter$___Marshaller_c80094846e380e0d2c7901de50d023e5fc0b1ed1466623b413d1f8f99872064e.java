/*
 * Protocol Buffers marshaller that stores a LoginHintTokenAuthorization as one string in field 1.
 * The protobuf message name is the one returned by getTypeName. Converting between the object and
 * the string is left to LoginHintTokenAuthorizationProtoAdapter: getValue on write and create on
 * read.
 */
package com.nimbusds.openid.connect.provider.sts.ciba.proto;

import com.nimbusds.openid.connect.provider.sts.ciba.LoginHintTokenAuthorization;

import java.io.IOException;

import org.infinispan.protostream.ProtobufTagMarshaller;
import org.infinispan.protostream.TagReader;
import org.infinispan.protostream.TagWriter;
import org.infinispan.protostream.annotations.impl.GeneratedMarshallerBase;

/**
 * Generated proto adapter to and from instances of {@link LoginHintTokenAuthorization}.
 */
public final class LoginHintTokenAuthorizationProtoAdapter$___Marshaller_c80094846e380e0d2c7901de50d023e5fc0b1ed1466623b413d1f8f99872064e 
   extends GeneratedMarshallerBase 
   implements ProtobufTagMarshaller<LoginHintTokenAuthorization> {

   /**
    * One adapter per marshaller, created in the constructor and used for every read and write.
    */
   private final LoginHintTokenAuthorizationProtoAdapter adapter;

   public LoginHintTokenAuthorizationProtoAdapter$___Marshaller_c80094846e380e0d2c7901de50d023e5fc0b1ed1466623b413d1f8f99872064e() {
      adapter = new LoginHintTokenAuthorizationProtoAdapter();
   }

   public Class<LoginHintTokenAuthorization> getJavaClass() {
      return LoginHintTokenAuthorization.class ;
   }

   public String getTypeName() {
      // Must name the message as declared in the registered schema, or the context cannot match
      // this marshaller to it.
      return "com.nimbusds.protostream.c2id_server.LoginHintTokenAuthorization";
   }

   public LoginHintTokenAuthorization read(ReadContext readContext) throws IOException {
      TagReader reader = readContext.getReader();

      String encoded = null;

      boolean done = false;
      // Loops until the reader returns tag 0 at end of input, or until skipField reports it cannot
      // go on. Unknown fields are skipped.
      while (!done) {
         int tag = reader.readTag();
         switch (tag) {
            case 0:
               done = true;
               break;
            // Tag 10 is field 1 with wire type 2 (length-delimited): (1 << 3) | 2 = 10.
            case 10:
               encoded = reader.readString();
               break;
            default:
               if (!reader.skipField(tag)) {
                  done = true;
               }
         }
      }

      // If field 1 never appeared, encoded is still null and create receives null.
      LoginHintTokenAuthorization value = adapter.create(encoded);

      return value;
   }

   public void write(WriteContext writeContext, LoginHintTokenAuthorization value) throws IOException {
      TagWriter writer = writeContext.getWriter();
      LoginHintTokenAuthorization o = value;
      String encoded = adapter.getValue(o);
      // A null encoding writes no field at all, so a later read sees only tag 0 and passes null
      // back to create.
      if (encoded != null) {
         writer.writeString(1, encoded);
      }

   }
}
