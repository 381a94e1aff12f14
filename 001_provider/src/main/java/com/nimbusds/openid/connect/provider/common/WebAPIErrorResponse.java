package com.nimbusds.openid.connect.provider.common;

import com.nimbusds.oauth2.sdk.ErrorObject;

import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Web API error response.
 */
@Immutable
public final class WebAPIErrorResponse {
	
	
	/**
	 * Returns a new HTTP 400 Bad Request response.
	 *
	 * @param message The message.
	 *
	 * @return The HTTP response.
	 */
	public static Response badRequest(final String message) {
	
		JSONObject o = new JSONObject();
		o.put("error", "invalid_request");
		o.put("error_description", "Bad request: " + message);
		
		return Response.status(Response.Status.BAD_REQUEST)
			.type("application/json")
			.entity(o.toJSONString())
			.build();
	}
	
	
	/**
	 * Returns a new HTTP 404 Not Found response indicating an invalid SID
	 * (or expired session).
	 *
	 * @return The HTTP response.
	 */
	public static Response invalidSID() {
	
		JSONObject o = new JSONObject();
		o.put("error", "invalid_session_id");
		o.put("error_description", "Not found: Invalid SID or expired session");
		
		return Response.status(Response.Status.NOT_FOUND)
			.type("application/json")
			.entity(o.toJSONString())
			.build();
	}
	
	
	/**
	 * Returns a custom error response.
	 *
	 * @param errorObject The error object.
	 *
	 * @return The HTTP response.
	 */
	public static Response forErrorObject(final ErrorObject errorObject) {
		
		JSONObject o = new JSONObject();
		o.put("error", errorObject.getCode());
		// The description may be null, in which case the JSON holds a null value.
		o.put("error_description", errorObject.getDescription());
		
		// The HTTP status comes from the error object itself rather than a fixed code.
		return Response.status(errorObject.getHTTPStatusCode())
			.type("application/json")
			.entity(o.toJSONString())
			.build();
	}
	
	
	/**
	 * Returns a new HTTP 500 Server Error response with a generic
	 * message.
	 *
	 * @return The HTTP response.
	 */
	public static Response serverError() {
	
		// Delegates with null to get the generic description and no stack output.
		return serverError(null);
	}
	
	
	/**
	 * Returns a new HTTP 500 Server Error response.
	 *
	 * @param e The exception, {@code null} for a generic message.
	 *
	 * @return The HTTP response.
	 */
	public static Response serverError(final @Nullable Exception e) {
		
		JSONObject o = new JSONObject();
		o.put("error", "server_error");
		
		if (e != null) {
			// The exception message and stack trace are returned in the response body to the
			// caller, not only logged.
			o.put("error_description", "Internal server error; " + e.getMessage());
			
			// Server side debug
			List<String> stackMessages = new ArrayList<>();
			for (StackTraceElement el: e.getStackTrace()) {
				stackMessages.add(el.toString());
			}
			o.put("stack", stackMessages);
			o.put("note", "Check the server logs for additional details");
		} else {
			o.put("error_description", "Internal server error, check the server logs for additional details");
		}
		
		return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
			.type("application/json")
			.entity(o.toJSONString())
			.build();
	}
	
	
	/**
	 * Prevents public instantiation.
	 */
	private WebAPIErrorResponse() {
	
		// nop
	}
}
