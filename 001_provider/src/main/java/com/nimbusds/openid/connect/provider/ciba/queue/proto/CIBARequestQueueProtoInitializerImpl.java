/*
 * Supplies the ProtoStream schema and marshallers for the CIBA request queue and registers them
 * with a serialization context. The schema is read from a classpath resource under /protostream,
 * and each call reads the resource again. Two marshallers are registered, one for pending requests
 * and one for request recipients.
 */
package com.nimbusds.openid.connect.provider.ciba.queue.proto;

import java.io.Reader;

import org.infinispan.protostream.FileDescriptorSource;
import org.infinispan.protostream.SerializationContext;
import org.infinispan.protostream.impl.ResourceUtils;

@SuppressWarnings("unchecked")
public class CIBARequestQueueProtoInitializerImpl implements CIBARequestQueueProtoInitializer {
    
    
    @Override
    public String getProtoFileName() {
        return "c2id-server-ciba-request-queue.proto";
    }
    
    
    @Override
    public String getProtoFile() {
        return ResourceUtils.getResourceAsString(getClass(), "/protostream/c2id-server-ciba-request-queue.proto");
    }
    
    
    @Override
    public Reader getProtoFileReader() {
        return ResourceUtils.getResourceAsReader(getClass(), "/protostream/c2id-server-ciba-request-queue.proto");
    }
    
    
    @Override
    public void registerSchema(final SerializationContext serCtx) {
        // The descriptor is registered under the bare file name while its content is loaded from
        // the /protostream path, so both string literals must name the same file.
        serCtx.registerProtoFiles(FileDescriptorSource.fromString(getProtoFileName(), getProtoFile()));
    }
    
    
    @Override
    public void registerMarshallers(final SerializationContext serCtx) {
        serCtx.registerMarshaller(new PendingCIBARequestProtoAdapter$___Marshaller_96d1986c6c1194f1c3c98e9de947ce394c12ea3c260d6cb0d4da92759cddef2());
        serCtx.registerMarshaller(new CIBARequestRecipientProtoAdapter$___Marshaller_e83a23cf03c9c13fdd06af9828e628e8b2822311cfb16c3186cf149c3a466410());
    }
}
