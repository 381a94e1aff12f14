// Stand-in for the maker's OpenID Connect SDK class of this name (only the members this project calls).
package com.nimbusds.openid.connect.sdk.op;

import java.net.URI;
import java.util.*;

import net.minidev.json.JSONArray;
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

/**
 * OpenID provider metadata (OIDC Discovery 3, RFC 8414 and the extension
 * specifications). Values are kept under their discovery member names.
 */
public class OIDCProviderMetadata implements ReadOnlyOIDCProviderMetadata {

	/** The standard members, by discovery name. */
	private final Map<String, Object> members = new LinkedHashMap<>();

	/** Custom members. */
	private final Map<String, Object> custom = new LinkedHashMap<>();

	/** Creates new provider metadata with the required issuer, subject types and JWK set URI. */
	public OIDCProviderMetadata(final Issuer issuer, final List<SubjectType> subjectTypes, final URI jwkSetURI) {
		if (issuer == null || subjectTypes == null || subjectTypes.isEmpty()) {
			throw new IllegalArgumentException("The issuer and at least one subject type must be specified");
		}
		members.put("issuer", issuer);
		members.put("subject_types_supported", subjectTypes);
		put("jwks_uri", jwkSetURI);
	}

	private void put(final String name, final Object value) {
		if (value == null) {
			members.remove(name);
		} else {
			members.put(name, value);
		}
	}

	@SuppressWarnings("unchecked")
	private <T> T get(final String name) {
		return (T) members.get(name);
	}

	@Override
	public Issuer getIssuer() { return get("issuer"); }

	@Override
	public URI getJWKSetURI() { return get("jwks_uri"); }

	/** Sets the supported scope values. */
	public void setScopes(final Scope scope) { put("scopes_supported", scope); }

	/** Sets a custom member; {@code null} removes it. */
	public void setCustomParameter(final String name, final Object value) {
		if (value == null) {
			custom.remove(name);
		} else {
			custom.put(name, value);
		}
	}

	@Override
	public Object getCustomParameter(final String name) { return custom.get(name); }

	/** Converts a metadata value to JSON: collections to arrays, booleans and numbers as is, others (response types too) to strings. */
	private static Object toJSON(final Object v) {
		if (v instanceof ResponseType) {
			return v.toString();
		} else if (v instanceof Map) {
			JSONObject o = new JSONObject();
			((Map<?, ?>) v).forEach((k, val) -> o.put(k.toString(), toJSON(val)));
			return o;
		} else if (v instanceof Collection) {
			JSONArray a = new JSONArray();
			((Collection<?>) v).forEach(e -> a.add(toJSON(e)));
			return a;
		} else if (v instanceof Boolean || v instanceof Number || v instanceof JSONObject || v instanceof JSONArray || v == null) {
			return v;
		}
		return v.toString();
	}

	/** Returns the metadata as discovery JSON object, with the custom members. */
	@Override
	public JSONObject toJSONObject() {
		JSONObject o = new JSONObject();
		members.forEach((k, v) -> o.put(k, toJSON(v)));
		custom.forEach((k, v) -> o.put(k, toJSON(v)));
		return o;
	}

	@Override
	public String toString() { return toJSONObject().toJSONString(); }

	@Override
	public URI getAuthorizationEndpointURI() { return get("authorization_endpoint"); }

	public void setAuthorizationEndpointURI(final URI value) { put("authorization_endpoint", value); }

	@Override
	public URI getTokenEndpointURI() { return get("token_endpoint"); }

	public void setTokenEndpointURI(final URI value) { put("token_endpoint", value); }

	@Override
	public URI getUserInfoEndpointURI() { return get("userinfo_endpoint"); }

	public void setUserInfoEndpointURI(final URI value) { put("userinfo_endpoint", value); }

	@Override
	public URI getRegistrationEndpointURI() { return get("registration_endpoint"); }

	public void setRegistrationEndpointURI(final URI value) { put("registration_endpoint", value); }

	@Override
	public URI getIntrospectionEndpointURI() { return get("introspection_endpoint"); }

	public void setIntrospectionEndpointURI(final URI value) { put("introspection_endpoint", value); }

	@Override
	public URI getRevocationEndpointURI() { return get("revocation_endpoint"); }

	public void setRevocationEndpointURI(final URI value) { put("revocation_endpoint", value); }

	@Override
	public URI getEndSessionEndpointURI() { return get("end_session_endpoint"); }

	public void setEndSessionEndpointURI(final URI value) { put("end_session_endpoint", value); }

	@Override
	public URI getPushedAuthorizationRequestEndpointURI() { return get("pushed_authorization_request_endpoint"); }

	public void setPushedAuthorizationRequestEndpointURI(final URI value) { put("pushed_authorization_request_endpoint", value); }

	@Override
	public List<ACR> getACRs() { return get("acr_values_supported"); }

