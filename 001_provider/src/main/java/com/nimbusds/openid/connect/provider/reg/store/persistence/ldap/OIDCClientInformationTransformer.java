/*
 * Converts OpenID Connect client registrations between Infinispan cache entries, keyed by
 * ClientIDWithTID, and LDAP entries named by their oauthClientID. The constructor parses a JSON
 * attribute map that pairs each registration parameter with an LDAP attribute and its type
 * options. It checks that the map covers every registered parameter not explicitly excluded, then
 * builds one AttributeMapper that serves both directions. Writing turns the client information
 * JSON into LDAP attributes under a DN derived from the client ID. Reading hands the LDAP entry to
 * OIDCClientInformationParser, which applies the same mapper, fills in empty grant and response
 * types when they are absent, and parses the result.
 */
package com.nimbusds.openid.connect.provider.reg.store.persistence.ldap;

import com.nimbusds.common.ldap.AttributeMapper;
import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.infinispan.persistence.ldap.LDAPEntry;
import com.nimbusds.infinispan.persistence.ldap.LDAPEntryTransformer;
import com.nimbusds.infinispan.persistence.ldap.LDAPWriteStrategy;
import com.nimbusds.infinispan.persistence.ldap.LDAPWriteStrategyResolver;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.reg.store.ClientIDWithTID;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.RDN;
import com.unboundid.ldap.sdk.ReadOnlyEntry;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minidev.json.JSONObject;

import org.infinispan.persistence.spi.PersistenceException;

/**
 * Transformer of Infinispan and LDAP entries for storing OpenID Connect client
 * registrations.
 */
public class OIDCClientInformationTransformer implements LDAPEntryTransformer<ClientIDWithTID, OIDCClientInformation> {


