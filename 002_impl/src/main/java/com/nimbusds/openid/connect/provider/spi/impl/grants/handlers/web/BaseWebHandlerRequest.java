package com.nimbusds.openid.connect.provider.spi.impl.grants.handlers.web;

import com.nimbusds.common.contenttype.ContentType;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.oauth2.sdk.util.MapUtils;
import com.nimbusds.oauth2.sdk.util.StringUtils;
import com.nimbusds.oauth2.sdk.util.URIUtils;
import com.nimbusds.openid.connect.provider.spi.grants.TokenRequestParameters;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minidev.json.JSONObject;

/**
 * Grant handler request.
 *
 * <p><strong>Example HTTP POST request</strong>
 *
 * <pre>
 * Authorization: Bearer SlAV32hkKG
 * Issuer: https://op.example
 *
 * {
 *   "scope" : [ "openid", "profile" ],
 *   "resources" : [ "https://rs.example.com/some-res" ],
 *   "max_age" : "3600",
 *   "acr_values" : [ "loa-1" ],
 *   "client" : {
 *     "client_id" : "13",
 *     "application_type" : "web",
 *     "data" : { }
 *   }
 * }
 * </pre>
 */
public class BaseWebHandlerRequest implements WebHandlerRequest {
		
	
	/**
	 * The OpenID provider issuer.
	 */
	private final Issuer issuer;
	
	
	/**
	 * The request URL.
	 */
	private final URL url;
	
	
	/**
	 * The access token to authorise the request.
	 */
	private final BearerAccessToken accessToken;
	
	
	/**
	 * The token request parameters.
	 */
	private final TokenRequestParameters tokenRequestParams;
	
	
	/**
	 * The OAuth 2.0 client ID.
	 */
	private final ClientID clientID;
	
	
	/**
	 * Whether the OAuth 2.0 client is confidential, {@code true} if 
	 * the client is confidential, absent if not stated.
	 */
	private final Optional<Boolean> confidentialClient;
	
	
	/**
	 * Client metadata.
	 */
	private final JSONObject clientMetadata;
	
	
	/**
	 * Creates a new handler request.
	 *
	 * @param issuer               The OpenID provider issuer. Must not
	 *                             be {@code null}.
	 * @param url                  The request URL. Must not be
	 *                             {@code null}.
	 * @param accessToken          The access token. Must not be
	 *                             {@code null}.
	 * @param tokenRequestParams   The token request parameters. Must not
	 *                             be {@code null}.
	 * @param clientID             The OAuth 2.0 client ID. Must not be
	 *                             {@code null}.
	 * @param confidentialClient   {@code true} if the OAuth 2.0 client
	 *                             is confidential, absent if not
	 *                             stated.
	 * @param clientMetadata       The client metadata. Must not be
	 *                             {@code null}.
	 */
	public BaseWebHandlerRequest(final Issuer issuer,
				     final URL url,
				     final BearerAccessToken accessToken,
				     final TokenRequestParameters tokenRequestParams,
				     final ClientID clientID,
				     final Optional<Boolean> confidentialClient,
				     final JSONObject clientMetadata) {
		
		this.issuer = Objects.requireNonNull(issuer);
		this.url = Objects.requireNonNull(url);
		this.accessToken = Objects.requireNonNull(accessToken);
		this.tokenRequestParams = Objects.requireNonNull(tokenRequestParams);
		this.clientID = Objects.requireNonNull(clientID);
		this.confidentialClient = Objects.requireNonNull(confidentialClient);
		this.clientMetadata = Objects.requireNonNull(clientMetadata);
	}
	
	
	/**
	 * Returns the OpenID provider issuer.
	 *
	 * @return The OpenID provider issuer.
	 */
	@Override
	public Issuer getIssuer() {
		return issuer;
	}
	
	
	/**
	 * The request URL.
	 *
	 * @return The request URL.
	 */
	@Override
	public URL getURL() {
		return url;
	}
	
	
	/**
	 * Returns the access token to authorise the request.
	 *
	 * @return The access token.
	 */
	@Override
	public BearerAccessToken getAccessToken() {
		return accessToken;
	}
	
	
	/**
	 * Returns the token request parameters.
	 *
	 * @return The token request parameters.
	 */
	@Override
	public TokenRequestParameters getTokenRequestParameters() {
		return tokenRequestParams;
	}
	
	
	/**
	 * Returns the OAuth 2.0 client ID.
	 *
	 * @return The OAuth 2.0 client ID.
	 */
	@Override
	public ClientID getClientID() {
		return clientID;
	}
	
	
	/**
	 * Returns the client metadata.
	 *
	 * @return The client metadata.
	 */
	@Override
	public JSONObject getClientMetadata() {
		return clientMetadata;
	}
	
	
	/**
	 * Returns whether the OAuth 2.0 client is confidential.
	 *
	 * @return {@code true} if the client is confidential, absent if
	 *         not stated.
	 */
	@Override
	public Optional<Boolean> isConfidentialClient() {
		return confidentialClient;
	}
	
	
	/**
	 * Returns a JSON object representation of this request.
	 *
	 * @return The JSON object representation.
	 */
	@Override
	public JSONObject toJSONObject() {
		
		JSONObject o = new JSONObject();
		
		// Absent scope and resources are left out entirely instead of being written as null.
		if (tokenRequestParams.getScope() != null) {
			o.put("scope", tokenRequestParams.getScope().toStringList());
		}
		
		if (tokenRequestParams.getResources() != null) {
			o.put("resources", URIUtils.toStringList(tokenRequestParams.getResources()));
		}
		
		if (MapUtils.isNotEmpty(tokenRequestParams.getCustomParameters())) {
			for (Map.Entry<String,List<String>> en: tokenRequestParams.getCustomParameters().entrySet()) {
				List<String> values = en.getValue();
				if (values != null) {
					// A single-valued custom parameter becomes a JSON string, several become an
					// array, and an empty list is dropped.
					if (values.size() == 1) {
						o.put(en.getKey(), values.get(0));
					}
					if (values.size() > 1) {
						o.put(en.getKey(), values);
					}
				}
			}
		}
		
		// Copied so that adding client_id and confidential does not change the stored metadata.
		JSONObject clientJSONObject = new JSONObject(clientMetadata);
		clientJSONObject.put("client_id", clientID.getValue());
		// The "confidential" member is written only when the client type is known.
		confidentialClient.ifPresent(bool -> clientJSONObject.put("confidential", bool));
		o.put("client", clientJSONObject);
		
		return o;
	}
	
	
	/**
	 * Returns a HTTP request representation of this request.
	 *
	 * @param httpConnectTimeout The connect timeout, in milliseconds,
	 *                           zero implies no timeout.
	 * @param httpReadTimeout    The read timeout, in milliseconds, zero
	 *                           implies no timeout.
	 *
	 * @return The HTTP request with JSON object body.
	 */
	@Override
	public HTTPRequest toHTTPRequest(final int httpConnectTimeout, final int httpReadTimeout) {
		
		HTTPRequest httpRequest = new HTTPRequest(HTTPRequest.Method.POST, url);
		httpRequest.setAuthorization(accessToken.toAuthorizationHeader());
		// The issuer goes in a custom "Issuer" header so the remote endpoint knows which provider
		// is calling.
		httpRequest.setHeader("Issuer", getIssuer().getValue());
		httpRequest.setEntityContentType(ContentType.APPLICATION_JSON);
		httpRequest.setBody(toJSONObject().toJSONString());
		httpRequest.setConnectTimeout(httpConnectTimeout);
		httpRequest.setReadTimeout(httpReadTimeout);
		
		return httpRequest;
	}
	
	
	/**
	 * Parses a grant handler request from the specified HTTP POST
	 * request.
	 *
	 * @param httpRequest The HTTP request. Must not be {@code null}.
	 *
	 * @return The handler request.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static BaseWebHandlerRequest parse(final HTTPRequest httpRequest)
		throws ParseException {
		
		httpRequest.ensureMethod(HTTPRequest.Method.POST);
		
		String issuerHeader = httpRequest.getHeaderValue("Issuer");
		
		// A missing or blank Issuer header fails parsing, mirroring what toHTTPRequest always
		// sends.
		if (StringUtils.isBlank(issuerHeader)) {
			throw new ParseException("Missing Issuer header");
		}
		
		Issuer issuer = new Issuer(issuerHeader);
		
		// Fails with a ParseException if there is no valid bearer Authorization header.
		BearerAccessToken accessToken = BearerAccessToken.parse(httpRequest);
		
		JSONObject jsonObject = httpRequest.getBodyAsJSONObject();
		
		// Scope stays null when absent, in line with toJSONObject leaving it out.
		Scope scope = jsonObject.containsKey("scope") ? new Scope(JSONObjectUtils.getStringArray(jsonObject, "scope")) : null;
		
		List<URI> resources = new LinkedList<>();
		for (String resource : JSONObjectUtils.getStringList(jsonObject, "resources", Collections.emptyList())) {
			// Blank resource strings are skipped quietly, while malformed URIs fail the whole
			// parse.
			if (StringUtils.isNotBlank(resource)) {
				try {
					resources.add(new URI(resource));
				} catch (URISyntaxException e) {
					throw new ParseException("Invalid resource URI: " + e.getMessage());
				}
			}
		}
		
		JSONObject clientObject = JSONObjectUtils.getJSONObject(jsonObject, "client");
		
		ClientID clientID = new ClientID(JSONObjectUtils.getString(clientObject, "client_id"));
		
		Optional<Boolean> confidentialClient;
		if (clientObject.containsKey("confidential")) {
			confidentialClient = Optional.of(JSONObjectUtils.getBoolean(clientObject, "confidential"));
		} else {
			confidentialClient = Optional.empty();
		}
		
		// The client metadata is what remains after taking out client_id and confidential, the two
		// members toJSONObject adds.
		JSONObject clientMetadataObject = new JSONObject(clientObject);
		clientMetadataObject.remove("client_id");
		clientMetadataObject.remove("confidential");
		
		Map<String, List<String>> customParams = new HashMap<>();
		// Every other top-level member counts as a custom parameter, but only string or list
		// values are kept; numbers, booleans and objects are dropped.
		for (String key :  jsonObject.keySet()) {
			if (! Set.of("scope", "resources", "client").contains(key)) {
				if (jsonObject.get(key) instanceof String) {
					// A single string is wrapped in a one-element list, the reverse of
					// toJSONObject's single-value unwrapping.
					customParams.put(key, List.of(JSONObjectUtils.getString(jsonObject, key)));
				}
				if (jsonObject.get(key) instanceof List) {
					customParams.put(key, JSONObjectUtils.getStringList(jsonObject, key));
				}
			}
		}
		
		return new BaseWebHandlerRequest(
			issuer,
			httpRequest.getURL(),
			accessToken,
			new TokenRequestParameters() {
				@Override
				public Scope getScope() {
					return scope;
				}
				
				
				@Override
				public List<URI> getResources() {
					return Collections.unmodifiableList(resources);
				}
				
				
				@Override
				public Map<String, List<String>> getCustomParameters() {
					return Collections.unmodifiableMap(customParams);
				}
			},
			clientID,
			confidentialClient,
			clientMetadataObject);
	}
}
