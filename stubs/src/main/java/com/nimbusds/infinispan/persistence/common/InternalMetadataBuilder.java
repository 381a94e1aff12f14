// Stand-in for the maker's Infinispan cache store plug-in SPI class of this name (only the members this project calls).
package com.nimbusds.infinispan.persistence.common;


import java.util.concurrent.TimeUnit;

import org.infinispan.metadata.EmbeddedMetadata;
import org.infinispan.metadata.InternalMetadata;
import org.infinispan.metadata.impl.InternalMetadataImpl;


/**
 * Builder of Infinispan internal metadata.
 */
public class InternalMetadataBuilder {

	private long created = -1;

	private long lifespanMs = -1;

	private long maxIdleMs = -1;


	/**
	 * @param created The creation time, milliseconds since the epoch.
	 */
	public InternalMetadataBuilder created(final long created) {
		this.created = created;
		return this;
	}


	/**
	 * @param lifespan The lifespan, negative for none.
	 */
	public InternalMetadataBuilder lifespan(final long lifespan, final TimeUnit unit) {
		lifespanMs = lifespan < 0 ? -1 : unit.toMillis(lifespan);
		return this;
	}


	/**
	 * @param maxIdle The max idle time, negative for none.
	 */
	public InternalMetadataBuilder maxIdle(final long maxIdle, final TimeUnit unit) {
		maxIdleMs = maxIdle < 0 ? -1 : unit.toMillis(maxIdle);
		return this;
	}


	public InternalMetadata build() {
		return new InternalMetadataImpl(
			new EmbeddedMetadata.Builder().lifespan(lifespanMs).maxIdle(maxIdleMs).build(),
			created,
			created);
	}
}
