package com.nimbusds.openid.connect.provider.spi.reg;

import com.nimbusds.openid.connect.provider.spi.Lifecycle;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;

/**
 * Service Provider Interface (SPI) for additional validation of client
 * metadata, after the provider validated it and applied its defaults.
 * Implementations are loaded with {@link java.util.ServiceLoader};
 * several may be present, and each is applied in turn.
 */
public interface FinalMetadataValidator extends Lifecycle {


	/**
	 * Validates the specified client metadata.
	 *
	 * @param metadata The client metadata. Must not be {@code null}.
	 * @param ctx      The validator context. Must not be {@code null}.
	 *
	 * @return The validated client metadata, which may be modified.
	 *
	 * @throws InvalidRegistrationException If the client metadata is
	 *                                      rejected.
	 */
	OIDCClientMetadata validate(final OIDCClientMetadata metadata, final ValidatorContext ctx)
		throws InvalidRegistrationException;
}
