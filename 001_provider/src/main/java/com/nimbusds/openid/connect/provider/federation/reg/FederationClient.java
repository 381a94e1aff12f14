package com.nimbusds.openid.connect.provider.federation.reg;

import com.nimbusds.common.json.JSON;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.oauth2.sdk.util.StringUtils;
import com.nimbusds.openid.connect.sdk.federation.entities.EntityID;
import com.nimbusds.openid.connect.sdk.federation.registration.ClientRegistrationType;

import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONAware;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Information about an OpenID Federation 1.0 relying party (client)
 * registration with an OpenID Provider. If the client requests automatic
 * registration or it is was registered explicitly without a preferred
 * client ID it is identified by its client ID, else by its entity ID.
 */
@Immutable
public final class FederationClient implements JSONAware {


	/**
	 * The LLC entity ID.
	 */
	private final EntityID entityID;


	/**
	 * The ID of the trust anchor which trust chain was used during
	 * registration.
	 */
	private final EntityID anchorID;


	/**
	 * The registration type.
	 */
	private final ClientRegistrationType registrationType;


	/**
	 * The client ID, if explicitly registered, else {@code null} if
	 * automatic or if the LLC entity ID was used as preferred client ID
	 * during explicit registration.
	 */
	private final @Nullable ClientID clientID;


	/**
	 * The client registration issue time.
	 */
	private final Instant iat;


	/**
	 * The client registration expiration time.
	 */
	private final Instant exp;


	/**
	 * Optional miscellaneous information.
	 */
	private final @Nullable JSONObject misc;


	/**
	 * Creates a new OpenID Federation 1.0 relying party (client) issuance
	 * record.
	 *
	 * @param entityID         The unique LLC entity ID. Must not be
	 *                         {@code null}.
	 * @param anchorID         The trust anchor ID. Must not be
	 *                         {@code null}.
	 * @param registrationType The registration type. Must not be
	 *                         {@code null}.
	 * @param clientID         The client ID, if explicitly registered,
	 *                         else {@code null} if automatic or if the EID
	 *                         was used as preferred client ID during
	 *                         explicit registration.
	 * @param iat              The client registration issue date.
	 *                         Must not be {@code null}.
	 * @param exp              The client registration expiration time.
	 *                         Must not be {@code null}.
	 * @param misc             Optional miscellaneous information, JSON
	 *                         object, {@code null} if not specified.
	 */
	public FederationClient(final EntityID entityID,
				final EntityID anchorID,
				final ClientRegistrationType registrationType,
				final @Nullable ClientID clientID,
				final Instant iat,
				final Instant exp,
				final @Nullable JSONObject misc) {
		// Only the client ID and misc may be null; the other fields are checked with assertions,
		// active only when enabled.
		assert entityID != null;
		this.entityID = entityID;
		assert anchorID != null;
		this.anchorID = anchorID;
		assert registrationType != null;
		this.registrationType = registrationType;
		this.clientID = clientID;
		assert iat != null;
		this.iat = iat;
		assert exp != null;
		this.exp = exp;
		this.misc = misc;
	}


	/**
	 * Gets the unique entity ID.
	 *
	 * @return The entity ID.
	 */
	public EntityID getEntityID() {
		return entityID;
	}


	/**
	 * Gets the trust anchor ID.
	 *
	 * @return The trust anchor ID.
	 */
	public EntityID getTrustAnchorID() {
		return anchorID;
	}


	/**
	 * Gets the registration type.
	 *
	 * @return The registration type.
	 */
	public ClientRegistrationType getRegistrationType() {
		return registrationType;
	}


	/**
	 * Gets the optional client ID.
	 *
	 * @return The client ID, {@code null} if not explicitly registered,
	 *          or if the EID was used as preferred client ID during
	 *         explicit registration.
	 */
	public @Nullable ClientID getClientID() {
		return clientID;
	}


	/**
	 * Gets the client registration issue date.
	 *
	 * @return The issue date.
	 */
	public Instant getIssueTime() {
		return iat;
	}


	/**
	 * Gets the client registration expiration time.
	 *
	 * @return The expiration time.
	 */
	public Instant getExpirationTime() {
		return exp;
	}


	/**
	 * Returns {@code true} if the client is expired at the specified time.
	 *
	 * @param now The specified time. Must not be {@code null}.
	 *
	 * @return {@code true} if expired, else {@code false}.
	 */
	public boolean isExpired(final Instant now) {
		// Expiry is strict: at exactly the expiration instant the client is not yet expired.
		return now.isAfter(getExpirationTime());
	}


