package com.nimbusds.openid.connect.provider.authz.messages.out;

import jakarta.ws.rs.core.Response;

import net.minidev.json.JSONObject;

/**
 * Abstract base class for all subclasses of output messages.
 */
public abstract class Message {


	/**
	 * The message type.
	 */
	private final String type;


	/**
	 * Creates a new abstract message.
	 *
	 * @param type The message type, must not be {@code null}.
	 */
	public Message(final String type) {

		// The assert runs only when assertions are enabled with -ea; otherwise a null type is
		// stored and later written as a null "type" member.
		assert(type != null);
		this.type = type;
	}


	/**
	 * Returns the JSON object representation of this message, holding
	 * its type. Subclasses may override this method to add their own
	 * members.
	 *
	 * @return The JSON object representation.
	 */
	public JSONObject toJSONObject() {

		JSONObject o = new JSONObject();
		o.put("type", type);
		return o;
	}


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
