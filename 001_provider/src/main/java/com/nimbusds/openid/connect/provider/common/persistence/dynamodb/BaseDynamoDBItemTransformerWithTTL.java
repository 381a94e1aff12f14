package com.nimbusds.openid.connect.provider.common.persistence.dynamodb;

/**
 * Base abstract class for DynamoDB item transformers with optional time-to-live
 * (TTL) support.
 */
public abstract class BaseDynamoDBItemTransformerWithTTL {
	
	
	/**
	 * Indicates if the time-to-live (TTL) feature is enabled for the
	 * data items. Defaults to {@code false}.
	 */
	protected boolean ttlEnabled = false;
}
