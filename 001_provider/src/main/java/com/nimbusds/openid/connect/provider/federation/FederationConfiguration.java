/*
 * Reads the op.federation.* properties into one immutable object of public fields, checking them
 * as it reads, and can log them or cache them per tenant. The constructor reads the remaining keys
 * only when the enable flag is true. When the flag is false, every reference field is null and
 * every number is zero. Errors from the property retriever and from parsing entity IDs,
 * constraints, authentication methods and trust mark JWTs are raised as PropertyParseException and
 * rethrown as ConfigurationException, which names the failing key. from() first looks for an
 * instance cached in the tenant context and builds and stores a new one only when none is found.
 */
package com.nimbusds.openid.connect.provider.federation;

import com.nimbusds.common.config.ConfigurationException;
import com.nimbusds.common.config.LoggableConfiguration;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.oauth2.sdk.auth.ClientAuthenticationMethod;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.ProviderSpec;
import com.nimbusds.openid.connect.sdk.federation.entities.EntityID;
import com.nimbusds.openid.connect.sdk.federation.registration.ClientRegistrationType;
import com.nimbusds.openid.connect.sdk.federation.trust.constraints.EntityIDConstraint;
import com.nimbusds.openid.connect.sdk.federation.trust.constraints.TrustChainConstraints;
import com.nimbusds.openid.connect.sdk.op.EndpointName;
import com.nimbusds.tenants.manager.TenantContext;
import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;

import java.net.URI;
import java.text.ParseException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import net.jcip.annotations.Immutable;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * OpenID Connect Federation 1.0 configuration.
 */
@Immutable
public final class FederationConfiguration implements LoggableConfiguration {
	
