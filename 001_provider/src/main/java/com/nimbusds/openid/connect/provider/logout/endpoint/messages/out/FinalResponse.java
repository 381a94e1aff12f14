package com.nimbusds.openid.connect.provider.logout.endpoint.messages.out;

import com.nimbusds.langtag.LangTag;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.State;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.provider.logout.endpoint.Utils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONObject;

import org.apache.commons.collections4.CollectionUtils;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The final response message.
 */
@Immutable
public final class FinalResponse extends LocalizedTypedMessage {


	/**
	 * The type discriminator.
	 */
	public static final String TYPE = "end";


	/**
	 * Whether the subject (end-user) session was ended.
	 */
	private final boolean subjectSessionEnded;


	/**
	 * The post-logout redirect URI.
	 */
	private final @Nullable URI postLogoutRedirectURI;


	/**
	 * The front-channel logout URIs.
	 */
	private final Set<URI> frontChannelLogoutURIs;


	/**
	 * Creates a new final response message.
	 *
	 * @param subjectSessionEnded Whether the subject session was ended.
	 * @param uiLocales The end-user's list of preferred languages and
	 *                  scripts for the user interface, {@code null} if
	 *                  not specified.
	 */
	public FinalResponse(final boolean subjectSessionEnded, @Nullable final List<LangTag> uiLocales) {

		this(subjectSessionEnded, uiLocales, null, null, Collections.emptySet());
	}


	/**
	 * Creates a new final response message.
	 *
	 * @param subjectSessionEnded    Whether the subject (end-user)
	 *                               session was ended.
	 * @param uiLocales              The end-user's list of preferred
	 *                               languages and scripts for the user
	 *                               interface, {@code null} if not
	 *                               specified.
	 * @param postLogoutRedirectURI  The optional post-logout redirect
	 *                               URI, {@code null} if not specified.
	 * @param state                  The state to append to the
	 *                               post-logout redirect URI,
	 *                               {@code null} if not specified.
	 * @param frontChannelLogoutURIs The optional front-channel logout
	 *                               URIs, {@code null} or empty if not
	 *                               specified.
	 */
	public FinalResponse(final boolean subjectSessionEnded,
			     @Nullable final List<LangTag> uiLocales,
			     @Nullable final URI postLogoutRedirectURI,
			     @Nullable final State state,
			     @Nullable final Set<URI> frontChannelLogoutURIs) {

		super(TYPE, uiLocales);

		this.subjectSessionEnded = subjectSessionEnded;

		this.postLogoutRedirectURI = Utils.composeFinalPostLogoutRedirectURI(postLogoutRedirectURI, state);

		// A null set is stored as the empty set, so getFrontChannelLogoutURIs never returns null.
		this.frontChannelLogoutURIs = frontChannelLogoutURIs != null ? frontChannelLogoutURIs : Collections.emptySet();
	}


	/**
	 * Gets the post-logout redirect URI.
	 *
	 * @return The post-logout redirect URI, {@code null} if not
	 *         specified.
	 */
	public @Nullable URI getPostLogoutRedirectURI() {

		return postLogoutRedirectURI;
	}


	/**
	 * Gets the front-channel logout URIs.
	 *
	 * @return The front-channel logout URIs, empty set if not
	 *         specified.
	 */
	public Set<URI> getFrontChannelLogoutURIs() {

		return frontChannelLogoutURIs;
	}


	@Override
	public JSONObject toJSONObject() {

		JSONObject o = super.toJSONObject();

		o.put("sub_session_closed", subjectSessionEnded);

		if (postLogoutRedirectURI != null) {
			o.put("post_logout_redirect_uri", postLogoutRedirectURI.toString());
		}

		// The key is omitted when the set is empty, and parse then yields an empty set again, so
		// the two forms round-trip.
		if (CollectionUtils.isNotEmpty(frontChannelLogoutURIs)) {

			// A set has no defined order, so the order of the serialised list can vary between
			// runs.
			List<String> stringList = new LinkedList<>();
			frontChannelLogoutURIs.forEach(uri -> stringList.add(uri.toString()));

			o.put("frontchannel_logout_uris", stringList);
		}

		return o;
	}


	/**
	 * Parses a final response message from the specified JSON object.
	 *
	 * @param jsonObject The JSON object to parse. Must not be
	 *                   {@code null}.
	 *
	 * @return The final response message.
	 *
	 * @throws ParseException If the JSON object couldn't be parsed to
	 *                        a final response message.
	 */
	public static FinalResponse parse(final JSONObject jsonObject)
		throws ParseException {

		if (! TYPE.equals(jsonObject.get("type"))) {
			throw new ParseException("Invalid / missing message type");
		}

		List<LangTag> uiLocales = parseUILocales(jsonObject);

		URI postLogoutRedirectURI = null;

		// The key is optional; when it is absent the URI stays null.
		if (jsonObject.containsKey("post_logout_redirect_uri")) {
			postLogoutRedirectURI = JSONObjectUtils.getURI(jsonObject, "post_logout_redirect_uri");
		}

		// A HashSet drops duplicate URIs from the list, so ["a","a"] parses to a single entry.
		Set<URI> frontChannelLogoutURIs = new HashSet<>();

		if (jsonObject.containsKey("frontchannel_logout_uris")) {

			List<String> stringList = JSONObjectUtils.getStringList(jsonObject, "frontchannel_logout_uris");

			for (String uriString: stringList) {
				try {
					frontChannelLogoutURIs.add(new URI(uriString));
				} catch (URISyntaxException e) {
					// A single malformed URI fails the whole parse; no partial set is returned.
					throw new ParseException(e.getMessage());
				}
			}
		}

		boolean subjectSessionEnded = jsonObject.containsKey("sub_session_closed") && JSONObjectUtils.getBoolean(jsonObject, "sub_session_closed");

		return new FinalResponse(subjectSessionEnded, uiLocales, postLogoutRedirectURI, null, frontChannelLogoutURIs);
	}


	/**
	 * Parses a final response message from the specified JSON object
	 * string.
	 *
	 * @param jsonObjectString The JSON object string to parse. Must not
	 *                         be {@code null}.
	 *
	 * @return The final response message.
	 *
	 * @throws ParseException If the JSON object string couldn't be
	 *                        parsed to a final response message.
	 */
	public static FinalResponse parse(final String jsonObjectString)
		throws ParseException {

		return parse(JSONObjectUtils.parse(jsonObjectString));
	}
}
