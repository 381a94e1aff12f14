package com.nimbusds.openid.connect.provider.spi.claims;

import com.nimbusds.openid.connect.provider.spi.Lifecycle;

/**
 * Common parent of the Service Provider Interfaces (SPI) for sourcing
 * OpenID claims about a subject (end-user): {@link ClaimsSource} and
 * {@link AdvancedClaimsSource}.
 */
public interface CommonClaimsSource extends Lifecycle, ClaimsSupport {
}