	/**
	 * Gets the remaining lifetime for the client registration.
	 *
	 * @param now      A reference time. Must not be {@code null}.
	 * @param timeUnit The time unit. Must not be {@code null}.
	 *
	 * @return The client remaining lifetime in the specified time unit,
	 *         negative if expired.
	 */
	public long getRemainingLifetime(final Instant now, final TimeUnit timeUnit) {
		// Negative when now is after exp; for example 90 seconds past exp in minutes gives -1,
		// since conversion truncates toward zero.
		final Duration lifetime = Duration.between(now, getExpirationTime());
		return timeUnit.convert(lifetime);
	}


	/**
	 * Gets the optional miscellaneous information.
	 *
	 * @return The miscellaneous information, {@code null} if not
	 *         specified.
	 */
	public @Nullable JSONObject getMisc() {
		return misc;
	}


	/**
	 * Returns the JSON object representation of this OpenID Federation 1.0
	 * relying party (client) issuance record.
	 *
	 * @return The JSON object representation.
	 */
	public JSONObject toJSONObject() {
		// Short keys eid, aid, reg, cid, iat, exp and misc are the stored form read back by parse.
		JSONObject o = new JSONObject();

		o.put("eid", getEntityID().getValue());
		
		o.put("aid", getTrustAnchorID().getValue());

		o.put("reg", getRegistrationType().getValue());

		// The cid key is left out when the client ID is null, matching parse, which treats a
		// missing or blank cid as null.
		if (getClientID() != null) {
			o.put("cid", getClientID().getValue());
		}

		// Times are stored as epoch seconds, so any sub-second part is lost on a round trip.
		o.put("iat", getIssueTime().getEpochSecond());

		o.put("exp", getExpirationTime().getEpochSecond());

		if (misc != null) {
			o.put("misc", getMisc());
		}

		return o;
	}


	/**
	 * Returns the JSON string representation of this OpenID Federation 1.0
	 * relying party (client) issuance record.
	 *
	 * @return The JSON string representation.
	 */
	public String toJSONString() {
		return JSON.toJSON(toJSONObject());
	}


	@Override
	public String toString() {
		return toJSONString();
	}


	/**
	 * Parses an OpenID Federation 1.0 relying party (client) issuance
	 * record from the specified JSON object.
	 *
	 * @param o The JSON object to parse. Must not be {@code null}.
	 *
	 * @return The OpenID Federation 1.0 relying party (client) issuance record.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static FederationClient parse(final JSONObject o)
		throws ParseException {

		EntityID entityID = new EntityID(JSONObjectUtils.getString(o, "eid"));

		EntityID anchorID = new EntityID(JSONObjectUtils.getString(o, "aid"));

		ClientRegistrationType registrationType = new ClientRegistrationType(JSONObjectUtils.getString(o, "reg"));

		ClientID clientID = null;
		// A blank cid is read as no client ID rather than an empty one.
		String stringValue = JSONObjectUtils.getString(o, "cid", null);
		if (StringUtils.isNotBlank(stringValue)) {
			clientID = new ClientID(stringValue);
		}

		// Missing or non-numeric iat or exp makes parsing fail with a parse exception.
		Instant iat = Instant.ofEpochSecond(JSONObjectUtils.getLong(o,"iat"));

		Instant exp = Instant.ofEpochSecond(JSONObjectUtils.getLong(o,"exp"));

		JSONObject misc = JSONObjectUtils.getJSONObject(o, "misc", null);

		return new FederationClient(entityID, anchorID, registrationType, clientID, iat, exp, misc);
	}


	/**
	 * Parses an OpenID Federation 1.0 relying party (client) issuance
	 * record from the specified JSON object string.
	 *
	 * @param json The JSON object string to parse. Must not be
	 *             {@code null}.
	 *
	 * @return The OpenID Federation 1.0 relying party (client) issuance
	 *         record.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static FederationClient parse(final String json)
		throws ParseException {

		return parse(JSONObjectUtils.parse(json));
	}


	/**
	 * Selects the client that was least recently issued.
	 *
	 * @param clients The clients to select from. Must not be {@code null}.
	 *
	 * @return The least recently issued client, {@code null} if not found.
	 */
	public static FederationClient selectLeastRecentlyIssued(final FederationClient ... clients) {

		// Returns null for an empty argument list; a null element would throw on its issue time
		// unless it is first.
		FederationClient leastRecentlyIssued = null;

		for (FederationClient client: clients) {
			if (leastRecentlyIssued == null) {
				leastRecentlyIssued = client;
			} else if (client.getIssueTime().isBefore(leastRecentlyIssued.getIssueTime())) {
				leastRecentlyIssued = client;
			}
		}
		return leastRecentlyIssued;
	}
}