	/**
	 * Client information attribute map in JSON format.
	 */
	private static final String CLIENT_INFO_MAP_JSON =
		"{" +
		"  \"client_id\"                                  : { \"ldapAttr\" : \"oauthClientID\" }," +
		"  \"client_id_issued_at\"                        : { \"ldapAttr\" : \"oauthClientIDIssueTime\", \"ldapType\" : \"time\", \"jsonType\" : \"long\" }," +
		"  \"registration_client_uri\"                    : { \"ldapAttr\" : \"oauthClientRegistrationURI\" }," +
		"  \"registration_access_token\"                  : { \"ldapAttr\" : \"oauthClientRegistrationAccessToken\" }," +
		"  \"client_secret\"                              : { \"ldapAttr\" : \"oauthClientSecret\" }," +
		"  \"client_secret_expires_at\"                   : { \"ldapAttr\" : \"oauthClientSecretExp\", \"ldapType\" : \"time\", \"jsonType\" : \"long\" }," +
		"  \"grant_types\"                                : { \"ldapAttr\" : \"oauthGrantType\", \"jsonType\" : \"string-array\" }," +
		"  \"response_types\"                             : { \"ldapAttr\" : \"oauthResponseType\", \"jsonType\" : \"string-array\" }," +
		"  \"redirect_uris\"                              : { \"ldapAttr\" : \"oauthRedirectURI\", \"jsonType\" : \"string-array\" }," +
		"  \"scope\"                                      : { \"ldapAttr\" : \"oauthScopeValue\", \"split\" : true }," +
		"  \"token_endpoint_auth_method\"                 : { \"ldapAttr\" : \"oauthTokenEndpointAuthMethod\" }," +
		"  \"token_endpoint_auth_signing_alg\"            : { \"ldapAttr\" : \"oauthTokenEndpointJWSAlg\" }," +
		"  \"jwks_uri\"                                   : { \"ldapAttr\" : \"oauthJWKSetURI\" }," +
		"  \"jwks\"                                       : { \"ldapAttr\" : \"oauthJWKSet\", \"jsonType\" : \"object\" }," +
		"  \"contacts\"                                   : { \"ldapAttr\" : \"mail\", \"jsonType\" : \"string-array\" }," +
		"  \"client_name\"                                : { \"ldapAttr\" : \"oauthClientName\", \"langTag\" : true }," +
		"  \"client_uri\"                                 : { \"ldapAttr\" : \"oauthClientURI\", \"langTag\" : true }," +
		"  \"logo_uri\"                                   : { \"ldapAttr\" : \"oauthLogoURI\", \"langTag\" : true }," +
		"  \"policy_uri\"                                 : { \"ldapAttr\" : \"oauthPolicyURI\", \"langTag\" : true }," +
		"  \"tos_uri\"                                    : { \"ldapAttr\" : \"oauthTermsOfServiceURI\", \"langTag\" : true }," +
		"  \"software_id\"                                : { \"ldapAttr\" : \"oauthSoftwareID\" }," +
		"  \"software_version\"                           : { \"ldapAttr\" : \"oauthSoftwareVersion\" }," +
		"  \"authorization_signed_response_alg\"          : { \"ldapAttr\" : \"oauthAuthorizationResponseJWSAlg\" }," +
		"  \"authorization_encrypted_response_alg\"       : { \"ldapAttr\" : \"oauthAuthorizationResponseJWEAlg\" }," +
		"  \"authorization_encrypted_response_enc\"       : { \"ldapAttr\" : \"oauthAuthorizationResponseJWEEnc\" }," +
		"  \"require_pushed_authorization_requests\"      : { \"ldapAttr\" : \"oauthRequirePAR\", \"jsonType\" : \"boolean\", \"default\" : false }," +
		"  \"tls_client_auth_subject_dn\"                 : { \"ldapAttr\" : \"oauthTLSClientAuthSubjectDN\" }," +
		"  \"tls_client_auth_san_dns\"                    : { \"ldapAttr\" : \"oauthTLSClientAuthSANDNS\" }," +
		"  \"tls_client_auth_san_uri\"                    : { \"ldapAttr\" : \"oauthTLSClientAuthSANURI\" }," +
		"  \"tls_client_auth_san_ip\"                     : { \"ldapAttr\" : \"oauthTLSClientAuthSANIP\" }," +
		"  \"tls_client_auth_san_email\"                  : { \"ldapAttr\" : \"oauthTLSClientAuthSANEmail\" }," +
		"  \"tls_client_certificate_bound_access_tokens\" : { \"ldapAttr\" : \"oauthClientCertBoundAccessTokens\", \"jsonType\" : \"boolean\", \"default\" : false }," +
		"  \"application_type\"                           : { \"ldapAttr\" : \"oidcAppType\" }," +
		"  \"subject_type\"                               : { \"ldapAttr\" : \"oidcSubjectType\" }," +
		"  \"sector_identifier_uri\"                      : { \"ldapAttr\" : \"oidcSectorIdentifierURI\" }," +
		"  \"request_uris\"                               : { \"ldapAttr\" : \"oidcRequestURI\", \"jsonType\" : \"string-array\" }," +
		"  \"request_object_signing_alg\"                 : { \"ldapAttr\" : \"oidcRequestJWSAlg\" }," +
		"  \"request_object_encryption_alg\"              : { \"ldapAttr\" : \"oidcRequestJWEAlg\" }," +
		"  \"request_object_encryption_enc\"              : { \"ldapAttr\" : \"oidcRequestJWEEnc\" }," +
		"  \"id_token_signed_response_alg\"               : { \"ldapAttr\" : \"oidcIDTokenJWSAlg\" }," +
		"  \"id_token_encrypted_response_alg\"            : { \"ldapAttr\" : \"oidcIDTokenJWEAlg\" }," +
		"  \"id_token_encrypted_response_enc\"            : { \"ldapAttr\" : \"oidcIDTokenJWEEnc\" }," +
		"  \"userinfo_signed_response_alg\"               : { \"ldapAttr\" : \"oidcUserInfoJWSAlg\" }," +
		"  \"userinfo_encrypted_response_alg\"            : { \"ldapAttr\" : \"oidcUserInfoJWEAlg\" }," +
		"  \"userinfo_encrypted_response_enc\"            : { \"ldapAttr\" : \"oidcUserInfoJWEEnc\" }," +
		"  \"default_max_age\"                            : { \"ldapAttr\" : \"oidcDefaultMaxAge\", \"jsonType\" : \"int\" }," +
		"  \"require_auth_time\"                          : { \"ldapAttr\" : \"oidcRequireAuthTime\", \"jsonType\" : \"boolean\", \"default\" : false }," +
		"  \"default_acr_values\"                         : { \"ldapAttr\" : \"oidcDefaultACR\", \"jsonType\" : \"string-array\" }," +
		"  \"initiate_login_uri\"                         : { \"ldapAttr\" : \"oidcInitiateLoginURI\" }," +
		"  \"frontchannel_logout_uri\"                    : { \"ldapAttr\" : \"oidcFrontChannelLogoutURI\" }," +
		"  \"frontchannel_logout_session_required\"       : { \"ldapAttr\" : \"oidcFrontChannelLogoutSessionRequired\", \"jsonType\" : \"boolean\", \"default\" : false }," +
		"  \"backchannel_logout_uri\"                     : { \"ldapAttr\" : \"oidcBackChannelLogoutURI\" }," +
		"  \"backchannel_logout_session_required\"        : { \"ldapAttr\" : \"oidcBackChannelLogoutSessionRequired\", \"jsonType\" : \"boolean\", \"default\" : false }," +
		"  \"post_logout_redirect_uris\"                  : { \"ldapAttr\" : \"oidcPostLogoutRedirectURI\", \"jsonType\" : \"string-array\" }," +
		"  \"data\"                                       : { \"ldapAttr\" : \"oauthClientData\", \"jsonType\" : \"object\" }" +
		"}";


