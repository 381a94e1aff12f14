/*
 * When the servlet context starts, fetches the provider's client registry and a tenant context,
 * then registers a fixed demo OpenID Connect client with ID 000123 using the authorization code
 * flow, unless that ID is already registered. Shutdown does nothing.
 */
package com.nimbusds.openid.connect.provider.demo;

import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.oauth2.sdk.ResponseType;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.openid.connect.provider.ProviderContext;
import com.nimbusds.openid.connect.provider.reg.ClientRegistry;
import com.nimbusds.openid.connect.provider.spi.reg.InvalidRegistrationException;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.TenantUnavailableException;

import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;

import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;

/**
 * Installs a demo RP upon OP server initialisation.
 *
 */
public class DemoClientRegInstaller implements ServletContextListener {


	@Override
	public void contextInitialized(final ServletContextEvent servletContextEvent) {

		ClientRegistry clientReg = ProviderContext.from(servletContextEvent.getServletContext()).getClientRegistry();

		// Without a registry the method logs to stderr and returns, so startup continues without
		// the demo client.
		if (clientReg == null) {
			System.err.println(DemoClientRegInstaller.class.getCanonicalName() + ": Client registry not found");
			return;
		}

		TenantContext tenantCtx;
		try {
			// The tenant is resolved with null arguments, and an unavailable tenant fails context
			// startup through an unchecked exception.
			tenantCtx = ProviderContext.from(servletContextEvent.getServletContext()).getTenantResolver().resolveTenantContext((String) null, null);
		} catch (TenantUnavailableException e) {
			throw new RuntimeException(e.getMessage(), e);
		}

		// Finding client 000123 skips registration, so a restart against a registry that already
		// holds it adds no second copy.
		if (clientReg.getClient(new ClientID("000123"), tenantCtx) != null) {
			System.out.println(DemoClientRegInstaller.class.getCanonicalName() + ": Demo client with id 000123 found");
			return; // don't install
		}

		OIDCClientMetadata clientMetadata = new OIDCClientMetadata();
		// The ID checked above is requested through a custom metadata field instead of a standard
		// one.
		clientMetadata.setCustomField("preferred_client_id", "000123");
		clientMetadata.setCustomField("preferred_client_secret", "DEMO_CLIENT_SECRET_PLACEHOLDER");
		clientMetadata.setRedirectionURIs(new HashSet<>(Arrays.asList(URI.create("http://127.0.0.1:8080/oidc-client/cb"))));

		clientMetadata.setGrantTypes(new HashSet<>(Arrays.asList(GrantType.AUTHORIZATION_CODE)));
		clientMetadata.setResponseTypes(new HashSet<>(Arrays.asList(new ResponseType("code"))));

		clientMetadata.setName("Example Client App");
		clientMetadata.setURI(URI.create("http://example.com"));
		clientMetadata.setLogoURI(URI.create("http://example.com/logo.png"));

		// Unset metadata fields get the SDK defaults before registration.
		clientMetadata.applyDefaults();

		try {
			clientReg.registerClientForTest(clientMetadata, tenantCtx);

		} catch (InvalidRegistrationException e) {
			// A rejected registration is logged and rethrown with the error object's JSON, failing
			// context initialisation.
			System.err.println(DemoClientRegInstaller.class.getCanonicalName() + " " + e.getMessage());
			throw new RuntimeException(e.getMessage() + ": " + e.getErrorObject().toJSONObject(), e);
		}
	}


	/**
	 * Nothing registered at startup is removed on shutdown.
	 */
	@Override
	public void contextDestroyed(final ServletContextEvent servletContextEvent) {

		// do nothing
	}
}
