package com.nimbusds.openid.connect.provider.authz.messages.out;

import com.nimbusds.common.id.SID;
import com.nimbusds.openid.connect.provider.common.TypedMessage;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.sessionstore.SubjectSession;

import java.util.Map;

import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Abstract message with details for the composition of consumable pages.
 */
public abstract class MessageWithDetails extends TypedMessage {
	
	
	/**
	 * The subject session.
	 */
	private final Map.Entry<SID, SubjectSession> subjectSessionEntry;
	
	
	/**
	 * The OIDC client information, {@code null} if not available.
	 */
	private final @Nullable OIDCClientInformation clientInfo;
	
	
	/**
	 * Optional additional data, {@code null} if not specified.
	 */
	private final @Nullable JSONObject data;
	
	
	/**
	 * Creates a new message with details.
	 *
	 * @param type                The message type. Must not be
	 *                            {@code null} or empty.
	 * @param subjectSessionEntry The subject session and its subject
	 *                            session identifier (SID). May be
	 *                            {@code null}.
	 * @param clientInfo          The OIDC client information. May be
	 *                            {@code null}.
	 * @param data                Optional additional data, {@code null}
	 *                            if not specified.
	 */
	public MessageWithDetails(final String type,
				  final Map.Entry<SID,SubjectSession> subjectSessionEntry,
				  final @Nullable OIDCClientInformation clientInfo,
				  final @Nullable JSONObject data) {
		
		super(type);
		this.subjectSessionEntry = subjectSessionEntry;
		this.clientInfo = clientInfo;
		this.data = data;
	}
	
	
	/**
	 * Returns the subject session, or {@code null} if not available.
	 *
	 * @return The subject session and its session identifier.
	 */
	public Map.Entry<SID,SubjectSession> getSubjectSessionEntry() {
		return subjectSessionEntry;
	}
	
	
	/**
	 * Returns the OIDC client information.
	 *
	 * @return The OIDC client information, {@code null} if not
	 *         available.
	 */
	public @Nullable OIDCClientInformation getOIDCClientInformation() {
		return clientInfo;
	}
	
	
	/**
	 * Returns the optional additional data.
	 *
	 * @return The additional data, {@code null} if not specified.
	 */
	public @Nullable JSONObject getData() {
		return data;
	}
	
	
	@Override
	public JSONObject toJSONObject() {
		
		JSONObject o = super.toJSONObject();
		
		// The session entry may be null even though it is not annotated, so it is guarded like the
		// nullable fields.
		if (subjectSessionEntry != null) {
			// The "sid" member is added to the session object rather than to the top level, where
			// a subclass may put its own "sid".
			JSONObject sessionObject = subjectSessionEntry.getValue().toJSONObject();
			sessionObject.put("sid", subjectSessionEntry.getKey().toString());
			o.put("sub_session", sessionObject);
		}
		
		if (clientInfo != null) {
			// Only a digest of the client is exposed, not the full registration.
			o.put("client", OIDCClientInformationDigest.format(clientInfo));
		}
		
		// The caller's object is put by reference, not copied, so later changes to it show in the
		// output.
		if (data != null) {
			o.put("data", data);
		}
		
		return o;
	}
}