	/**
	 * Property name prefix.
	 */
	public static final String PREFIX = "op.federation.";
	
	
	/**
	 * {@code op.federation.enable}: Optional boolean flag. If
	 * enabled the server supports the OpenID Connect Federation 1.0
	 * protocol extension.
	 */
	public final boolean enable;
	
	
	/**
	 * {@code op.federation.clientRegistrationTypes.N}: Optional
	 * list of client registration types supported by the server.
	 */
	public final @Nullable List<ClientRegistrationType> clientRegistrationTypes;
	
	
	/**
	 * {@code op.federation.autoClientAuthMethods.N}: Optional map of
	 * authentication methods for automatically registered clients at
	 * the AR and PAR endpoints.
	 */
	public final @Nullable Map<EndpointName, List<ClientAuthenticationMethod>> autoClientAuthMethods;
	
	
	/**
	 * {@code op.federation.organizationName}: Optional organisation
	 * name.
	 */
	public final @Nullable String organizationName;
	
	
	/**
	 * {@code op.federation.trustAnchors.N}: Optional list of trust
	 * anchor entity identifiers.
	 */
	public final @Nullable List<EntityID> trustAnchors;
	
	
	/**
	 * {@code op.federation.authorityHints.N}: Optional list of
	 * authority hint entity identifiers (intermediates).
	 */
	public final @Nullable List<EntityID> authorityHints;
	
	
	/**
	 * {@code op.federation.constraints.*}: Optional trust
	 * chain constraints.
	 */
	public final @Nullable TrustChainConstraints constraints;
	
	
	/**
	 * {@code op.federation.httpRequestTimeout}: Optional HTTP request
	 * timeout, in milliseconds.
	 */
	public final int httpRequestTimeout;
	
	
	/**
	 * {@code op.federation.httpReadTimeout}: Optional HTTP read
	 * timeout, in milliseconds.
	 */
	public final int httpReadTimeout;
	
	
	/**
	 * {@code op.federation.contacts.N}: Optional list of contacts.
	 */
	public final @Nullable List<String> contacts;
	
	
	/**
	 * {@code op.federation.policyURI}: Optional policy URI.
	 */
	public final @Nullable URI policyURI;
	
	
	/**
	 * {@code op.federation.homepageURI}: Optional homepage URI.
	 */
	public final @Nullable URI homepageURI;
	
	
	/**
	 * {@code op.federation.trustMarks.N}: Optional list of trust
	 * marks.
	 */
	public final @Nullable List<SignedJWT> trustMarks;
	
	
	/**
	 * Default entity statement lifetime, in seconds.
	 */
	public static final long DEFAULT_ENTITY_STATEMENT_LIFETIME = 7 *  24 * 3600; // 1 week
	
	
	/**
	 * {@code op.federation.entityStatementLifetime}: Optional entity
	 * statement lifetime, in seconds.
	 */
	public final long entityStatementLifetime;
	
	
	/**
	 * Default automatic client lifetime, in seconds.
	 */
	public static final long DEFAULT_AUTO_CLIENT_LIFETIME = 3_600;
	
	
	/**
	 * Minimum allowed automatic client lifetime, in seconds.
	 */
	public static final long MIN_AUTO_CLIENT_LIFETIME = 300;
	
	
	/**
	 * {@code op.federation.autoClientLifetime}: Optional automatic
	 * client lifetime, in seconds. If zero or negative the trust chain
	 * expiration applies.
	 */
	public final long autoClientLifetime;
	
	
	/**
	 * Creates a new federation configuration.
	 *
	 * @param props The properties. Must not be {@code null}.
	 *
	 * @throws ConfigurationException On property parse exception.
	 */
	public FederationConfiguration(final Properties props)
		throws ConfigurationException {
		
		// Every property read below goes through this retriever, which supplies the
		// optional-with-default and list lookups.
		PropertyRetriever pr = new PropertyRetriever(props);
		
		try {
			// When the key is absent this defaults to false. That value decides whether any other
			// federation key is read at all.
			enable = pr.getOptBoolean(PREFIX + "enable", false);
			
			if (enable) {
				
				// A LinkedHashSet keeps the configured order and drops values that compare equal,
				// so "automatic, explicit, automatic" becomes [automatic, explicit].
				Set<ClientRegistrationType> regValues = new LinkedHashSet<>();
				
				// Only the explicit and automatic values are given to the retriever as allowed
				// choices.
				List<String> stringList = pr.getEnumStringList(
					PREFIX + "clientRegistrationTypes",
					new String[] {
						ClientRegistrationType.EXPLICIT.getValue(),
						ClientRegistrationType.AUTOMATIC.getValue()
					});
				
				for (String v: stringList) {
					regValues.add(new ClientRegistrationType(v));
				}
				
				// Federation cannot be enabled with no registration type, so an empty result is a
				// configuration error.
				if (regValues.isEmpty()) {
					throw new PropertyParseException(
						"At least one client registration type required", PREFIX + "clientRegistrationTypes");
				}
				
				// The de-duplicated types are copied into a list and wrapped so callers cannot
				// change them.
				clientRegistrationTypes = Collections.unmodifiableList(new LinkedList<>(regValues));
				
				// Authentication methods are read only when automatic registration is on.
				// Otherwise the field is an empty map rather than null, which sets it apart from
				// the disabled case.
				if (clientRegistrationTypes.contains(ClientRegistrationType.AUTOMATIC)) {
					
					// OpenID Connect Federation automatic client methods
					
					Map<EndpointName, List<ClientAuthenticationMethod>> methods = new HashMap<>();
					
					// AR methods
					List<ClientAuthenticationMethod> arMethods = new LinkedList<>();
					// A missing key gives an empty list. Each parsed method must be in the set
					// that ProviderSpec allows for the AR endpoint, and the first method not in
					// that set stops parsing.
					for (String methodString: pr.getOptStringList(PREFIX + "autoClientAuthMethods." + EndpointName.AR, List.of())) {
						ClientAuthenticationMethod authMethod = ClientAuthenticationMethod.parse(methodString);
						if (ProviderSpec.FEDERATION_AUTO_CLIENT_AUTH_METHODS.get(EndpointName.AR).contains(authMethod)) {
							arMethods.add(authMethod);
						} else {
							throw new PropertyParseException("Unsupported federation auto client authentication method: " + authMethod, PREFIX + "autoClientAuthMethods." + EndpointName.AR);
						}
					}
					// Entries for both AR and PAR are always added, even when their lists are
					// empty, so the check below can call get() on either without a null result.
					methods.put(EndpointName.AR, Collections.unmodifiableList(arMethods));
					
					// PAR methods
					List<ClientAuthenticationMethod> parMethods = new LinkedList<>();
					for (String methodString: pr.getOptStringList(PREFIX + "autoClientAuthMethods." + EndpointName.PAR, List.of())) {
						ClientAuthenticationMethod authMethod = ClientAuthenticationMethod.parse(methodString);
						if (ProviderSpec.FEDERATION_AUTO_CLIENT_AUTH_METHODS.get(EndpointName.PAR).contains(authMethod)) {
							parMethods.add(authMethod);
						} else {
							throw new PropertyParseException("Unsupported federation auto client authentication method: " + authMethod, PREFIX + "autoClientAuthMethods." + EndpointName.PAR);
						}
					}
					methods.put(EndpointName.PAR, Collections.unmodifiableList(parMethods));
					
					autoClientAuthMethods = Collections.unmodifiableMap(methods);
					
					// One endpoint may have no methods as long as the other has at least one. For
					// example, AR=[private_key_jwt] with an empty PAR passes, but both empty
					// fails.
					if (autoClientAuthMethods.get(EndpointName.AR).isEmpty() && autoClientAuthMethods.get(EndpointName.PAR).isEmpty()) {
						throw new PropertyParseException("At least one federation client authentication method must be specified", PREFIX + "autoClientAuthMethods.*");
					}
					
				} else {
					autoClientAuthMethods = Collections.emptyMap();
				}
				
				organizationName = pr.getOptString(PREFIX + "organizationName", null);
				
				// When no trust anchors are configured this is an empty list. Authority hints are
				// handled differently below.
				trustAnchors = parseEntityIDs(pr, PREFIX + "trustAnchors.");
				
				// None configured means no authority hints, not an empty list.
				List<EntityID> hints = parseEntityIDs(pr, PREFIX + "authorityHints.");
				// An empty result is stored as null, so "no hints" is shown by the field being
				// absent.
				authorityHints = hints.isEmpty() ? null : hints;
				
				
				// Constraints
				int maxPathLength = pr.getOptInt(PREFIX + "constraints.maxPathLength", 2);
				// Each constraint list is null when no keys exist under its prefix. The maximum
				// path length defaults to 2.
				List<EntityIDConstraint> permitted = parseEntityIDConstraints(pr, PREFIX + "constraints.permitted.");
				List<EntityIDConstraint> excluded = parseEntityIDConstraints(pr, PREFIX + "constraints.excluded.");
				
				// A constraints object is always built while federation is enabled, so log() can
				// call its getters without a null check.
				constraints = new TrustChainConstraints(maxPathLength, permitted, excluded);
				
				// Both timeouts default to 500 ms when their keys are absent.
				httpRequestTimeout = pr.getOptInt(PREFIX + "httpRequestTimeout", 500);
				httpReadTimeout = pr.getOptInt(PREFIX + "httpReadTimeout", 500);
				
				// This stays null when no contacts are configured.
				contacts = pr.getOptStringListMulti(PREFIX + "contacts.", null);
				
				policyURI = pr.getOptURI(PREFIX + "policyURI", null);
				homepageURI = pr.getOptURI(PREFIX + "homepageURI", null);
				
				// Trust marks
				
				List<String> tmStringValues = pr.getOptStringListMulti(PREFIX + "trustMarks.", null);
				
				// When no trust marks are configured the field is null rather than an empty list.
				// Each value is only parsed into a SignedJWT here.
				if (tmStringValues != null) {
					trustMarks = new LinkedList<>();
					
					for (String jwtValue: tmStringValues) {
						try {
							trustMarks.add(SignedJWT.parse(jwtValue));
						} catch (ParseException e) {
							// The error includes the JWT string that could not be parsed, so the
							// operator can find the bad entry.
							throw new PropertyParseException("Illegal trust mark JWT: " + e.getMessage(), PREFIX + "trustMarks.*", jwtValue);
						}
					}
				} else {
					trustMarks = null;
				}
				
				// The default is 7 × 24 × 3600 = 604800 seconds.
				entityStatementLifetime = pr.getOptLong(PREFIX + "entityStatementLifetime", DEFAULT_ENTITY_STATEMENT_LIFETIME);
				
				autoClientLifetime = pr.getOptLong(PREFIX + "autoClientLifetime", DEFAULT_AUTO_CLIENT_LIFETIME);
				
				// Zero or a negative value is accepted and means the trust chain expiration
				// applies. Values from 1 to 299 are rejected: 120 fails, while 0 and 300 pass.
				if (autoClientLifetime > 0 && autoClientLifetime < MIN_AUTO_CLIENT_LIFETIME) {
					throw new PropertyParseException("The federation auto client lifetime must not be shorter than 300 seconds", PREFIX + "autoClientLifetime");
				}
				
			} else {
				// With federation disabled, every reference field is null and every number is
				// zero, because final fields need a value on every path.
				clientRegistrationTypes = null;
				autoClientAuthMethods = null;
				organizationName = null;
				trustAnchors = null;
				authorityHints = null;
				constraints = null;
				httpRequestTimeout = 0;
				httpReadTimeout = 0;
				contacts = null;
				policyURI = null;
				homepageURI = null;
				trustMarks = null;
				entityStatementLifetime = 0;
				autoClientLifetime = 0;
			}
		} catch (PropertyParseException e) {
			// The property key is added to the message, for example "…: Property:
			// op.federation.autoClientLifetime".
			throw new ConfigurationException(e.getMessage() + ": Property: " + e.getPropertyKey(), e);
		}
	}
	
	
	/**
	 * Reads every value under the prefix as an entity ID. It returns an unmodifiable empty list
	 * when there are none, and the first value that fails to parse stops it with the key shown as
	 * prefix + "*".
	 */
	private static List<EntityID> parseEntityIDs(final PropertyRetriever pr, final String prefix)
		throws PropertyParseException {
		
		List<String> stringList = pr.getOptStringListMulti(prefix, List.of());
		
		List<EntityID> entityIDs = new LinkedList<>();
		
		for (String value: stringList) {
			try {
				entityIDs.add(EntityID.parse(value));
			} catch (com.nimbusds.oauth2.sdk.ParseException e) {
				throw new PropertyParseException("Invalid entity ID: " + e.getMessage(), prefix + "*", value);
			}
		}
		
		return Collections.unmodifiableList(entityIDs);
	}
	
	
	/**
	 * Returns null when no keys exist under the prefix, so "no constraint configured" stays
	 * distinct from a list. Otherwise each value is parsed, and the first invalid one stops
	 * parsing.
	 */
	private static @Nullable List<EntityIDConstraint> parseEntityIDConstraints(final PropertyRetriever pr, final String prefix)
		throws PropertyParseException {
		
		List<String> stringList = pr.getOptStringListMulti(prefix, null);
		
		if (stringList == null) {
			return null; // no constraints configured
		}
		
		List<EntityIDConstraint> constraints = new LinkedList<>();
		
		for (String value: stringList) {
			try {
				constraints.add(EntityIDConstraint.parse(value));
			} catch (com.nimbusds.oauth2.sdk.ParseException e) {
				throw new PropertyParseException("Invalid entity ID constraint: " + e.getMessage(), prefix + "*", value);
			}
		}
		
		return constraints;
	}
	
	
	/**
	 * When federation is disabled only the enabled line is written. The detailed lines depend on
	 * the enabled branch of the constructor having set constraints.
	 */
	@Override
	public void log() {
		
		ProviderLoggers.MAIN.info("[OP0040] OpenID Connect Federation: Enabled: {}", enable);
		
		if (enable) {
			ProviderLoggers.MAIN.info("[OP0041] OpenID Connect Federation: Client registration types: {}", clientRegistrationTypes);
			ProviderLoggers.MAIN.info("[OP0055] OpenID Connect Federation: Auto client authentication methods: {}", autoClientAuthMethods);
			ProviderLoggers.MAIN.info("[OP0042] OpenID Connect Federation: Organization mame: {}", organizationName);
			ProviderLoggers.MAIN.info("[OP0043] OpenID Connect Federation: Authority hints: {}", authorityHints);
			ProviderLoggers.MAIN.info("[OP0044] OpenID Connect Federation: Trust anchors: {}", trustAnchors);
			ProviderLoggers.MAIN.info("[OP0045] OpenID Connect Federation: Constraints: Max path length: {}", constraints.getMaxPathLength());
			ProviderLoggers.MAIN.info("[OP0046] OpenID Connect Federation: Constraints: Permitted: {}", constraints.getPermittedEntities());
			ProviderLoggers.MAIN.info("[OP0047] OpenID Connect Federation: Constraints: Excluded: {}", constraints.getExcludedEntities());
			ProviderLoggers.MAIN.info("[OP0053] OpenID Connect Federation: HTTP request timeout: {}ms", httpRequestTimeout);
			ProviderLoggers.MAIN.info("[OP0054] OpenID Connect Federation: HTTP read timeout: {}ms", httpReadTimeout);
			ProviderLoggers.MAIN.info("[OP0048] OpenID Connect Federation: Contacts: {}", contacts);
			ProviderLoggers.MAIN.info("[OP0049] OpenID Connect Federation: Policy URI: {}", policyURI);
			ProviderLoggers.MAIN.info("[OP0050] OpenID Connect Federation: Homepage URI: {}", homepageURI);
			// Writes the number of trust marks, or "none" when the field is null.
			ProviderLoggers.MAIN.info("[OP0051] OpenID Connect Federation: Trust marks number: {}", trustMarks != null ? trustMarks.size() : "none");
			ProviderLoggers.MAIN.info("[OP0052] OpenID Connect Federation: Issued entity statement lifetime: {}s", entityStatementLifetime);
			// A lifetime of zero or less is shown as "trust chain expiration" instead of a number
			// of seconds.
			ProviderLoggers.MAIN.info("[OP0053] OpenID Connect Federation: Auto client lifetime: {}", autoClientLifetime > 0 ? autoClientLifetime + "s" : "trust chain expiration");
		}
	}
	
	
	/**
	 * The instance is stored under the class name, which is the same key getCachedFrom() reads.
	 */
	public void cacheInto(final TenantContext tenantCtx) {
		tenantCtx.setAttribute(FederationConfiguration.class.getName(), this);
	}
	
	
	/**
	 * Returns null when nothing has been cached under the class-name key for this tenant.
	 */
	public static @Nullable FederationConfiguration getCachedFrom(final TenantContext tenantCtx) {
		return tenantCtx.getAttribute(FederationConfiguration.class.getName(), FederationConfiguration.class);
	}
	
	
	/**
	 * Returns the cached instance when there is one. Otherwise it parses the tenant's properties
	 * and caches the result, so later calls for the same tenant get that object back.
	 */
	public static FederationConfiguration from(final TenantContext tenantCtx) {
		FederationConfiguration config = getCachedFrom(tenantCtx);
		if (config != null) {
			return config;
		}
		// The constructor's ConfigurationException passes straight through to the caller, and in
		// that case nothing is cached.
		config = new FederationConfiguration(tenantCtx.getTenantProperties());

		config.cacheInto(tenantCtx);
		return config;
	}
}
