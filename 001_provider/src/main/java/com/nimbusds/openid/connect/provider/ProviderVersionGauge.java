package com.nimbusds.openid.connect.provider;

import com.codahale.metrics.Gauge;
import com.nimbusds.common.monitor.MonitorRegistries;

import net.jcip.annotations.ThreadSafe;

/**
 * Gauge reporting the provider software version. Registers itself on
 * creation.
 */
@ThreadSafe
public class ProviderVersionGauge implements Gauge<String> {
	
	
	/**
	 * The gauge name.
	 */
	public static final String NAME = "provider.version";
	
	
	/**
	 * Creates a new provider version gauge and registers it.
	 */
	public ProviderVersionGauge() {
		MonitorRegistries.register(NAME, this);
	}
	
	
	@Override
	public String getValue() {
		return Version.getVersion();
	}
}
