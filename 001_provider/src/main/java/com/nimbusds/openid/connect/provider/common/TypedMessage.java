package com.nimbusds.openid.connect.provider.common;

import jakarta.ws.rs.core.Response;

import net.minidev.json.JSONObject;

/**
 * Message with a type.
 */
public abstract class TypedMessage extends WebAPIMessage {


	/**
	 * The message type.
	 */
	private final String type;


	/**
	 * Creates a new typed message.
	 *
	 * @param type The message type. Must not be {@code null}.
	 */
	public TypedMessage(final String type) {

		// Checked only when assertions are enabled; otherwise a null type reaches the JSON output.
		assert type != null;
		this.type = type;
	}


	@Override
	public JSONObject toJSONObject() {

		JSONObject o = new JSONObject();

		// Subclasses extending this output should start from this object so the type member is
		// kept.
		o.put("type", type);

		return o;
	}


	/**
	 * Always answers 200; the body comes from toString, which is expected to give the JSON form.
	 */
	public Response toJAXRSResponse() {

		return Response.status(Response.Status.OK)
			.type("application/json")
			.entity(toString())
			.build();
	}
}
