// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk.auth;

import java.util.*;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.util.MultivaluedMapUtils;

/** Base of JWT client authentication (RFC 7523 section 2.2): client_secret_jwt and private_key_jwt. */
public abstract class JWTAuthentication extends ClientAuthentication {

	/** The client assertion type. */
	public static final String CLIENT_ASSERTION_TYPE = "urn:ietf:params:oauth:client-assertion-type:jwt-bearer";

	private static final Set<String> HMAC = Set.of("HS256", "HS384", "HS512");

	private final SignedJWT clientAssertion;

	protected JWTAuthentication(final ClientAuthenticationMethod method, final SignedJWT clientAssertion) throws ParseException {
		super(method, parseClientID(clientAssertion));
		this.clientAssertion = clientAssertion;
	}

	private static ClientID parseClientID(final SignedJWT jwt) throws ParseException {
		JWTClaimsSet claims;
		try {
			claims = jwt.getJWTClaimsSet();
		} catch (java.text.ParseException e) {
			throw invalidClient("Invalid client assertion: " + e.getMessage(), e);
		}
		String sub = claims.getSubject();
		if (sub == null || sub.isBlank()) throw invalidClient("Missing subject in client JWT assertion", null);
		if (claims.getIssuer() == null || !claims.getIssuer().equals(sub)) throw invalidClient("Issuer and subject in client JWT assertion must designate the same client identifier", null);
		return new ClientID(sub);
	}

	public SignedJWT getClientAssertion() { return clientAssertion; }

	@Override
	public Map<String, List<String>> toParameters() {
		Map<String, List<String>> p = new HashMap<>();
		p.put("client_assertion", Collections.singletonList(clientAssertion.serialize()));
		p.put("client_assertion_type", Collections.singletonList(CLIENT_ASSERTION_TYPE));
		return p;
	}

	/** Parses from form parameters; HMAC-signed assertions are client_secret_jwt, others private_key_jwt. */
	public static JWTAuthentication parse(final Map<String, List<String>> params) throws ParseException {
		String type = MultivaluedMapUtils.getFirstValue(params, "client_assertion_type");
		if (type == null) throw invalid("Missing client_assertion_type parameter");
		if (!CLIENT_ASSERTION_TYPE.equals(type)) throw invalid("Invalid client_assertion_type parameter, must be " + CLIENT_ASSERTION_TYPE);
		String assertion = MultivaluedMapUtils.getFirstValue(params, "client_assertion");
		if (assertion == null || assertion.isBlank()) throw invalid("Missing client_assertion parameter");
		SignedJWT jwt;
		try {
			jwt = SignedJWT.parse(assertion.trim());
		} catch (java.text.ParseException e) {
			throw invalidClient("Invalid client_assertion JWT: " + e.getMessage(), e);
		}
		JWSAlgorithm alg = jwt.getHeader().getAlgorithm();
		JWTAuthentication auth = HMAC.contains(alg.getName()) ? new ClientSecretJWT(jwt) : new PrivateKeyJWT(jwt);
		String clientID = MultivaluedMapUtils.getFirstValue(params, "client_id");
		if (clientID != null && !clientID.equals(auth.getClientID().getValue()))
			throw invalidClient("Invalid client_id parameter: Must match the client assertion iss and sub", null);
		return auth;
	}
}
