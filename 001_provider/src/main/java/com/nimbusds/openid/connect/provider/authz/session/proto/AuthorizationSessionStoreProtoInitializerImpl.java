/*
 * Supplies the c2id-server-authz.proto schema, loaded from the classpath under /protostream, and
 * registers the consent and authentication session marshallers with a Protostream
 * SerializationContext. registerSchema should run before registerMarshallers, because the
 * marshallers refer to message types by name.
 */
package com.nimbusds.openid.connect.provider.authz.session.proto;

import java.io.Reader;

import org.infinispan.protostream.FileDescriptorSource;
import org.infinispan.protostream.SerializationContext;
import org.infinispan.protostream.impl.ResourceUtils;

/**
 * Protobuf Initializer implementation.
 */
public class AuthorizationSessionStoreProtoInitializerImpl implements AuthorizationSessionStoreProtoInitializer {


	@Override
	public String getProtoFileName() {

		return "c2id-server-authz.proto";
	}


	@Override
	public String getProtoFile() {

		return ResourceUtils.getResourceAsString(getClass(), "/protostream/c2id-server-authz.proto");
	}


	@Override
	public Reader getProtoFileReader() {

		return ResourceUtils.getResourceAsReader(getClass(), "/protostream/c2id-server-authz.proto");
	}


	@Override
	public void registerSchema(final SerializationContext serCtx) {

		// The descriptor is registered under getProtoFileName, with the text read from the
		// resource by getProtoFile.
		serCtx.registerProtoFiles(
			FileDescriptorSource.fromString(getProtoFileName(), getProtoFile()));
	}


	@Override
	public void registerMarshallers(final SerializationContext serCtx) {

		serCtx.registerMarshaller(new ConsentSessionProtoAdapter$___Marshaller_229e2e7058f7c55d4a3fe1a56510cbdcd4fc6159ecc33617a05bd6cc2de1f40e());
		serCtx.registerMarshaller(new AuthenticationSessionProtoAdapter$___Marshaller_a5a5e2de74dfc679fc21705c300f3f7d57ac2d045354aeb6cc5f546b13f312e5());
	}
}
