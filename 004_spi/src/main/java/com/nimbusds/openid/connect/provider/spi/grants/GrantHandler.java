package com.nimbusds.openid.connect.provider.spi.grants;

import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.openid.connect.provider.spi.Lifecycle;

/**
 * Service Provider Interface (SPI) for handling an OAuth 2.0 grant at the
 * token endpoint. At most one enabled handler per grant type may be
 * loaded.
 */
public interface GrantHandler extends Lifecycle {


	/**
	 * Returns the handled grant type.
	 *
	 * @return The grant type.
	 */
	GrantType getGrantType();
}
