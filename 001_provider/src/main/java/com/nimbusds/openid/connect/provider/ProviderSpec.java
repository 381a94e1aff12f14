package com.nimbusds.openid.connect.provider;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.oauth2.sdk.ResponseMode;
import com.nimbusds.oauth2.sdk.ResponseType;
import com.nimbusds.oauth2.sdk.ResponseType.Value;
import com.nimbusds.oauth2.sdk.auth.ClientAuthenticationMethod;
import com.nimbusds.oauth2.sdk.dpop.verifiers.DPoPTokenRequestVerifier;
import com.nimbusds.oauth2.sdk.pkce.CodeChallengeMethod;
import com.nimbusds.openid.connect.provider.common.JOSEConstants;
import com.nimbusds.openid.connect.sdk.OIDCResponseTypeValue;
import com.nimbusds.openid.connect.sdk.Prompt;
import com.nimbusds.openid.connect.sdk.SubjectType;
import com.nimbusds.openid.connect.sdk.claims.ClaimType;
import com.nimbusds.openid.connect.sdk.federation.registration.ClientRegistrationType;
import com.nimbusds.openid.connect.sdk.op.EndpointName;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Reference OpenID Connect provider specification. Useful for filling the
 * provider metadata.
 */
public final class ProviderSpec {


	/**
	 * The software version.
	 */
	public static final String SOFTWARE_VERSION = Version.getVersion();


	/**
	 * The response types supported by the authorisation endpoint.
	 */
	public static final Set<ResponseType> RESPONSE_TYPES;


	/**
	 * The response modes supported by the authorisation endpoint.
	 */
	public static final Set<ResponseMode> RESPONSE_MODES;


	/**
	 * The grant types supported by the token endpoint.
	 */
	public static final Set<GrantType> GRANT_TYPES;


	/**
	 * The Proof Key for Code Exchange (PKCE) methods.
	 */
	public static final Set<CodeChallengeMethod> CODE_CHALLENGE_METHODS;


	/**
	 * Indicates support of client X.509 certificate bound access tokens.
	 */
	public static final boolean SUPPORTS_CLIENT_X509_CERT_BOUND_ACCESS_TOKENS = true;


	/**
	 * The subject types supported by this provider.
	 */
	public static final Set<SubjectType> SUBJECT_TYPES;


	/**
	 * The prompt types supported by this provider.
	 */
	public static final Set<Prompt.Type> PROMPT_TYPES = Set.of(
			Prompt.Type.NONE,
			Prompt.Type.LOGIN,
			Prompt.Type.CONSENT,
			Prompt.Type.SELECT_ACCOUNT,
			Prompt.Type.CREATE);


	/**
	 * The client authentication methods supported by the token endpoint.
	 */
	public static final Set<ClientAuthenticationMethod> TOKEN_ENDPOINT_AUTH_METHODS;


	/**
	 * The JWS algorithms supported by the token endpoint for signed JWT
	 * client authentication.
	 */
	public static final Set<JWSAlgorithm> TOKEN_ENDPOINT_JWS_ALGS;


	/**
	 * The JWS algorithms supported for signed JAR objects.
	 */
	public static final Set<JWSAlgorithm> JAR_JWS_ALGS;


	/**
	 * The JWE key management algorithms supported for encrypted JAR
	 * objects.
	 */
	public static final Set<JWEAlgorithm> JAR_JWE_ALGS;


	/**
	 * The JWE encryption methods supported for encrypted JAR objects.
	 */
	public static final Set<EncryptionMethod> JAR_JWE_ENCS;


	/**
	 * The JWS algorithms supported for signed JARM response objects.
	 */
	public static final Set<JWSAlgorithm> JARM_JWS_ALGS;


	/**
	 * The JWE key management algorithms supported for encrypted JARM
	 * response objects.
	 */
	public static final Set<JWEAlgorithm> JARM_JWE_ALGS;


	/**
	 * The JWE encryption methods supported for encrypted JARM response
	 * objects.
	 */
	public static final Set<EncryptionMethod> JARM_JWE_ENCS;


	/**
	 * The JWS algorithms supported for signed DPoP objects.
	 */
	public static final Set<JWSAlgorithm> DPOP_JWS_ALGS = DPoPTokenRequestVerifier.SUPPORTED_JWS_ALGORITHMS;


	/**
	 * The JWS algorithms supported for signing ID Tokens.
	 */
	public static final Set<JWSAlgorithm> ID_TOKEN_JWS_ALGS;


	/**
	 * The JWE key management algorithms supported for encrypting ID
	 * Tokens, UserInfo claims, and JARM objects.
	 */
	public static final Set<JWEAlgorithm> ID_TOKEN_JWE_ALGS;


	/**
	 * The JWE encryption methods supported for ID Tokens, UserInfo
	 * claims, and JARM objects.
	 */
	public static final Set<EncryptionMethod> ID_TOKEN_JWE_ENCS;