	/**
	 * The modifiable LDAP attributes set.
	 */
	private static final Set<String> MODIFIABLE_LDAP_ATTRIBUTES = Set.of(

		// RFC 7592
		"oauthClientRegistrationURI",
		"oauthClientRegistrationAccessToken",

		// RFC 7591
		"oauthClientSecret",
		"oauthClientSecretExp",
		"oauthGrantType",
		"oauthResponseType",
		"oauthRedirectURI",
		"oauthScopeValue",
		"oauthTokenEndpointAuthMethod",
		"oauthTokenEndpointJWSAlg",
		"oauthJWKSetURI",
		"oauthJWKSet",
		"mail",
		"oauthClientName",
		"oauthClientURI",
		"oauthLogoURI",
		"oauthPolicyURI",
		"oauthTermsOfServiceURI",
		"oauthSoftwareID",
		"oauthSoftwareVersion",

		// JARM
		"oauthAuthorizationResponseJWSAlg",
		"oauthAuthorizationResponseJWEAlg",
		"oauthAuthorizationResponseJWEEnc",

		// PAR
		"oauthRequirePAR",

		// MTLS
		"oauthTLSClientAuthSubjectDN",
		"oauthTLSClientAuthSANDNS",
		"oauthTLSClientAuthSANURI",
		"oauthTLSClientAuthSANIP",
		"oauthTLSClientAuthSANEmail",

		// MTLS CB
		"oauthClientCertBoundAccessTokens",

		// OIDC Reg
		"oidcAppType",
		"oidcSubjectType",
		"oidcSectorIdentifierURI",
		"oidcRequestURI",
		"oidcRequestJWSAlg",
		"oidcRequestJWEAlg",
		"oidcRequestJWEEnc",
		"oidcIDTokenJWSAlg",
		"oidcIDTokenJWEAlg",
		"oidcIDTokenJWEEnc",
		"oidcUserInfoJWSAlg",
		"oidcUserInfoJWEAlg",
		"oidcUserInfoJWEEnc",
		"oidcDefaultMaxAge",
		"oidcRequireAuthTime",
		"oidcDefaultACR",
		"oidcInitiateLoginURI",

		// OIDC Front Channel Logout
		"oidcFrontChannelLogoutURI",
		"oidcFrontChannelLogoutSessionRequired",

		// OIDC Back Channel Logout
		"oidcBackChannelLogoutURI",
		"oidcBackChannelLogoutSessionRequired",

		// OIDC RP-Initiated Logout
		"oidcPostLogoutRedirectURI",

		// Custom data
		"oauthClientData" // object
	);


	/**
	 * The write strategy resolver.
	 */
	private final LDAPWriteStrategyResolver<ClientIDWithTID,OIDCClientInformation> writeStrategyResolver =
		new WriteStrategyResolver();


	/**
	 * The client information attribute mapper.
	 */
	private final AttributeMapper ldapAttributeMapper;


	/**
	 * The OpenID Connect client information parser.
	 */
	private final OIDCClientInformationParser clientInfoParser;


	/**
	 * Creates a new OpenID Connect client information transformer.
	 */
	public OIDCClientInformationTransformer() {

		// Declared outside the try so that the map parsed inside it stays in scope for the
		// coverage check and for building the mapper.
		Map<String,Object> attrMap;

		try {
			// The input is the fixed constant, so a failure here means the constant itself is
			// malformed; any exception is logged as fatal and rethrown, and the transformer is
			// never constructed.
			attrMap = JSONObjectUtils.parse(CLIENT_INFO_MAP_JSON);

		} catch (Exception e) {
			String msg = "Couldn't load the client registration LDAP attribute map: " + e.getMessage();
			ProviderLoggers.MAIN.fatal(msg, e);
			throw new PersistenceException(msg, e);
		}
		// Reached only after a successful parse, because the catch block always throws.
		ProviderLoggers.MAIN.info("[OP0104] Loaded the client registration LDAP attribute map");

		// Logs only the JSON parameter names, not the LDAP attribute settings.
		ProviderLoggers.MAIN.debug("[OP0105] Client info attribute map keys: {}", attrMap.keySet());

		// Check all registration parameters are mapped
		Set<String> registeredParams = new HashSet<>(OIDCClientInformation.getRegisteredParameterNames());

		// Remove non-supported
		registeredParams.remove("software_statement");
		// These names, like software_statement above, are dropped from the required set so that
		// the coverage check below does not demand a mapping for them.
		registeredParams.remove("backchannel_token_delivery_mode");
		registeredParams.remove("backchannel_client_notification_endpoint");
		registeredParams.remove("backchannel_authentication_request_signing_alg");
		registeredParams.remove("backchannel_user_code_parameter");
		registeredParams.remove("client_registration_types");
		registeredParams.remove("organization_name");
		registeredParams.remove("trust_anchor_id");
		registeredParams.remove("digest_algorithm");

		// Only missing keys fail this check, so extra map keys are allowed. For example, a
		// registered parameter name that is neither excluded above nor present in
		// CLIENT_INFO_MAP_JSON makes the constructor throw.
		if (! attrMap.keySet().containsAll(registeredParams)) {
			// The constructor fails on an incomplete map because any such parameter would have no
			// LDAP attribute for the mapper to use.
			throw new PersistenceException("One or more registration parameters not covered by the LDAP attribute map");
		}

		// This single mapper serves both the reverse transform when writing and the forward
		// transform when reading, so a new parameter needs only one entry in CLIENT_INFO_MAP_JSON.
		ldapAttributeMapper = new AttributeMapper(attrMap);
		// Must follow the mapper assignment, because the parser rejects a null mapper.
		clientInfoParser = new OIDCClientInformationParser(ldapAttributeMapper);
	}


