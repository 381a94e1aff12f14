/*
 * Supplies the client store's Protobuf schema and registers it, along with the marshallers for its
 * message types, in a Protostream serialization context. The schema text is loaded from the
 * classpath resource /protostream/c2id-server-clients.proto and parsed under the name that
 * getProtoFileName returns. registerSchema and registerMarshallers are separate calls; each
 * marshaller names a message type that the parsed schema has to declare.
 */
package com.nimbusds.openid.connect.provider.reg.store.proto;

import java.io.Reader;

import org.infinispan.protostream.FileDescriptorSource;
import org.infinispan.protostream.SerializationContext;
import org.infinispan.protostream.impl.ResourceUtils;

public class ClientStoreProtoInitializerImpl implements ClientStoreProtoInitializer {

   @Override
   public String getProtoFileName() {
      return "c2id-server-clients.proto";
   }

   @Override
   public String getProtoFile() {
      // The leading slash makes the resource path absolute on the classpath rather than relative
      // to this class's package.
      return ResourceUtils.getResourceAsString(getClass(), "/protostream/c2id-server-clients.proto");
   }

   @Override
   public Reader getProtoFileReader() {
      return ResourceUtils.getResourceAsReader(getClass(), "/protostream/c2id-server-clients.proto");
   }

   @Override
   public void registerSchema(SerializationContext serCtx) {
      // Parses the schema from the string loaded above, under the file name returned by
      // getProtoFileName.
      serCtx.registerProtoFiles(FileDescriptorSource.fromString(getProtoFileName(), getProtoFile()));
   }

   /**
    * Registers seven marshallers, one per message type, each paired with its own adapter.
    */
   public void registerMarshallers(SerializationContext serCtx) {
      serCtx.registerMarshaller(new com.nimbusds.openid.connect.provider.reg.store.proto.RequestJWTURIProtoAdapter$___Marshaller_bb7139a8abc82fe5f8976b68956745e834515116b17cf060d3068311704b6b28());
      serCtx.registerMarshaller(new com.nimbusds.openid.connect.provider.reg.store.proto.ClientIDProtoAdapter$___Marshaller_71b1ac66f82a098ec120d1239f8421e905dbe4c2851558e28bd900cfc1cb89b5());
      serCtx.registerMarshaller(new com.nimbusds.openid.connect.provider.reg.store.proto.ClientIDWithTIDProtoAdapter$___Marshaller_2da9d8ed3ea4a6a8e7f13b8e215366a34c4ec7610293a2d3dee8cea561164af8());
      serCtx.registerMarshaller(new com.nimbusds.openid.connect.provider.reg.store.proto.JWKSetProtoAdapter$___Marshaller_74bea98b55d4098fb2cebdd47887cc3ea3ecddc23683e9fad00c440c732e20d7());
      serCtx.registerMarshaller(new com.nimbusds.openid.connect.provider.reg.store.proto.RequestJWTClaimsProtoAdapter$___Marshaller_893e771c9e09ebd30cbddca77eb7a0585581754e0ff6b100531308900ae3d42c());
      serCtx.registerMarshaller(new com.nimbusds.openid.connect.provider.reg.store.proto.AccessTokenHashProtoAdapter$___Marshaller_c3744174dd3477ad035119671be40e530e992e64c4c9e1042c6e9216b71ef3f2());
      serCtx.registerMarshaller(new com.nimbusds.openid.connect.provider.reg.store.proto.OIDCClientInformationProtoAdapter$___Marshaller_7c63f714c3e033ce54863484e96823cef6768c81df623708eff9c19b00e604ad());
   }
}