	/**
	 * The JWS algorithms supported for signed UserInfo claims.
	 */
	public static final Set<JWSAlgorithm> USERINFO_JWS_ALGS;


	/**
	 * The JWE key management algorithms supported for encrypted UserInfo
	 * claims.
	 */
	public static final Set<JWEAlgorithm> USERINFO_JWE_ALGS;


	/**
	 * The JWE encryption methods supported for encrypted UserInfo claims.
	 */
	public static final Set<EncryptionMethod> USERINFO_JWE_ENCS;


	/**
	 * The claim types supported by the UserInfo endpoint.
	 */
	public static final Set<ClaimType> CLAIM_TYPES;


	/**
	 * Indicates support of the OIDC {@code claims} request parameter.
	 */
	public static final boolean CLAIMS_PARAM_SUPPORTED = true;


	/**
	 * Indicates support of the OIDC {@code request} request parameter.
	 */
	public static final boolean REQUEST_PARAM_SUPPORTED = true;


	/**
	 * Indicates support of the OIDC {@code request_uri} request parameter.
	 */
	public static final boolean REQUEST_URI_PARAM_SUPPORTED = true;


	/**
	 * Indicates if request_uri values need to be pre-registered by the
	 * registration in the client registration process.
	 */
	public static final boolean REQUIRES_REQUEST_URI_REGISTRATION = true;


	/**
	 * Indicates support of the {@code iss} parameter for authorisation
	 * success and error responses (RFC 9207).
	 */
	public static final boolean AUTHZ_RESPONSE_ISS_PARAM_SUPPORTED = true;


	/**
	 * Indicates support of front-channel logout (OIDC front-channel
	 * logout 1.0 specification).
	 */
	public static final boolean FRONTCHANNEL_LOGOUT_SUPPORTED = true;


	/**
	 * Indicates support of front-channel logout OP session management
	 * (OIDC front-channel logout 1.0 specification).
	 */
	public static final boolean FRONTCHANNEL_LOGOUT_SESSION_SUPPORTED = true;


	/**
	 * Indicates support of back-channel logout (OIDC back-channel logout
	 * 1.0 specification).
	 */
	public static final boolean BACKCHANNEL_LOGOUT_SUPPORTED = true;


	/**
	 * Indicates support of back-channel logout OP session management
	 * (OIDC back-channel logout 1.0 specification).
	 */
	public static final boolean BACKCHANNEL_LOGOUT_SESSION_SUPPORTED = true;

	/**
	 * The supported federation client registration types.
	 */
	public static final Set<ClientRegistrationType> FEDERATION_TYPES_SUPPORTED = Set.of(
			ClientRegistrationType.EXPLICIT,
			ClientRegistrationType.AUTOMATIC);


	/**
	 * The supported client authentication methods in the context of
	 * automatic federation client registration per endpoint.
	 */
	public static final Map<EndpointName,Set<ClientAuthenticationMethod>> FEDERATION_AUTO_CLIENT_AUTH_METHODS = Map.of(
			EndpointName.AR, Set.of(ClientAuthenticationMethod.REQUEST_OBJECT),
			EndpointName.PAR, Set.of());


