package com.nimbusds.openid.connect.provider.reg.store;

import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.tenants.manager.TID;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONAware;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.infinispan.commons.marshall.AdvancedExternalizer;

/**
 * JAR request object claims for a specific client ID and optional URI
 * fragment.
 */
@Immutable
public class RequestJWTClaims implements JSONAware {
	
	
	/**
	 * The client ID.
	 */
	private final ClientID clientID;
	
	
	/**
	 * The request object claims.
	 */
	private final JWTClaimsSet claims;
	
	
	/**
	 * Optional URI fragment associated with the request JWT URI.
	 */
	private final @Nullable String uriFragment;


	/**
	 * Optional tenant issuer of a pushed authorisation request (PAR).
	 */
	private final @Nullable Issuer tenantIssuerInPAR;


	/**
	 * Optional tenant identifier.
	 */
	private final @Nullable TID tenantID;


	/**
	 * Creates a new request object claims instance.
	 *
	 * @param clientID    The client ID. Must not be {@code null}.
	 * @param claims      The request JWT claims. Must not be {@code null}.
	 * @param uriFragment URI fragment associated with the request JWT
	 *                    URI, {@code null} if not specified.
	 * @param tenantID    The tenant identifier, {@code null} if not
	 *                    specified.
	 */
	public RequestJWTClaims(final ClientID clientID, final JWTClaimsSet claims, final @Nullable String uriFragment, final @Nullable TID tenantID) {

		this(clientID, claims, uriFragment, null, tenantID);
	}


	/**
	 * Creates a new request object claims instance.
	 *
	 * @param clientID          The client ID. Must not be {@code null}.
	 * @param claims            The request JWT claims. Must not be
	 *                          {@code null}.
	 * @param uriFragment       URI fragment associated with the request
	 *                          JWT URI, {@code null} if not specified.
	 * @param tenantIssuerInPAR The tenant issuer the pushed
	 *                          authorisation request was received at,
	 *                          {@code null} if not specified.
	 * @param tenantID          The tenant identifier, {@code null} if
	 *                          not specified.
	 */
	public RequestJWTClaims(final ClientID clientID, final JWTClaimsSet claims, final @Nullable String uriFragment, final @Nullable Issuer tenantIssuerInPAR, final @Nullable TID tenantID) {

		assert clientID != null;
		this.clientID = clientID;

		assert claims != null;
		this.claims = claims;

		this.uriFragment = uriFragment;

		this.tenantIssuerInPAR = tenantIssuerInPAR;

		this.tenantID = tenantID;
	}


	/**
	 * Returns the client ID.
	 *
	 * @return The client ID.
	 */
	public ClientID getClientID() {
		return clientID;
	}


	/**
	 * Returns the request JWT claims.
	 *
	 * @return The request JWT claims.
	 */
	public JWTClaimsSet getClaimsSet() {
		return claims;
	}


	/**
	 * Returns the URI fragment associated with the request JWT URI.
	 *
	 * @return The URI fragment, {@code null} if not specified.
	 */
	public @Nullable String getFragment() {
		return uriFragment;
	}


	/**
	 * Returns the tenant issuer the pushed authorisation request (PAR)
	 * was received at.
	 *
	 * @return The tenant issuer, {@code null} if not specified.
	 */
	public @Nullable Issuer getTenantIssuerInPAR() {
		return tenantIssuerInPAR;
	}


	/**
	 * Returns the optional tenant identifier;
	 *
	 * @return The tenant identifier, {@code null} if not specified.
	 */
	public @Nullable TID getTenantID() {
		return tenantID;
	}


