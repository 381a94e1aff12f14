package com.nimbusds.openid.connect.provider.authz.session.proto;

import org.infinispan.protostream.GeneratedSchema;

/**
 * Authorisation session store Protocol Buffers schema and marshallers
 * initialiser.
 */
public interface AuthorizationSessionStoreProtoInitializer extends GeneratedSchema {
}
