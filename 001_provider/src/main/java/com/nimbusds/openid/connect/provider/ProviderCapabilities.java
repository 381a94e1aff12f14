package com.nimbusds.openid.connect.provider;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.oauth2.sdk.ResponseMode;
import com.nimbusds.oauth2.sdk.ResponseType;
import com.nimbusds.oauth2.sdk.auth.ClientAuthenticationMethod;
import com.nimbusds.oauth2.sdk.pkce.CodeChallengeMethod;
import com.nimbusds.openid.connect.provider.common.JOSEConstants;
import com.nimbusds.openid.connect.sdk.OIDCResponseTypeValue;
import com.nimbusds.openid.connect.sdk.SubjectType;
import com.nimbusds.openid.connect.sdk.claims.ClaimType;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * OpenID Connect provider capabilities.
 */
public final class ProviderCapabilities {
	
	
	/**
	 * The software version.
	 */
	public static final String SOFTWARE_VERSION = "6.15";


	/**
	 * The supported response types.
	 */
	public static final Set<ResponseType> RESPONSE_TYPES;
	
	
	/**
	 * The supported response modes.
	 */
	public static final Set<ResponseMode> RESPONSE_MODES;
	
	
	/**
	 * The supported grant types.
	 */
	public static final Set<GrantType> GRANT_TYPES;
	
	
	/**
	 * The supported PKCE code challenge methods.
	 */
	public static final Set<CodeChallengeMethod> CODE_CHALLENGE_METHODS;


	/**
	 * Flag to indicate that issued access tokens support client X.509
	 * certificate confirmation binding.
	 */
	public static final boolean SUPPORTS_CLIENT_X509_CERT_BOUND_ACCESS_TOKENS = true;

	
	/**
	 * The supported subject types.
	 */
	public static final Set<SubjectType> SUBJECT_TYPES;
	
	
	/**
	 * The token endpoint client authentication methods.
	 */
	public static final Set<ClientAuthenticationMethod> TOKEN_ENDPOINT_AUTH_METHODS;
	
	
	/**
	 * The token endpoint client authentication JWS algorithms.
	 */
	public static final Set<JWSAlgorithm> TOKEN_ENDPOINT_JWS_ALGS;
	
	
	/**
	 * The OIDC request object JWS algorithms.
	 */
	public static final Set<JWSAlgorithm> REQUEST_OBJ_JWS_ALGS;
	
	
	/**
	 * The OIDC request object JWE algorithms.
	 */
	public static final Set<JWEAlgorithm> REQUEST_OBJ_JWE_ALGS;
	
	
	/**
	 * The OIDC request object JWE encryption methods.
	 */
	public static final Set<EncryptionMethod> REQUEST_OBJ_JWE_ENCS;
	
	
	/**
	 * The ID Token JWS algorithms.
	 */
	public static final Set<JWSAlgorithm> ID_TOKEN_JWS_ALGS;
	
	
	/**
	 * The ID Token JWE algorithms.
	 */
	public static final Set<JWEAlgorithm> ID_TOKEN_JWE_ALGS;
	
	
	/**
	 * The ID Token JWE encryption methods.
	 */
	public static final Set<EncryptionMethod> ID_TOKEN_JWE_ENCS;
	
	
	/**
	 * The UserInfo endpoint response JWS algorithms.
	 */
	public static final Set<JWSAlgorithm> USERINFO_JWS_ALGS;
	
	
	/**
	 * The UserInfo endpoint response JWE algorithms.
	 */
	public static final Set<JWEAlgorithm> USERINFO_JWE_ALGS;
	
	
	/**
	 * The UserInfo endpoint response JWE encryption methods.
	 */
	public static final Set<EncryptionMethod> USERINFO_JWE_ENCS;
	
	
	/**
	 * The claim types.
	 */
	public static final Set<ClaimType> CLAIM_TYPES;


	/**
	 * Indicates whether claims parameter is supported.
	 */
	public static final boolean CLAIMS_PARAM_SUPPORTED = true;


	/**
	 * Indicates whether the request parameter is supported.
	 */
	public static final boolean REQUEST_PARAM_SUPPORTED = true;


	/**
	 * Request parameter URI support.
	 */
	public static final boolean REQUEST_URI_PARAM_SUPPORTED = true;


