package com.nimbusds.openid.connect.provider.logout.endpoint.messages.out;

import com.nimbusds.langtag.LangTag;
import com.nimbusds.langtag.LangTagException;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.provider.common.TypedMessage;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Typed message with optional end-user UI locales, output as a
 * {@code ui_locales} JSON array of language tags.
 */
public abstract class LocalizedTypedMessage extends TypedMessage {
	
	
	/**
	 * The end-user's preferred UI locales, {@code null} if not specified.
	 */
	private final @Nullable List<LangTag> uiLocales;
	
	
	/**
	 * Creates a new localised typed message.
	 *
	 * @param type      The message type. Must not be {@code null}.
	 * @param uiLocales The end-user's preferred UI locales, {@code null}
	 *                  if not specified.
	 */
	public LocalizedTypedMessage(final String type, final @Nullable List<LangTag> uiLocales) {
		super(type);
		this.uiLocales = uiLocales != null ? Collections.unmodifiableList(uiLocales) : null;
	}
	
	
	/**
	 * Returns the end-user's preferred UI locales.
	 *
	 * @return The UI locales, {@code null} if not specified.
	 */
	public @Nullable List<LangTag> getUILocales() {
		return uiLocales;
	}
	
	
	@Override
	public JSONObject toJSONObject() {
		
		JSONObject o = super.toJSONObject();
		
		if (uiLocales != null && ! uiLocales.isEmpty()) {
			List<String> tags = new LinkedList<>();
			uiLocales.forEach(tag -> tags.add(tag.toString()));
			o.put("ui_locales", tags);
		}
		
		return o;
	}
	
	
	/**
	 * Parses the optional {@code ui_locales} JSON array from the
	 * specified message.
	 *
	 * @param jsonObject The JSON object. Must not be {@code null}.
	 *
	 * @return The UI locales, {@code null} if not specified.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static @Nullable List<LangTag> parseUILocales(final JSONObject jsonObject)
		throws ParseException {
		
		if (jsonObject.get("ui_locales") == null) {
			return null;
		}
		
		List<LangTag> uiLocales = new LinkedList<>();
		for (String tag: JSONObjectUtils.getStringList(jsonObject, "ui_locales")) {
			try {
				uiLocales.add(LangTag.parse(tag));
			} catch (LangTagException e) {
				throw new ParseException("Invalid ui_locales: " + e.getMessage());
			}
		}
		return uiLocales;
	}
}