	/**
	 * Static initialisation.
	 */
	static {

		// Every set below is a LinkedHashSet so that iteration, and so any metadata built from it,
		// keeps the insertion order written here; each is then wrapped unmodifiable before being
		// published.
		Set<ResponseType> responseTypes = new LinkedHashSet<>();

		// One variable is reused for all six combinations, but each entry gets a fresh instance,
		// because the set holds references and mutating a stored ResponseType would change an
		// element already inside it.
		ResponseType rt;

		rt = new ResponseType();
		rt.add(Value.CODE);
		responseTypes.add(rt);

		rt = new ResponseType();
		rt.add(Value.TOKEN);
		responseTypes.add(rt);

		rt = new ResponseType();
		rt.add(OIDCResponseTypeValue.ID_TOKEN);
		responseTypes.add(rt);

		rt = new ResponseType();
		rt.add(Value.TOKEN);
		rt.add(OIDCResponseTypeValue.ID_TOKEN);
		responseTypes.add(rt);

		rt = new ResponseType();
		rt.add(Value.CODE);
		rt.add(OIDCResponseTypeValue.ID_TOKEN);
		responseTypes.add(rt);

		// The three-value combination code, id_token and token is registered here as a single
		// response type, distinct from each of its parts.
		rt = new ResponseType();
		rt.add(Value.CODE);
		rt.add(OIDCResponseTypeValue.ID_TOKEN);
		rt.add(Value.TOKEN);
		responseTypes.add(rt);

		// Collections.unmodifiableSet wraps the local set rather than copying it; nothing else
		// holds the local reference after this block, so the published view cannot change.
		RESPONSE_TYPES = Collections.unmodifiableSet(responseTypes);


		Set<ResponseMode> responseModes = new LinkedHashSet<>();

		responseModes.add(ResponseMode.QUERY);
		responseModes.add(ResponseMode.FRAGMENT);
		responseModes.add(ResponseMode.FORM_POST);
		// The JWT response modes need the JARM signing and encryption sets defined further down to
		// be usable.
		responseModes.add(ResponseMode.QUERY_JWT);
		responseModes.add(ResponseMode.FRAGMENT_JWT);
		responseModes.add(ResponseMode.FORM_POST_JWT);
		responseModes.add(ResponseMode.JWT);

		RESPONSE_MODES = Collections.unmodifiableSet(responseModes);


		Set<GrantType> grantTypes = new LinkedHashSet<>();

		grantTypes.add(GrantType.AUTHORIZATION_CODE);
		grantTypes.add(GrantType.IMPLICIT);
		grantTypes.add(GrantType.REFRESH_TOKEN);
		grantTypes.add(GrantType.PASSWORD);
		grantTypes.add(GrantType.CLIENT_CREDENTIALS);
		grantTypes.add(GrantType.JWT_BEARER);
		grantTypes.add(GrantType.SAML2_BEARER);
		grantTypes.add(GrantType.TOKEN_EXCHANGE);
		grantTypes.add(GrantType.CIBA);

		GRANT_TYPES = Collections.unmodifiableSet(grantTypes);


		Set<CodeChallengeMethod> challengeMethods = new LinkedHashSet<>();

		// S256 is added before PLAIN so it comes first when the methods are listed.
		challengeMethods.add(CodeChallengeMethod.S256);
		challengeMethods.add(CodeChallengeMethod.PLAIN);

		CODE_CHALLENGE_METHODS = Collections.unmodifiableSet(challengeMethods);


		Set<SubjectType> subjectTypes = new LinkedHashSet<>();

		subjectTypes.add(SubjectType.PUBLIC);
		subjectTypes.add(SubjectType.PAIRWISE);

		SUBJECT_TYPES = Collections.unmodifiableSet(subjectTypes);


		Set<ClientAuthenticationMethod> tokenEndpointAuthMethods = new LinkedHashSet<>();

		tokenEndpointAuthMethods.add(ClientAuthenticationMethod.CLIENT_SECRET_BASIC);
		tokenEndpointAuthMethods.add(ClientAuthenticationMethod.CLIENT_SECRET_POST);
		tokenEndpointAuthMethods.add(ClientAuthenticationMethod.CLIENT_SECRET_JWT);
		tokenEndpointAuthMethods.add(ClientAuthenticationMethod.PRIVATE_KEY_JWT);
		tokenEndpointAuthMethods.add(ClientAuthenticationMethod.TLS_CLIENT_AUTH);
		tokenEndpointAuthMethods.add(ClientAuthenticationMethod.SELF_SIGNED_TLS_CLIENT_AUTH);
		// NONE allows clients without credentials at the token endpoint, so this set covers public
		// clients as well as confidential ones.
		tokenEndpointAuthMethods.add(ClientAuthenticationMethod.NONE);

		TOKEN_ENDPOINT_AUTH_METHODS = Collections.unmodifiableSet(tokenEndpointAuthMethods);


		Set<JWSAlgorithm> tokenEndpointJWSAlgs = new LinkedHashSet<>();

		// The token endpoint set holds the HMAC, RSA and EC families only; unlike the
		// issued-artifact set it has no Ed family and no none algorithm.
		tokenEndpointJWSAlgs.addAll(JWSAlgorithm.Family.HMAC_SHA);
		tokenEndpointJWSAlgs.addAll(JWSAlgorithm.Family.RSA);
		tokenEndpointJWSAlgs.addAll(JWSAlgorithm.Family.EC);

		TOKEN_ENDPOINT_JWS_ALGS = Collections.unmodifiableSet(tokenEndpointJWSAlgs);


		Set<JWSAlgorithm> jarJWSAlgs = new LinkedHashSet<>();

		jarJWSAlgs.addAll(JWSAlgorithm.Family.HMAC_SHA);
		jarJWSAlgs.addAll(JWSAlgorithm.Family.RSA);
		jarJWSAlgs.addAll(JWSAlgorithm.Family.EC);

		// JAR objects may come unsigned: the none algorithm is accepted here on top of the token
		// endpoint families.
		jarJWSAlgs.add(JOSEConstants.NONE_JWS_ALG);

		JAR_JWS_ALGS = Collections.unmodifiableSet(jarJWSAlgs);


		Set<JWEAlgorithm> jarJWEAlgs = new LinkedHashSet<>();

		jarJWEAlgs.addAll(JWEAlgorithm.Family.RSA);
		jarJWEAlgs.addAll(JWEAlgorithm.Family.ECDH_ES);
		// DIR is listed with the JAR key management algorithms; the AES key wrap families used for
		// issued artifacts are not included here.
		jarJWEAlgs.add(JWEAlgorithm.DIR);

		JAR_JWE_ALGS = Collections.unmodifiableSet(jarJWEAlgs);


		Set<EncryptionMethod> jarJWEEncs = new LinkedHashSet<>();

		// The JAR encryption methods list AES-GCM first, while the issued-artifact set below lists
		// AES-CBC-HMAC first; the members are the same, only the order differs.
		jarJWEEncs.addAll(EncryptionMethod.Family.AES_GCM);
		jarJWEEncs.addAll(EncryptionMethod.Family.AES_CBC_HMAC_SHA);
		jarJWEEncs.add(EncryptionMethod.XC20P);

		JAR_JWE_ENCS = Collections.unmodifiableSet(jarJWEEncs);


		// One signing set is shared by ID Tokens and UserInfo, and JARM is derived from it, so
		// adding a family here changes all three.
		Set<JWSAlgorithm> issuedArtifactsJWSAlgs = new LinkedHashSet<>();

		issuedArtifactsJWSAlgs.addAll(JWSAlgorithm.Family.RSA);
		issuedArtifactsJWSAlgs.addAll(JWSAlgorithm.Family.EC);
		issuedArtifactsJWSAlgs.addAll(JWSAlgorithm.Family.ED);
		issuedArtifactsJWSAlgs.addAll(JWSAlgorithm.Family.HMAC_SHA);
		issuedArtifactsJWSAlgs.add(JOSEConstants.NONE_JWS_ALG);

		// JARM gets its own copy so that removing none from it leaves the shared set untouched; ID
		// Tokens and UserInfo still allow none while JARM never does.
		LinkedHashSet<JWSAlgorithm> jarmAlgs = new LinkedHashSet<>(issuedArtifactsJWSAlgs);
		jarmAlgs.remove(JOSEConstants.NONE_JWS_ALG);

		JARM_JWS_ALGS = Collections.unmodifiableSet(jarmAlgs);

		// ID_TOKEN_JWS_ALGS and USERINFO_JWS_ALGS are two unmodifiable views of the same backing
		// set, so their content and order are always the same.
		ID_TOKEN_JWS_ALGS = Collections.unmodifiableSet(issuedArtifactsJWSAlgs);
		USERINFO_JWS_ALGS = Collections.unmodifiableSet(issuedArtifactsJWSAlgs);


		Set<JWEAlgorithm> issuedArtifactsJWEAlgs = new LinkedHashSet<>();

		issuedArtifactsJWEAlgs.addAll(JWEAlgorithm.Family.RSA);
		issuedArtifactsJWEAlgs.addAll(JWEAlgorithm.Family.ECDH_ES);
		issuedArtifactsJWEAlgs.addAll(JWEAlgorithm.Family.AES_KW);
		issuedArtifactsJWEAlgs.addAll(JWEAlgorithm.Family.AES_GCM_KW);
		issuedArtifactsJWEAlgs.add(JWEAlgorithm.DIR);

		// The three JWE algorithm sets share one backing set; they cannot drift apart unless this
		// sharing is split.
		JARM_JWE_ALGS = Collections.unmodifiableSet(issuedArtifactsJWEAlgs);
		ID_TOKEN_JWE_ALGS = Collections.unmodifiableSet(issuedArtifactsJWEAlgs);
		USERINFO_JWE_ALGS = Collections.unmodifiableSet(issuedArtifactsJWEAlgs);


		Set<EncryptionMethod> issuedArtifactsJWEEncs = new LinkedHashSet<>();

		issuedArtifactsJWEEncs.addAll(EncryptionMethod.Family.AES_CBC_HMAC_SHA);
		issuedArtifactsJWEEncs.addAll(EncryptionMethod.Family.AES_GCM);
		issuedArtifactsJWEEncs.add(EncryptionMethod.XC20P);

		// The JARM, ID Token and UserInfo encryption methods also share one backing set, so a
		// change here affects all three.
		JARM_JWE_ENCS = Collections.unmodifiableSet(issuedArtifactsJWEEncs);
		ID_TOKEN_JWE_ENCS = Collections.unmodifiableSet(issuedArtifactsJWEEncs);
		USERINFO_JWE_ENCS = Collections.unmodifiableSet(issuedArtifactsJWEEncs);


		Set<ClaimType> claimTypes = new LinkedHashSet<>();

		// Only normal claims are listed; aggregated and distributed claim types are not declared.
		claimTypes.add(ClaimType.NORMAL);

		CLAIM_TYPES = Collections.unmodifiableSet(claimTypes);
	}


	/**
	 * Prevents public instantiation.
	 */
	private ProviderSpec() {}
}
