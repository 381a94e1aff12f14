package com.nimbusds.openid.connect.provider.reg;

import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;

/**
 * Appender of additional client information.
 */
public interface ClientInformationAppender {


	/**
	 * Appends additional information to the specified client
	 * information.
	 *
	 * @param clientInfo The client information.
	 */
	void append(final OIDCClientInformation clientInfo);
}
