package com.nimbusds.openid.connect.provider.authz.messages.out;

import com.nimbusds.common.id.SID;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.sessionstore.SubjectSession;

import java.util.Map;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Error message that is not sent to the client's redirection URI. It never carries client
 * information.
 */
@Immutable
public final class NonRedirectingError extends MessageWithDetails {


	/**
	 * Message type {@code error}.
	 */
	public static final String TYPE = "error";
	
	
	private final GeneralException e;
	
	
	public NonRedirectingError(final GeneralException e, 
				   final Map.Entry<SID, SubjectSession> subjectSessionEntry,
				   final @Nullable JSONObject data) {
		
		super(TYPE, subjectSessionEntry, null, data);
		
		assert e != null;
		this.e = e;
	}
	
	
	@Override
	public JSONObject toJSONObject() {
		
		JSONObject o = super.toJSONObject();
		
		// With no error object, the code falls back to invalid_request.
		if (e.getErrorObject() != null) {
			o.put("error", e.getErrorObject().getCode());
		} else {
			o.put("error", OAuth2Error.INVALID_REQUEST.getCode());
		}
		
		String msg = "";
		
		if (e.getErrorObject() != null && e.getErrorObject().getDescription() != null) {
			msg = e.getErrorObject().getDescription();
		}
		
		// The exception message, if any, is appended unless the description already ends with it, so it
		// isn't repeated. Example: description "Bad scope" and message "x" give "Bad scope: x". An
		// empty description gives just "x".
		if (e.getMessage() != null && ! msg.endsWith(e.getMessage())) {
			if (msg.length() > 0) {
				msg += ": ";
			}
			msg += e.getMessage();
		}
		
		o.put("error_description", msg);
		
		return o;
	}
}
