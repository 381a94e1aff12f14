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
 * Authorise API error message to be shown in a consumable page as the
 * authorisation request could not be redirected to the client redirect URI.
 *
 * <p>Related specifications:
 *
 * <ul>
 *     <li>OAuth 2.0 (RFC 6749), section 4.1.2.1.
 *     <li>OAuth 2.0 (RFC 6749), section 4.2.2.1.
 * </ul>
 */
@Immutable
public final class NonRedirectableError extends MessageWithDetails {
	
	
	/**
	 * The action type.
	 */
	public static final String TYPE = "error";
	
	
	/**
	 * The general exception.
	 */
	private final GeneralException e;
	
	
	/**
	 * Creates a new non-redirectable error message.
	 *
	 * @param e                   The non-redirectable error exception.
	 * @param subjectSessionEntry The subject session and its subject
	 *                            session identifier (SID). May be
	 *                            {@code null}.
	 * @param data                Optional additional data, {@code null}
	 *                            if not specified.
	 */
	public NonRedirectableError(final GeneralException e,
				    final Map.Entry<SID,SubjectSession> subjectSessionEntry,
				    final @Nullable JSONObject data) {
		
		// This error message never carries client details, so null is passed for the client info.
		super(TYPE, subjectSessionEntry, null, data);
		assert e != null;
		this.e = e;
	}
	
	
	@Override
	public JSONObject toJSONObject() {
		
		JSONObject o = super.toJSONObject();
		
		// Falls back to the invalid_request code when the exception carries no error object.
		if (e.getErrorObject() != null) {
			o.put("error", e.getErrorObject().getCode());
		} else {
			o.put("error", OAuth2Error.INVALID_REQUEST.getCode());
		}
		
		String msg = "";
		
		if (e.getErrorObject() != null && e.getErrorObject().getDescription() != null) {
			msg = e.getErrorObject().getDescription();
		}
		
		// The comparison ignores case. A null exception message never equals the description, so
		// "null" would be appended.
		if (! msg.equalsIgnoreCase(e.getMessage())) {
			// Append message unless matching description
			if (msg.length() > 0) {
				// For example, description "Invalid scope" and message "Bad value" give "Invalid
				// scope: Bad value".
				msg += ": ";
			}
			
			msg += e.getMessage();
		}
		
		o.put("error_description", msg);
		
		return o;
	}
}