	/**
	 * Returns a JSON object representation of this instance.
	 *
	 * @return The JSON object.
	 */
	public JSONObject toJSONObject() {

		// A LinkedHashMap keeps the written key order as cid, clm, frg, tid.
		JSONObject o = new JSONObject(new LinkedHashMap<>());

		o.put("cid", clientID.getValue());
		o.put("clm", claims.toJSONObject());

		// The fragment and tenant keys are left out when null, and parse treats a missing key as
		// null.
		if (uriFragment != null)
			o.put("frg", uriFragment);

		if (tenantIssuerInPAR != null) {
			o.put("t_iss", tenantIssuerInPAR.getValue());
		}

		if (tenantID != null) {
			o.put("tid", tenantID.getValue());
		}

		return o;
	}



	@Override
	public String toJSONString() {

		return toJSONObject().toJSONString();
	}


	/**
	 * Parses a new request JWT claims instance from the specified JSON
	 * object.
	 *
	 * @param jsonObject The JSON object to parse. Must not be
	 *                   {@code null}.
	 *
	 * @return The request JWT claims.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static RequestJWTClaims parse(final JSONObject jsonObject)
		throws ParseException {

		// The cid and clm keys are required, so JSON without them fails with a ParseException.
		ClientID clientID = new ClientID(JSONObjectUtils.getString(jsonObject, "cid"));

		JWTClaimsSet jwtClaimsSet;
		try {
			jwtClaimsSet = JWTClaimsSet.parse(JSONObjectUtils.getJSONObject(jsonObject, "clm"));
		} catch (java.text.ParseException e) {
			// The JWT library's ParseException is rethrown as the SDK ParseException with only its
			// message, so the original stack trace is lost.
			throw new ParseException(e.getMessage());
		}

		String fragment = null;

		if (jsonObject.containsKey("frg")) {
			fragment = JSONObjectUtils.getString(jsonObject, "frg");
		}

		TID tenantID = null;

		if (jsonObject.containsKey("tid")) {
			tenantID = new TID(JSONObjectUtils.getString(jsonObject, "tid"));
		}

		Issuer tenantIssuerInPAR = null;

		if (jsonObject.containsKey("t_iss")) {
			tenantIssuerInPAR = new Issuer(JSONObjectUtils.getString(jsonObject, "t_iss"));
		}

		return new RequestJWTClaims(clientID, jwtClaimsSet, fragment, tenantIssuerInPAR, tenantID);
	}


	/**
	 * Parses a new request JWT claims instance from the specified JSON
	 * object, provided as a JSON object string.
	 *
	 * @param json The JSON object string to parse. Must not be
	 *             {@code null}.
	 *
	 * @return The request JWT claims.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static RequestJWTClaims parse(final String json)
		throws ParseException {

		return parse(JSONObjectUtils.parse(json));
	}


	/**
	 * Infinispan {@link AdvancedExternalizer externalizer} for the
	 * request JWT claims class.
	 */
	public static class Externalizer implements AdvancedExternalizer<RequestJWTClaims> {


		/**
		 * The unique ID assigned to this externalizer. It must be
		 * kept consistent between migrations.
		 */
		public static final int ID = 10311;


		@Override
		public Set<Class<? extends RequestJWTClaims>> getTypeClasses() {

			Set<Class<? extends RequestJWTClaims>> types = new HashSet<>();
			types.add(RequestJWTClaims.class);
			return types;
		}


		@Override
		public Integer getId() {

			return ID;
		}


		@Override
		public void writeObject(final ObjectOutput output, final RequestJWTClaims requestJWTClaims)
			throws IOException {

			// The value is stored as one UTF string of its JSON form. writeUTF accepts at most
			// 65535 encoded bytes, so a larger claims set makes the write fail.
			output.writeUTF(requestJWTClaims.toJSONString());
		}


		@Override
		public RequestJWTClaims readObject(final ObjectInput input)
			throws IOException {

			try {
				return RequestJWTClaims.parse(input.readUTF());

			} catch (ParseException e) {

				// The ParseException becomes an IOException, since readObject may only throw
				// IOException.
				throw new IOException("Couldn't parse JWT claims: " + e.getMessage());
			}
		}
	}
}