	public void setACRs(final List<ACR> value) { put("acr_values_supported", value); }

	@Override
	public List<GrantType> getGrantTypes() { return get("grant_types_supported"); }

	public void setGrantTypes(final List<GrantType> value) { put("grant_types_supported", value); }

	@Override
	public List<ResponseType> getResponseTypes() { return get("response_types_supported"); }

	public void setResponseTypes(final List<ResponseType> value) { put("response_types_supported", value); }

	@Override
	public List<ResponseMode> getResponseModes() { return get("response_modes_supported"); }

	public void setResponseModes(final List<ResponseMode> value) { put("response_modes_supported", value); }

	@Override
	public List<SubjectType> getSubjectTypes() { return get("subject_types_supported"); }

	@Override
	public List<ClientAuthenticationMethod> getTokenEndpointAuthMethods() { return get("token_endpoint_auth_methods_supported"); }

	public void setTokenEndpointAuthMethods(final List<ClientAuthenticationMethod> value) { put("token_endpoint_auth_methods_supported", value); }

	@Override
	public List<JWSAlgorithm> getTokenEndpointJWSAlgs() { return get("token_endpoint_auth_signing_alg_values_supported"); }

	public void setTokenEndpointJWSAlgs(final List<JWSAlgorithm> value) { put("token_endpoint_auth_signing_alg_values_supported", value); }

	@Override
	public List<JWSAlgorithm> getIDTokenJWSAlgs() { return get("id_token_signing_alg_values_supported"); }

	public void setIDTokenJWSAlgs(final List<JWSAlgorithm> value) { put("id_token_signing_alg_values_supported", value); }

	@Override
	public List<JWEAlgorithm> getIDTokenJWEAlgs() { return get("id_token_encryption_alg_values_supported"); }

	public void setIDTokenJWEAlgs(final List<JWEAlgorithm> value) { put("id_token_encryption_alg_values_supported", value); }

	@Override
	public List<EncryptionMethod> getIDTokenJWEEncs() { return get("id_token_encryption_enc_values_supported"); }

	public void setIDTokenJWEEncs(final List<EncryptionMethod> value) { put("id_token_encryption_enc_values_supported", value); }

	@Override
	public List<JWSAlgorithm> getUserInfoJWSAlgs() { return get("userinfo_signing_alg_values_supported"); }

	public void setUserInfoJWSAlgs(final List<JWSAlgorithm> value) { put("userinfo_signing_alg_values_supported", value); }

	@Override
	public List<JWEAlgorithm> getUserInfoJWEAlgs() { return get("userinfo_encryption_alg_values_supported"); }

	public void setUserInfoJWEAlgs(final List<JWEAlgorithm> value) { put("userinfo_encryption_alg_values_supported", value); }

	@Override
	public List<EncryptionMethod> getUserInfoJWEEncs() { return get("userinfo_encryption_enc_values_supported"); }

	public void setUserInfoJWEEncs(final List<EncryptionMethod> value) { put("userinfo_encryption_enc_values_supported", value); }

	@Override
	public List<JWSAlgorithm> getRequestObjectJWSAlgs() { return get("request_object_signing_alg_values_supported"); }

	public void setRequestObjectJWSAlgs(final List<JWSAlgorithm> value) { put("request_object_signing_alg_values_supported", value); }

	@Override
	public List<JWEAlgorithm> getRequestObjectJWEAlgs() { return get("request_object_encryption_alg_values_supported"); }

	public void setRequestObjectJWEAlgs(final List<JWEAlgorithm> value) { put("request_object_encryption_alg_values_supported", value); }

	@Override
	public List<EncryptionMethod> getRequestObjectJWEEncs() { return get("request_object_encryption_enc_values_supported"); }

	public void setRequestObjectJWEEncs(final List<EncryptionMethod> value) { put("request_object_encryption_enc_values_supported", value); }

	@Override
	public List<JWSAlgorithm> getAuthorizationJWSAlgs() { return get("authorization_signing_alg_values_supported"); }

	public void setAuthorizationJWSAlgs(final List<JWSAlgorithm> value) { put("authorization_signing_alg_values_supported", value); }

	@Override
	public List<JWEAlgorithm> getAuthorizationJWEAlgs() { return get("authorization_encryption_alg_values_supported"); }

	public void setAuthorizationJWEAlgs(final List<JWEAlgorithm> value) { put("authorization_encryption_alg_values_supported", value); }

	@Override
	public List<EncryptionMethod> getAuthorizationJWEEncs() { return get("authorization_encryption_enc_values_supported"); }

	public void setAuthorizationJWEEncs(final List<EncryptionMethod> value) { put("authorization_encryption_enc_values_supported", value); }

	public void setAttachmentDigestAlgs(final List<HashAlgorithm> value) { put("digest_algorithms_supported", value); }

