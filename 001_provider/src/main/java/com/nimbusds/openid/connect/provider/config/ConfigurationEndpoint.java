package com.nimbusds.openid.connect.provider.config;

import com.nimbusds.common.config.ConfigurationException;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.thetransactioncompany.util.PropertyParseException;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import jakarta.servlet.ServletContext;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Application;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import net.jcip.annotations.ThreadSafe;
import net.minidev.json.JSONObject;

/**
 * Server configuration endpoint.
 */
@ThreadSafe
@Path("/")
public class ConfigurationEndpoint extends Application {


	/**
	 * Creates a new configuration endpoint.
	 *
	 * @param servletContext The registered servlet context.
	 */
	public ConfigurationEndpoint(@Context final ServletContext servletContext) {
		ProviderLoggers.MAIN.info("[OP0400] Created new JAX-RS configuration endpoint instance");
	}
	
	
	/**
	 * Returning this instance makes the container use this object as the singleton resource
	 * instead of creating its own.
	 */
	@Override
	public Set<Object> getSingletons() {
		Set<Object> set = new HashSet<>();
		set.add(this);
		ProviderLoggers.MAIN.debug("[OP0401] Registered the configuration endpoint with the JAX-RS container");
		return set;
	}


	/**
	 * Configuration check endpoint. Returns error responses for invalid
	 * properties.
	 *
	 * @param propertiesString The properties, as string content.
	 *
	 * @return HTTP 204 No Content response if the properties are OK, error
	 *         response with more information why the properties are invalid
	 *         otherwise.
	 */
	@Path("/check")
	@POST
	public Response checkConfiguration(final String propertiesString) {

		// Load the POST'd properties
		final Properties props = new Properties();

		// Properties.load takes any text and only fails on malformed input such as bad unicode
		// escapes, which it reports with an IllegalArgumentException.
		try {
			props.load(new StringReader(propertiesString));

		} catch (IOException | IllegalArgumentException e) {

			ProviderLoggers.CONFIG.info("[OP0402] Invalid properties: " + e.getMessage());
			return Response.status(Response.Status.BAD_REQUEST)
				.type("application/json")
				.entity(toErrorObject(e).toJSONString())
				.build();
		}

		// Validate the properties
		try {
			// Validation builds every configuration object from the posted properties and keeps
			// none of them, so nothing is applied to the running server.
			ConfigurationValidator.validate(props);

		} catch (ConfigurationException e) {

			ProviderLoggers.CONFIG.info("[OP0403] Invalid configuration property: " + e.getMessage());
			// This cast relies on every ConfigurationException thrown during validation wrapping a
			// PropertyParseException; any other cause would end in a ClassCastException.
			PropertyParseException pe = (PropertyParseException)e.getCause();

			return Response.status(Response.Status.BAD_REQUEST)
				.type("application/json")
				.entity(toErrorObject(pe).toJSONString())
				.build();
		}

		// OK
		return Response.noContent().build();
	}


	/**
	 * Formats the properties syntax error message.
	 *
	 * @param e The exception.
	 *
	 * @return The JSON error object.
	 */
	static JSONObject toErrorObject(final Exception e) {
		JSONObject o = new JSONObject();
		o.put("error","invalid_properties_format");
		o.put("error_description", e.getMessage());
		return o;
	}


	/**
	 * Formats the configuration validation exception as a JSON error
	 * object.
	 *
	 * @param e The property parse exception.
	 *
	 * @return The JSON error object.
	 */
	static JSONObject toErrorObject(final PropertyParseException e) {

		JSONObject o = new JSONObject();
		o.put("error","invalid_configuration_property");
		o.put("error_description", e.getMessage());
		o.put("property_name", e.getPropertyKey());
		o.put("property_value", e.getPropertyValue());

		// No error_uri is added for keys whose prefix has no documentation page.
		URI configDocURI = DocumentationURIComposer.forConfigPropertyName(e.getPropertyKey());
		if (configDocURI != null) {
			o.put("error_uri", configDocURI.toString());
		}

		return o;
	}
}
