// Stand-in for the maker's tenant manager class of this name (single-tenant operation; only the members this project calls).
package com.nimbusds.tenants.manager;


import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.nimbusds.oauth2.sdk.id.Issuer;


/**
 * A tenant. Its issuer is read from tenant property {@code op.issuer} on
 * each call, so properties set after creation take effect.
 */
public class Tenant implements TenantContext {


	private final TID tenantID;

	private final Properties props;

	private final Map<String,Object> attributes = new ConcurrentHashMap<>();

	private volatile boolean enabled = true;


	/**
	 * Creates the tenant of a single-tenant deployment.
	 *
	 * @param props The tenant properties, used as given (not copied).
	 */
	public Tenant(final Properties props) {
		this(null, props);
	}


	/**
	 * Creates a tenant.
	 *
	 * @param tenantID The tenant ID, {@code null} for single-tenant.
	 * @param props    The tenant properties, used as given (not copied).
	 */
	public Tenant(final TID tenantID, final Properties props) {
		this.tenantID = tenantID;
		this.props = props != null ? props : new Properties();
	}


	@Override
	public boolean isSingleTenantDeployment() {
		return tenantID == null;
	}


	@Override
	public boolean isMultiTenantDeployment() {
		return tenantID != null;
	}


	@Override
	public Issuer getIssuer() {
		String value = props.getProperty("op.issuer");
		return value != null && !value.trim().isEmpty() ? new Issuer(value.trim()) : null;
	}


	@Override
	public IssuerAliases getIssuerAliases() {
		return IssuerAliases.parse(props.getProperty(IssuerAliases.PROPERTY_NAME));
	}


	@Override
	public TID getTenantID() {
		return tenantID;
	}


	@Override
	public boolean isEnabled() {
		return enabled;
	}


	@Override
	public Properties getTenantProperties() {
		return props;
	}


	@Override
	public <T> T getAttribute(final String name, final Class<T> clazz) {
		Object o = attributes.get(name);
		return clazz.isInstance(o) ? clazz.cast(o) : null;
	}


	@Override
	public void setAttribute(final String name, final Object value) {
		if (value == null) {
			attributes.remove(name);
		} else {
			attributes.put(name, value);
		}
	}


	@Override
	public Set<String> getAttributeNames() {
		return Set.copyOf(attributes.keySet());
	}


	/**
	 * Returns a view of this tenant that reports the given issuer alias
	 * as its issuer; all else is shared.
	 */
	TenantContext withIssuer(final Issuer alias) {
		Tenant self = this;
		return new TenantContext() {
			@Override public boolean isSingleTenantDeployment() { return self.isSingleTenantDeployment(); }
			@Override public boolean isMultiTenantDeployment() { return self.isMultiTenantDeployment(); }
			@Override public Issuer getIssuer() { return alias; }
			@Override public IssuerAliases getIssuerAliases() { return self.getIssuerAliases(); }
			@Override public TID getTenantID() { return self.getTenantID(); }
			@Override public boolean isEnabled() { return self.isEnabled(); }
			@Override public Properties getTenantProperties() { return self.getTenantProperties(); }
			@Override public <T> T getAttribute(final String name, final Class<T> clazz) { return self.getAttribute(name, clazz); }
			@Override public void setAttribute(final String name, final Object value) { self.setAttribute(name, value); }
			@Override public Set<String> getAttributeNames() { return self.getAttributeNames(); }
		};
	}
}
