// Stand-in for the maker's Infinispan cache store plug-in SPI class of this name (only the members this project calls).
package com.nimbusds.infinispan.persistence.dynamodb;


import java.util.Objects;


/**
 * A DynamoDB primary key value: hash key and optional range key.
 */
public final class PrimaryKeyValue {

	private final String hashKeyValue;

	private final String rangeKeyValue;


	public PrimaryKeyValue(final String hashKeyValue, final String rangeKeyValue) {
		this.hashKeyValue = Objects.requireNonNull(hashKeyValue);
		this.rangeKeyValue = rangeKeyValue;
	}


	public String hashKeyValue() {
		return hashKeyValue;
	}


	public String getHashKeyValue() {
		return hashKeyValue;
	}


	public String rangeKeyValue() {
		return rangeKeyValue;
	}


	@Override
	public boolean equals(final Object o) {
		return o instanceof PrimaryKeyValue && hashKeyValue.equals(((PrimaryKeyValue)o).hashKeyValue)
			&& Objects.equals(rangeKeyValue, ((PrimaryKeyValue)o).rangeKeyValue);
	}


	@Override
	public int hashCode() {
		return Objects.hash(hashKeyValue, rangeKeyValue);
	}
}
