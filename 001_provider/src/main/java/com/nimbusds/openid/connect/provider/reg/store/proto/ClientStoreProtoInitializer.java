package com.nimbusds.openid.connect.provider.reg.store.proto;

import org.infinispan.protostream.GeneratedSchema;

/**
 * Client store Protocol Buffers schema and marshallers initialiser.
 */
public interface ClientStoreProtoInitializer extends GeneratedSchema {
}
