/*
 * Shared base for prompt messages, on top of the common message details. It adds the authorisation
 * session ID, the display, optional UI locales, an optional impersonated subject and a selection
 * of request parameters. The concrete message type string comes from the subclass and is passed
 * through to the parent. toJSONObject starts from the parent's JSON object and adds these fields.
 */
package com.nimbusds.openid.connect.provider.authz.messages.out;

import com.nimbusds.common.id.SID;
import com.nimbusds.langtag.LangTag;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.util.MapUtils;
import com.nimbusds.openid.connect.sdk.Display;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.sessionstore.SubjectSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

public abstract class PromptMessage extends MessageWithDetails {
	
	
	private final SID authzSID;
	
	
	private final Display display;
	
	
	/**
	 * Null and empty locale lists are treated alike: neither produces a "ui_locales" key.
	 */
	private final @Nullable List<LangTag> uiLocales;
	
	
	private final @Nullable Subject impersonatedSubject;
	
	
	private final RequestParameterSelection paramSelection;
	
	
	/**
	 * The asserts reject a null session ID, display or parameter selection only when the JVM runs
	 * with assertions enabled.
	 */
	protected PromptMessage(final String type,
		      		final SID authzSID,
		      		final Display display, 
		      		final @Nullable List<LangTag> uiLocales,
		      		final @Nullable Subject impersonatedSubject,
				final Map.Entry<SID, SubjectSession> subjectSessionEntry,
				final @Nullable OIDCClientInformation clientInfo,
				final RequestParameterSelection paramSelection,
				final @Nullable JSONObject data) {
		super(type, subjectSessionEntry, clientInfo, data);
		
		assert authzSID != null;
		this.authzSID = authzSID;
		
		assert display != null;
		this.display = display;
		
		this.uiLocales = uiLocales;
		this.impersonatedSubject = impersonatedSubject;
		
		assert paramSelection != null;
		this.paramSelection = paramSelection;
	}


	/**
	 * Gets the authorisation session ID.
	 *
	 * @return The authorisation session ID.
	 */
	public SID getAuthorizationSID() {

		return authzSID;
	}

	
	public Display getDisplay() {
		return display;
	}
	
	
	public @Nullable List<LangTag> getUILocales() {
		return uiLocales;
	}
	
	
	public @Nullable Subject getImpersonatedSubject() {
		return impersonatedSubject;
	}
	
	
	public RequestParameterSelection getRequestParameterSelection() {
		return paramSelection;
	}
	
	
	@Override
	public JSONObject toJSONObject() {
		
		JSONObject o = super.toJSONObject();

		o.put("sid", authzSID.toString());

		o.put("display", display.toString());
		
		// Locales are converted to their string form in their original order, so tags en and de
		// give ["en","de"].
		if (uiLocales != null && ! uiLocales.isEmpty()) {
			List<String> list = new ArrayList<>(uiLocales.size());
			for (LangTag langTag: uiLocales) {
				list.add(langTag.toString());
			}
			o.put("ui_locales", list);
		}
		
		if (impersonatedSubject != null) {
			o.put("impersonated_sub", impersonatedSubject.getValue());
		}
		
		// The "request" key is added only when the selection matched at least one parameter; an
		// empty selection leaves it out.
		JSONObject paramSelectionObj = paramSelection.toJSONObject();
		if (MapUtils.isNotEmpty(paramSelectionObj)) {
			o.put("request", paramSelectionObj);
		}
		
		return o;
	}
}
