package com.nimbusds.openid.connect.provider.common;

import jakarta.ws.rs.core.Response;

import net.minidev.json.JSONObject;

/**
 * Abstract base class for the JSON messages of the web APIs.
 */
public abstract class WebAPIMessage {


	/**
	 * Returns the JSON object representation of this message.
	 *
	 * @return The JSON object representation.
	 */
	public abstract JSONObject toJSONObject();


	/**
	 * Returns the JSON string representation of this message.
	 *
	 * @return The JSON string representation.
	 */
	@Override
	public String toString() {

		// Goes through toJSONObject() so members added by subclass overrides appear in the string.
		return toJSONObject().toJSONString();
	}


	/**
	 * Returns this message in JAX-RS response form, with a status of
	 * OK, content-type application/json and string entity.
	 *
	 * @return The JAX-RS response.
	 */
	public Response toJAXRSResponse() {

		// Status is always 200, even for messages describing errors.
		return Response.status(Response.Status.OK).type("application/json").entity(toString()).build();
	}
}
