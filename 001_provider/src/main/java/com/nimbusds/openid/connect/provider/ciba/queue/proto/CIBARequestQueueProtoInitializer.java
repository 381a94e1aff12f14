package com.nimbusds.openid.connect.provider.ciba.queue.proto;

import org.infinispan.protostream.GeneratedSchema;

/**
 * CIBA request queue Protocol Buffers schema and marshallers initialiser.
 */
public interface CIBARequestQueueProtoInitializer extends GeneratedSchema {
}
