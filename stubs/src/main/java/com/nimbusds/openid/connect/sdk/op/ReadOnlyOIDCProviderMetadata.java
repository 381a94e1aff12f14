// Stand-in for the maker's OpenID Connect SDK class of this name (only the members this project calls).
package com.nimbusds.openid.connect.sdk.op;

import java.net.URI;
import java.util.*;

import net.minidev.json.JSONObject;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.langtag.LangTag;
import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.oauth2.sdk.ResponseMode;
import com.nimbusds.oauth2.sdk.ResponseType;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.auth.ClientAuthenticationMethod;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.pkce.CodeChallengeMethod;
import com.nimbusds.openid.connect.sdk.Display;
import com.nimbusds.openid.connect.sdk.Prompt;
import com.nimbusds.openid.connect.sdk.SubjectType;
import com.nimbusds.openid.connect.sdk.assurance.IdentityTrustFramework;
import com.nimbusds.openid.connect.sdk.assurance.evidences.*;
import com.nimbusds.openid.connect.sdk.assurance.evidences.attachment.AttachmentType;
import com.nimbusds.openid.connect.sdk.assurance.evidences.attachment.HashAlgorithm;
import com.nimbusds.openid.connect.sdk.claims.ACR;
import com.nimbusds.openid.connect.sdk.claims.ClaimType;
import com.nimbusds.openid.connect.sdk.federation.registration.ClientRegistrationType;

/** Read-only view of the OpenID provider metadata (OIDC Discovery 3). */
public interface ReadOnlyOIDCProviderMetadata {

	Issuer getIssuer();

	URI getJWKSetURI();

	Object getCustomParameter(String name);

	JSONObject toJSONObject();

	/** Returns authorization_endpoint, {@code null} if not set. */
	URI getAuthorizationEndpointURI();

	/** Returns token_endpoint, {@code null} if not set. */
	URI getTokenEndpointURI();

	/** Returns userinfo_endpoint, {@code null} if not set. */
	URI getUserInfoEndpointURI();

	/** Returns registration_endpoint, {@code null} if not set. */
	URI getRegistrationEndpointURI();

	/** Returns introspection_endpoint, {@code null} if not set. */
	URI getIntrospectionEndpointURI();

	/** Returns revocation_endpoint, {@code null} if not set. */
	URI getRevocationEndpointURI();

	/** Returns end_session_endpoint, {@code null} if not set. */
	URI getEndSessionEndpointURI();

	/** Returns pushed_authorization_request_endpoint, {@code null} if not set. */
	URI getPushedAuthorizationRequestEndpointURI();

	/** Returns acr_values_supported, {@code null} if not set. */
	List<ACR> getACRs();

	/** Returns grant_types_supported, {@code null} if not set. */
	List<GrantType> getGrantTypes();

	/** Returns response_types_supported, {@code null} if not set. */
	List<ResponseType> getResponseTypes();

	/** Returns response_modes_supported, {@code null} if not set. */
	List<ResponseMode> getResponseModes();

	/** Returns subject_types_supported, {@code null} if not set. */
	List<SubjectType> getSubjectTypes();

	/** Returns token_endpoint_auth_methods_supported, {@code null} if not set. */
	List<ClientAuthenticationMethod> getTokenEndpointAuthMethods();

	/** Returns token_endpoint_auth_signing_alg_values_supported, {@code null} if not set. */
	List<JWSAlgorithm> getTokenEndpointJWSAlgs();

	/** Returns id_token_signing_alg_values_supported, {@code null} if not set. */
	List<JWSAlgorithm> getIDTokenJWSAlgs();

	/** Returns id_token_encryption_alg_values_supported, {@code null} if not set. */
	List<JWEAlgorithm> getIDTokenJWEAlgs();

	/** Returns id_token_encryption_enc_values_supported, {@code null} if not set. */
	List<EncryptionMethod> getIDTokenJWEEncs();

	/** Returns userinfo_signing_alg_values_supported, {@code null} if not set. */
	List<JWSAlgorithm> getUserInfoJWSAlgs();

	/** Returns userinfo_encryption_alg_values_supported, {@code null} if not set. */
	List<JWEAlgorithm> getUserInfoJWEAlgs();

	/** Returns userinfo_encryption_enc_values_supported, {@code null} if not set. */
	List<EncryptionMethod> getUserInfoJWEEncs();

	/** Returns request_object_signing_alg_values_supported, {@code null} if not set. */
	List<JWSAlgorithm> getRequestObjectJWSAlgs();

	/** Returns request_object_encryption_alg_values_supported, {@code null} if not set. */
	List<JWEAlgorithm> getRequestObjectJWEAlgs();

	/** Returns request_object_encryption_enc_values_supported, {@code null} if not set. */
	List<EncryptionMethod> getRequestObjectJWEEncs();

	/** Returns authorization_signing_alg_values_supported, {@code null} if not set. */
	List<JWSAlgorithm> getAuthorizationJWSAlgs();

	/** Returns authorization_encryption_alg_values_supported, {@code null} if not set. */
	List<JWEAlgorithm> getAuthorizationJWEAlgs();

	/** Returns authorization_encryption_enc_values_supported, {@code null} if not set. */
	List<EncryptionMethod> getAuthorizationJWEEncs();

}
