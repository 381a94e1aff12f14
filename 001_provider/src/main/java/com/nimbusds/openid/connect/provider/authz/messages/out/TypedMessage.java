package com.nimbusds.openid.connect.provider.authz.messages.out;

import com.nimbusds.openid.connect.provider.common.WebAPIMessage;

import jakarta.ws.rs.core.Response;

import net.minidev.json.JSONObject;

/**
 * Base class for messages with typed JSON output values.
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
	
		// Checked only when assertions are enabled; otherwise a null type is stored and later
		// written as a JSON null.
		assert type != null;
		
		this.type = type;
	}
	
	
	/**
	 * Converts this typed message to a JSON object.
	 * 
	 * @return The JSON object.
	 */
	@Override
	public JSONObject toJSONObject() {
		
		// Subclasses can extend this object with their own members.
		JSONObject o = new JSONObject();
		
		o.put("type", type);
		
		return o;
	}
	
	
	/**
	 * Returns an HTTP 200 (OK) response with this typed message as a JSON
	 * entity.
	 *
	 * @return The JAX-RS response.
	 */
	public Response toJAXRSResponse() {
	
		// The entity is toString(), so the JSON body depends on the superclass rendering
		// toJSONObject().
		return Response
			.status(Response.Status.OK)
			.type("application/json")
			.entity(toString())
			.build();		
	}
}
