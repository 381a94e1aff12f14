package com.nimbusds.openid.connect.provider.spi.nativesso;

import com.nimbusds.openid.connect.provider.spi.grants.GrantHandlerContext;

/**
 * Context passed to a {@link DeviceSSOHandler}.
 */
public interface DeviceSSOHandlerContext extends GrantHandlerContext {
}
