package com.nimbusds.openid.connect.provider.sts.ciba.proto;

import org.infinispan.protostream.GeneratedSchema;

/**
 * Login hint token store Protocol Buffers schema and marshallers
 * initialiser.
 */
public interface LoginHintTokenStoreProtoInitializer extends GeneratedSchema {
}
