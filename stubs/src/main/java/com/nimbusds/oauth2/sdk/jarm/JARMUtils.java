// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk.jarm;

import java.util.*;

import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.oauth2.sdk.AuthorizationResponse;
import com.nimbusds.oauth2.sdk.ResponseMode;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;

/** JWT Secured Authorization Response Mode (JARM) utilities. */
public final class JARMUtils {

	/** The JARM response modes. */
	public static final Set<ResponseMode> RESPONSE_MODES = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(
		ResponseMode.JWT, ResponseMode.QUERY_JWT, ResponseMode.FRAGMENT_JWT, ResponseMode.FORM_POST_JWT)));

	private JARMUtils() { }

	/** True if the metadata advertises JWS algorithms for authorisation responses. */
	public static boolean supportsJARM(final OIDCProviderMetadata metadata) {
		return metadata != null && metadata.getAuthorizationJWSAlgs() != null && !metadata.getAuthorizationJWSAlgs().isEmpty();
	}

	/** The JARM claims: iss, aud (client ID), exp and the response parameters. */
	public static JWTClaimsSet toJWTClaimsSet(final Issuer iss, final ClientID clientID, final Date exp, final AuthorizationResponse response) {
		if (exp == null) throw new IllegalArgumentException("The expiration time must not be null");
		JWTClaimsSet.Builder b = new JWTClaimsSet.Builder().issuer(iss.getValue()).audience(clientID.getValue()).expirationTime(new Date(exp.getTime()));
		for (Map.Entry<String, List<String>> en : response.toParameters().entrySet()) {
			if (en.getValue() == null || en.getValue().isEmpty() || "iss".equals(en.getKey())) continue;
			b.claim(en.getKey(), en.getValue().size() == 1 ? en.getValue().get(0) : new ArrayList<>(en.getValue()));
		}
		return b.build();
	}
}
