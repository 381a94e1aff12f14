// Stand-in for the maker's tenant manager launcher (a servlet context listener; single-tenant operation).
package com.nimbusds.tenants.manager.servlet;


import java.util.Properties;

import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;
import org.apache.logging.log4j.LogManager;

import com.nimbusds.tenants.manager.SingleTenantResolver;
import com.nimbusds.tenants.manager.Tenant;
import com.nimbusds.tenants.manager.TenantManager;


/**
 * Creates the single-tenant resolver (also the tenant event listener
 * registry) and publishes it as servlet context attribute
 * {@link #TENANT_RESOLVER_CTX_ATTRIBUTE_NAME}. The tenant's properties are
 * filled in later by the provider start-up.
 */
public class TenantManagerLauncher implements ServletContextListener {


	/**
	 * The servlet context attribute for the tenant resolver.
	 */
	public static final String TENANT_RESOLVER_CTX_ATTRIBUTE_NAME = "com.nimbusds.tenants.manager.TenantResolver";


	@Override
	public void contextInitialized(final ServletContextEvent sce) {
		TenantManager.setLoadedMultiTenant(false);
		sce.getServletContext().setAttribute(TENANT_RESOLVER_CTX_ATTRIBUTE_NAME, new SingleTenantResolver(new Tenant(new Properties())));
		LogManager.getLogger("MAIN").info("[TM0001] Started single-tenant manager");
	}


	@Override
	public void contextDestroyed(final ServletContextEvent sce) {
		sce.getServletContext().removeAttribute(TENANT_RESOLVER_CTX_ATTRIBUTE_NAME);
	}
}
