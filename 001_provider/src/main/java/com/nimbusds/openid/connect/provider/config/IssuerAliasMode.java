package com.nimbusds.openid.connect.provider.config;


/**
 * How the configured issuer aliases of a tenant treat persisted grants.
 */
public enum IssuerAliasMode {
	
	
	/**
	 * Issuer migration: grants persisted under one issuer (alias) remain
	 * usable under the other aliases.
	 */
	MIGRATION,
	
	
	/**
	 * Persisted grant isolation: grants persisted under one issuer
	 * (alias) are only usable under the same issuer.
	 */
	PERSISTED_GRANT_ISOLATION
}