	public void setAttachmentTypes(final List<AttachmentType> value) { put("attachments_supported", value); }

	public void setAuthorizationDetailsTypes(final List<?> value) { put("authorization_details_types_supported", value); }

	public void setBackChannelAuthenticationEndpointURI(final URI value) { put("backchannel_authentication_endpoint", value); }

	public void setBackChannelAuthenticationRequestJWSAlgs(final List<JWSAlgorithm> value) { put("backchannel_authentication_request_signing_alg_values_supported", value); }

	public void setBackChannelTokenDeliveryModes(final List<?> value) { put("backchannel_token_delivery_modes_supported", value); }

	public void setCheckSessionIframeURI(final URI value) { put("check_session_iframe", value); }

	public void setClaimTypes(final List<ClaimType> value) { put("claim_types_supported", value); }

	public void setClaims(final List<String> value) { put("claims_supported", value); }

	public void setClientRegistrationAuthnMethods(final Map<EndpointName, List<ClientAuthenticationMethod>> value) { put("client_registration_authn_methods_supported", value); }

	public void setClientRegistrationTypes(final List<ClientRegistrationType> value) { put("client_registration_types_supported", value); }

	public void setCodeChallengeMethods(final List<CodeChallengeMethod> value) { put("code_challenge_methods_supported", value); }

	public void setDPoPJWSAlgs(final List<JWSAlgorithm> value) { put("dpop_signing_alg_values_supported", value); }

	public void setDisplays(final List<Display> value) { put("display_values_supported", value); }

	public void setDocumentMethods(final List<IdentityVerificationMethod> value) { put("documents_methods_supported", value); }

	public void setDocumentTypes(final List<DocumentType> value) { put("documents_supported", value); }

	public void setDocumentValidationMethods(final List<ValidationMethodType> value) { put("documents_validation_methods_supported", value); }

	public void setDocumentVerificationMethods(final List<VerificationMethodType> value) { put("documents_verification_methods_supported", value); }

	public void setElectronicRecordTypes(final List<ElectronicRecordType> value) { put("electronic_records_supported", value); }

	public void setFederationRegistrationEndpointURI(final URI value) { put("federation_registration_endpoint", value); }

	public void setIdentityDocumentTypes(final List<IDDocumentType> value) { put("id_documents_supported", value); }

	public void setIdentityEvidenceTypes(final List<IdentityEvidenceType> value) { put("evidence_supported", value); }

	public void setIdentityTrustFrameworks(final List<IdentityTrustFramework> value) { put("trust_frameworks_supported", value); }

	public void setIdentityVerificationMethods(final List<IdentityVerificationMethod> value) { put("id_documents_verification_methods_supported", value); }

	public void setOrganizationName(final String value) { put("organization_name", value); }

	public void setPolicyURI(final URI value) { put("op_policy_uri", value); }

	public void setPromptTypes(final List<Prompt.Type> value) { put("prompt_values_supported", value); }

	public void setRequiresRequestURIRegistration(final boolean value) { put("require_request_uri_registration", value); }

	public void setServiceDocsURI(final URI value) { put("service_documentation", value); }

	public void setSignedJWKSetURI(final URI value) { put("signed_jwks_uri", value); }

	public void setSupportsAuthorizationResponseIssuerParam(final boolean value) { put("authorization_response_iss_parameter_supported", value); }

	public void setSupportsBackChannelLogout(final boolean value) { put("backchannel_logout_supported", value); }

	public void setSupportsBackChannelLogoutSession(final boolean value) { put("backchannel_logout_session_supported", value); }

	public void setSupportsBackChannelUserCodeParam(final boolean value) { put("backchannel_user_code_parameter_supported", value); }

	public void setSupportsClaimsParams(final boolean value) { put("claims_parameter_supported", value); }

	public void setSupportsFrontChannelLogout(final boolean value) { put("frontchannel_logout_supported", value); }

	public void setSupportsFrontChannelLogoutSession(final boolean value) { put("frontchannel_logout_session_supported", value); }

	public void setSupportsNativeSSO(final boolean value) { put("native_sso_supported", value); }

	public void setSupportsRequestParam(final boolean value) { put("request_parameter_supported", value); }

	public void setSupportsRequestURIParam(final boolean value) { put("request_uri_parameter_supported", value); }

	public void setSupportsTLSClientCertificateBoundAccessTokens(final boolean value) { put("tls_client_certificate_bound_access_tokens", value); }

	public void setSupportsVerifiedClaims(final boolean value) { put("verified_claims_supported", value); }

	public void setTermsOfServiceURI(final URI value) { put("op_tos_uri", value); }

	public void setUILocales(final List<LangTag> value) { put("ui_locales_supported", value); }

	public void setVerifiedClaims(final List<String> value) { put("claims_in_verified_claims_supported", value); }

}
