// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk.tokenexchange;

import java.util.*;

import com.nimbusds.oauth2.sdk.*;
import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.oauth2.sdk.token.*;
import com.nimbusds.oauth2.sdk.util.MultivaluedMapUtils;
import com.nimbusds.openid.connect.sdk.nativesso.DeviceSecret;
import com.nimbusds.openid.connect.sdk.nativesso.DeviceSecretToken;

/** Token exchange grant (RFC 8693 section 2.1). */
public class TokenExchangeGrant extends AuthorizationGrant {

	private final Token subjectToken;
	private final TokenTypeURI subjectTokenType;
	private final Token actorToken;
	private final TokenTypeURI actorTokenType;
	private final TokenTypeURI requestedTokenType;
	private final List<Audience> audience;

	public TokenExchangeGrant(final Token subjectToken, final TokenTypeURI subjectTokenType, final Token actorToken,
				  final TokenTypeURI actorTokenType, final TokenTypeURI requestedTokenType, final List<Audience> audience) {
		super(GrantType.TOKEN_EXCHANGE);
		this.subjectToken = Objects.requireNonNull(subjectToken);
		this.subjectTokenType = Objects.requireNonNull(subjectTokenType);
		if ((actorToken == null) != (actorTokenType == null)) throw new IllegalArgumentException("The actor token and its type must be both set or unset");
		this.actorToken = actorToken;
		this.actorTokenType = actorTokenType;
		this.requestedTokenType = requestedTokenType;
		this.audience = audience;
	}

	public Token getSubjectToken() { return subjectToken; }

	public TokenTypeURI getSubjectTokenType() { return subjectTokenType; }

	public Token getActorToken() { return actorToken; }

	public TokenTypeURI getActorTokenType() { return actorTokenType; }

	public TokenTypeURI getRequestedTokenType() { return requestedTokenType; }

	public List<Audience> getAudience() { return audience; }

	@Override
	public Map<String, List<String>> toParameters() {
		Map<String, List<String>> p = baseParameters();
		p.put("subject_token", Collections.singletonList(subjectToken.getValue()));
		p.put("subject_token_type", Collections.singletonList(subjectTokenType.getValue()));
		if (actorToken != null) {
			p.put("actor_token", Collections.singletonList(actorToken.getValue()));
			p.put("actor_token_type", Collections.singletonList(actorTokenType.getValue()));
		}
		if (requestedTokenType != null) p.put("requested_token_type", Collections.singletonList(requestedTokenType.getValue()));
		if (audience != null) p.put("audience", Audience.toStringList(audience));
		return p;
	}

	private static Token toToken(final String value, final TokenTypeURI type) {
		if (TokenTypeURI.ACCESS_TOKEN.equals(type)) return new TypelessAccessToken(value);
		if (TokenTypeURI.REFRESH_TOKEN.equals(type)) return new RefreshToken(value);
		if (TokenTypeURI.DEVICE_SECRET.equals(type)) return new DeviceSecretToken(new DeviceSecret(value));
		return new TypelessToken(value);
	}

	/**
	 * Unlike the SDK class, whose parse first checks that the grant_type parameter names token
	 * exchange and rejects the parameters otherwise, this stub never reads grant_type, so it
	 * accepts parameters of any grant type as long as the subject token and its type are present.
	 */
	public static TokenExchangeGrant parse(final Map<String, List<String>> params) throws ParseException {
		String subjectToken = getRequired(params, "subject_token");
		TokenTypeURI subjectType = TokenTypeURI.parse(getRequired(params, "subject_token_type"));
		String actorToken = MultivaluedMapUtils.getFirstValue(params, "actor_token");
		String actorType = MultivaluedMapUtils.getFirstValue(params, "actor_token_type");
		if (actorToken != null && actorToken.isBlank()) actorToken = null;
		if (actorType != null && actorType.isBlank()) actorType = null;
		if ((actorToken == null) != (actorType == null)) {
			String msg = actorToken == null ? "Missing actor_token parameter" : "Missing actor_token_type parameter";
			throw new ParseException(msg, OAuth2Error.INVALID_REQUEST.appendDescription(": " + msg));
		}
		TokenTypeURI actorTypeURI = actorType != null ? TokenTypeURI.parse(actorType) : null;
		String requested = MultivaluedMapUtils.getFirstValue(params, "requested_token_type");
		List<String> aud = new ArrayList<>();
		if (params.get("audience") != null) for (String v : params.get("audience")) if (v != null && !v.isBlank()) aud.add(v);
		return new TokenExchangeGrant(toToken(subjectToken, subjectType), subjectType,
			actorToken != null ? toToken(actorToken, actorTypeURI) : null, actorTypeURI,
			requested != null && !requested.isBlank() ? TokenTypeURI.parse(requested) : null,
			!aud.isEmpty() ? Audience.create(aud) : null);
	}
}
