/*
 * Supplies the login hint token proto schema from the classpath and registers it, together with
 * the key and authorisation marshallers, on a serialization context. registerSchema is best called
 * before registerMarshallers, so the type names the marshallers report are already known to the
 * context.
 */
package com.nimbusds.openid.connect.provider.sts.ciba.proto;

import java.io.Reader;

import org.infinispan.protostream.FileDescriptorSource;
import org.infinispan.protostream.SerializationContext;
import org.infinispan.protostream.impl.ResourceUtils;

/**
 * Login hint token Protocol Buffers marshaller implementation.
 */
public class LoginHintTokenStoreProtoInitializerImpl implements LoginHintTokenStoreProtoInitializer {
   
   
   @Override
   public String getProtoFileName() {
      // Name the schema is registered under; the resource path adds the "/protostream/" prefix.
      return "c2id-server-login-hint-tokens.proto";
   }
   
   
   @Override
   public String getProtoFile() {
      // Reads the same resource as getProtoFileReader, returned as a string rather than a reader.
      return ResourceUtils.getResourceAsString(getClass(), "/protostream/c2id-server-login-hint-tokens.proto");
   }
   
   
   @Override
   public Reader getProtoFileReader() {
      return ResourceUtils.getResourceAsReader(getClass(), "/protostream/c2id-server-login-hint-tokens.proto");
   }
   
   
   @Override
   public void registerSchema(final SerializationContext serCtx) {
      // The schema is registered from its string form, keyed by getProtoFileName.
      serCtx.registerProtoFiles(FileDescriptorSource.fromString(getProtoFileName(), getProtoFile()));
   }
   
   
   @Override
   public void registerMarshallers(final SerializationContext ctx) {
      // Registers the key marshaller, then the authorisation marshaller.
      ctx.registerMarshaller(new LoginHintTokenKeyProtoAdapter$___Marshaller_5fd528e0b6875e2968c6087f26c9b222304225344df6d7fb370985a4413308c3());
      ctx.registerMarshaller(new LoginHintTokenAuthorizationProtoAdapter$___Marshaller_c80094846e380e0d2c7901de50d023e5fc0b1ed1466623b413d1f8f99872064e());
   }
}