	/**
	 * The provider requires request URI pre-registration.
	 */
	public static final boolean REQUIRES_REQUEST_URI_REGISTRATION = true;


	static {
		// LinkedHashSet keeps insertion order, so the iteration order of each set below is the
		// order in which entries are added.
		Set<ResponseType> rts = new LinkedHashSet<>(); // preference order
		ResponseType type;
		
		// Code
		type = new ResponseType();
		// Each ResponseType is a set of values. "code id_token token" is therefore one combined
		// entry, not three, and equal combinations would collapse into one.
		type.add(ResponseType.Value.CODE);
		rts.add(type);
		
		// ID Token
		type = new ResponseType();
		type.add(OIDCResponseTypeValue.ID_TOKEN);
		rts.add(type);
		
		// Token, ID Token
		type = new ResponseType();
		type.add(ResponseType.Value.TOKEN);
		type.add(OIDCResponseTypeValue.ID_TOKEN);
		rts.add(type);
		
		// Code, ID Token
		type = new ResponseType();
		type.add(ResponseType.Value.CODE);
		type.add(OIDCResponseTypeValue.ID_TOKEN);
		rts.add(type);
		
		// Code, ID Token, Token
		type = new ResponseType();
		type.add(ResponseType.Value.CODE);
		type.add(OIDCResponseTypeValue.ID_TOKEN);
		type.add(ResponseType.Value.TOKEN);
		rts.add(type);
		
		RESPONSE_TYPES = Collections.unmodifiableSet(rts);
		
		Set<ResponseMode> rems = new LinkedHashSet<>();
		rems.add(ResponseMode.QUERY);
		rems.add(ResponseMode.FRAGMENT);
		rems.add(ResponseMode.FORM_POST);
		RESPONSE_MODES = Collections.unmodifiableSet(rems);
		
		Set<GrantType> gts = new LinkedHashSet<>();
		// This is the full set of grant types the provider can handle. The advertised list is
		// built separately in OIDCProviderMetadataFactory from response types and flags, and it
		// never includes SAML2_BEARER.
		gts.add(GrantType.AUTHORIZATION_CODE);
		gts.add(GrantType.IMPLICIT);
		gts.add(GrantType.REFRESH_TOKEN);
		gts.add(GrantType.PASSWORD);
		gts.add(GrantType.CLIENT_CREDENTIALS);
		gts.add(GrantType.JWT_BEARER);
		gts.add(GrantType.SAML2_BEARER);
		GRANT_TYPES = Collections.unmodifiableSet(gts);
		
		Set<CodeChallengeMethod> ccms = new LinkedHashSet<>();
		// S256 is listed before PLAIN.
		ccms.add(CodeChallengeMethod.S256);
		ccms.add(CodeChallengeMethod.PLAIN);
		CODE_CHALLENGE_METHODS = Collections.unmodifiableSet(ccms);
		
		Set<SubjectType> sts = new LinkedHashSet<>();
		sts.add(SubjectType.PUBLIC);
		sts.add(SubjectType.PAIRWISE);
		SUBJECT_TYPES = Collections.unmodifiableSet(sts);
		
		Set<ClientAuthenticationMethod> tcams = new LinkedHashSet<>();
		tcams.add(ClientAuthenticationMethod.CLIENT_SECRET_BASIC);
		tcams.add(ClientAuthenticationMethod.CLIENT_SECRET_POST);
		tcams.add(ClientAuthenticationMethod.CLIENT_SECRET_JWT);
		tcams.add(ClientAuthenticationMethod.PRIVATE_KEY_JWT);
		tcams.add(ClientAuthenticationMethod.SELF_SIGNED_TLS_CLIENT_AUTH);
		tcams.add(ClientAuthenticationMethod.NONE);
		TOKEN_ENDPOINT_AUTH_METHODS = Collections.unmodifiableSet(tcams);
		
		Set<JWSAlgorithm> tep_jwsAlgs = new LinkedHashSet<>();
		tep_jwsAlgs.addAll(JWSAlgorithm.Family.HMAC_SHA);
		tep_jwsAlgs.addAll(JWSAlgorithm.Family.RSA);
		tep_jwsAlgs.addAll(JWSAlgorithm.Family.EC);
		TOKEN_ENDPOINT_JWS_ALGS = Collections.unmodifiableSet(tep_jwsAlgs);
		
		Set<JWSAlgorithm> reqObj_jwsAlgs = new LinkedHashSet<>();
		reqObj_jwsAlgs.addAll(JWSAlgorithm.Family.HMAC_SHA);
		reqObj_jwsAlgs.addAll(JWSAlgorithm.Family.RSA);
		reqObj_jwsAlgs.addAll(JWSAlgorithm.Family.EC);
		// Unlike the token endpoint set, request objects also accept the unsigned "none"
		// algorithm.
		reqObj_jwsAlgs.add(JOSEConstants.NONE_JWS_ALG);
		REQUEST_OBJ_JWS_ALGS = Collections.unmodifiableSet(reqObj_jwsAlgs);
		
		// Request object encryption is not supported
		Set<JWEAlgorithm> reqObj_jweAlgs = new LinkedHashSet<>();
		// The sets are empty, not null. Callers that test with CollectionUtils.isNotEmpty
		// therefore treat them as unsupported.
		REQUEST_OBJ_JWE_ALGS = Collections.unmodifiableSet(reqObj_jweAlgs);
		
		Set<EncryptionMethod> reqObj_jweEncs = new LinkedHashSet<>();
		REQUEST_OBJ_JWE_ENCS = Collections.unmodifiableSet(reqObj_jweEncs);
		
		// The ID token and UserInfo sets share this one backing set through separate unmodifiable
		// views. They cannot diverge unless this block builds them separately. The order here puts
		// RSA first, unlike the token endpoint order.
		Set<JWSAlgorithm> issuedArtifactsJWSAlgs = new LinkedHashSet<>();
		issuedArtifactsJWSAlgs.addAll(JWSAlgorithm.Family.RSA);
		issuedArtifactsJWSAlgs.addAll(JWSAlgorithm.Family.EC);
		issuedArtifactsJWSAlgs.addAll(JWSAlgorithm.Family.HMAC_SHA);
		issuedArtifactsJWSAlgs.add(JOSEConstants.NONE_JWS_ALG);
		ID_TOKEN_JWS_ALGS = Collections.unmodifiableSet(issuedArtifactsJWSAlgs);
		USERINFO_JWS_ALGS = Collections.unmodifiableSet(issuedArtifactsJWSAlgs);
		
		Set<JWEAlgorithm> issuedArtifactsJWEAlgs = new LinkedHashSet<>();
		issuedArtifactsJWEAlgs.addAll(JWEAlgorithm.Family.RSA);
		issuedArtifactsJWEAlgs.addAll(JWEAlgorithm.Family.ECDH_ES);
		issuedArtifactsJWEAlgs.addAll(JWEAlgorithm.Family.AES_KW);
		issuedArtifactsJWEAlgs.addAll(JWEAlgorithm.Family.AES_GCM_KW);
		// DIR is added explicitly because it belongs to none of the JWE algorithm families added
		// above.
		issuedArtifactsJWEAlgs.add(JWEAlgorithm.DIR);
		ID_TOKEN_JWE_ALGS = Collections.unmodifiableSet(issuedArtifactsJWEAlgs);
		USERINFO_JWE_ALGS = Collections.unmodifiableSet(issuedArtifactsJWEAlgs);
		
		Set<EncryptionMethod> issuedArtifactsJWEEncs = new LinkedHashSet<>();
		issuedArtifactsJWEEncs.addAll(EncryptionMethod.Family.AES_CBC_HMAC_SHA);
		issuedArtifactsJWEEncs.addAll(EncryptionMethod.Family.AES_GCM);
		ID_TOKEN_JWE_ENCS = Collections.unmodifiableSet(issuedArtifactsJWEEncs);
		USERINFO_JWE_ENCS = Collections.unmodifiableSet(issuedArtifactsJWEEncs);
		
		Set<ClaimType> cts = new LinkedHashSet<>();
		// Only normal claims are supported; aggregated and distributed claim types are not listed.
		cts.add(ClaimType.NORMAL);
		CLAIM_TYPES = Collections.unmodifiableSet(cts);
	}
	
	
	/**
	 * Private constructor to prevent instantiation.
	 */
	private ProviderCapabilities() {
		// Do nothing
	}
}