	/**
	 * oauthClientID and oauthClientIDIssueTime are mapped but left out of the set, so they are the
	 * two mapped attributes not listed as modifiable.
	 */
	@Override
	public Set<String> getModifiableAttributes() {

		// Returns the shared immutable Set.of instance, so callers cannot change it.
		return MODIFIABLE_LDAP_ATTRIBUTES;
	}


	/**
	 * Several mappings set langTag, so their values may be held in attribute variants that carry
	 * options.
	 */
	@Override
	public boolean includesAttributesWithOptions() {

		// Always true, regardless of the entry.
		return true;
	}


	/**
	 * Only the client ID is used, so two keys that differ only in their second component resolve
	 * to the same RDN.
	 */
	@Override
	public RDN resolveRDN(final ClientIDWithTID key) {

		// A client ID of 123 gives the RDN oauthClientID=123.
		return new RDN("oauthClientID", key.getClientID().getValue());
	}


	/**
	 * Builds the DN and the write strategy, checks the custom data field, then maps the client
	 * information to attributes.
	 */
	@Override
	public LDAPEntry toLDAPEntry(final DN baseDN,
				     final InfinispanEntry<ClientIDWithTID, OIDCClientInformation> infinispanEntry) {

		// The RDN is placed under the base DN, so client 123 under ou=clients becomes
		// oauthClientID=123,ou=clients.
		DN dn = new DN(resolveRDN(infinispanEntry.getKey()), baseDN);

		// The strategy is resolved per cache entry and travels with the LDAP entry so that the
		// store knows how to write it.
		LDAPWriteStrategy writeStrategy = writeStrategyResolver.resolveLDAPWriteStrategy(infinispanEntry);

		// The custom field is read from the client metadata before mapping, because the map
		// declares data with jsonType object.
		Object data = infinispanEntry.getValue().getMetadata().getCustomField("data");
		// A missing data field is allowed. A value of another type, such as a string, is rejected
		// here before any attributes are built.
		if (data != null && ! (data instanceof JSONObject)) {
			throw new PersistenceException("The optional \"data\" parameter must be a JSON object");
		}

		// Map client information to LDAP attributes
		List<Attribute> attrs = ldapAttributeMapper.reverseTransform(infinispanEntry.getValue().toJSONObject());

		// objectClass has no entry in the attribute map, so it is added by hand after the mapped
		// attributes.
		attrs.add(new Attribute("objectClass", "top", "oidcRelyingParty"));

		// The entry pairs the computed DN with all mapped attributes plus objectClass.
		ReadOnlyEntry entry = new ReadOnlyEntry(dn, attrs);

		// Wrap entry and write strategy
		return new LDAPEntry(entry, writeStrategy);
	}


	/**
	 * This reverse direction depends on the same attribute map and mapper as toLDAPEntry, so
	 * values round-trip through one set of mappings.
	 */
	@Override
	public InfinispanEntry<ClientIDWithTID, OIDCClientInformation> toInfinispanEntry(final LDAPEntry ldapEntry) {

		// The parser maps the attributes back to JSON, defaults grant_types and response_types to
		// empty lists when absent, and turns any parse error into a PersistenceException.
		OIDCClientInformation clientInfo = clientInfoParser.parse(ldapEntry.getEntry());
		// The key is rebuilt from the parsed client ID, with its second component set to null
		// because the LDAP entry does not supply it. The third constructor argument is also null.
		return new InfinispanEntry<>(new ClientIDWithTID(clientInfo.getID(), null), clientInfo, null);
	}
}
