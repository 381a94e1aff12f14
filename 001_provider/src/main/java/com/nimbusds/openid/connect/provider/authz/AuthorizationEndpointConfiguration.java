package com.nimbusds.openid.connect.provider.authz;

import com.nimbusds.common.config.ConfigurationException;
import com.nimbusds.common.config.LoggableConfiguration;
import com.nimbusds.common.config.StringListParser;
import com.nimbusds.common.oauth2.SHA256BasedAccessTokenValidator;
import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.langtag.LangTag;
import com.nimbusds.langtag.LangTagException;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.ResponseMode;
import com.nimbusds.oauth2.sdk.ResponseType;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.id.Identifier;
import com.nimbusds.oauth2.sdk.pkce.CodeChallengeMethod;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.ProviderSpec;
import com.nimbusds.openid.connect.provider.authz.resolvers.jar.JARPolicy;
import com.nimbusds.openid.connect.provider.common.CollectionStringUtils;
import com.nimbusds.openid.connect.provider.common.ResponseTypeUtils;
import com.nimbusds.openid.connect.sdk.Display;
import com.nimbusds.openid.connect.sdk.OIDCScopeValue;
import com.nimbusds.openid.connect.sdk.claims.ACR;
import com.nimbusds.tenants.manager.TenantContext;
import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import net.jcip.annotations.Immutable;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The OpenID Provider (OP) configuration for the authorisation endpoint.
 */
@Immutable
public final class AuthorizationEndpointConfiguration implements LoggableConfiguration {


        /**
         * Endpoint URI.
         */
        public final URI endpoint;


        /**
         * The default authorisation session lifetime, expressed in
         * minutes.
         */
        public static final long DEFAULT_SESSION_LIFETIME = 15L;


        /**
         * Authorisation session lifetime, expressed in minutes.
         */
        public final long sessionLifetime;


        /**
         * The protected resource access token configuration, using
         * SHA-256 match based bearer access token validation.
         */
        public final SHA256BasedAccessTokenValidator apiAccessTokenSHA256;


        /** 
         * The accepted OAuth 2.0 response types (flows).
         */
        public final Set<ResponseType> responseTypes;


        /** 
         * The accepted response modes.
         */
        public final Set<ResponseMode> responseModes;


        /**
         * Specifies whether the switch between the basic authorisation
         * response modes of query and fragment is prohibited ("must
         * fail with an error").
         */
        public final boolean prohibitSwitchBetweenBasicResponseModes;


        /**
         * Specifies whether the scope is limited to the registered
         * scope values.
         */
        public final boolean limitToRegisteredScope;


        /**
         * Accepted JWS algorithms for JWT-encoded authorisation
         * requests as supported by the OpenID Provider.
         */
        public final Set<JWSAlgorithm> requestJWSAlgs;


        /**
         * Accepted JWE algorithms for encrypted JWT-encoded
         * authorisation requests as supported by this OpenID Provider.
         * May be empty if JWE encryption of the request JWTs is not
         * supported.
         */
        public final Set<JWEAlgorithm> requestJWEAlgs;


        /**
         * Accepted JWE encryption methods for encrypted JWT-encoded
         * authorisation requests as supported by this OpenID Provider.
         * May be empty if JWE encryption of the request JWTs is not
         * supported.
         */
        public final Set<EncryptionMethod> requestJWEEncs;

        
        /**
         * Accepted JWS algorithms for JWT-secured authorisation
         * response (JARM) as supported by the OpenID Provider.
         */
        public final Set<JWSAlgorithm> responseJWSAlgs;


        /**
         * Accepted JWE algorithms for encrypted JWT-secured
         * authorisation response (JARM) as supported by this OpenID
         * Provider. May be empty if JWE encryption of the response JWT
         * is not supported.
         */
        public final Set<JWEAlgorithm> responseJWEAlgs;


        /**
         * Accepted JWE encryption methods for encrypted JWT-secured
         * authorisation response (JARM) as supported by this OpenID
         * Provider. May be empty if JWE encryption of the response JWT
         * is not supported.
         */
        public final Set<EncryptionMethod> responseJWEEncs;


        /**
         * Enables / disables inclusion of x5c (X.509 certificate chain)
         * header parameter in the JWT JARM response.
         */
        public final boolean responseJWTIncludeX5C;

        
        /**
         * Specifies whether to include available OAuth 2.0 client info
         * in the authorisation prompt.
         */
        public final boolean includeClientInfoInAuthPrompt;


        /**
         * Specifies whether to include OAuth 2.0 client info in the
         * final authorisation response.
         */
        public final boolean includeClientInfoInFinalResponse;


        /**
         * Specifies whether to include subject session in the final
         * authorisation response.
         */
        public final boolean includeSubjectSessionInFinalResponse;


        /**
         * Specifies whether to include other previously consented scope
         * and claims (in addition to those requested) in the consent
         * prompt.
         */
        public final boolean includeOtherConsentedScopeAndClaimsInPrompt;


        /**
         * Specifies whether to include the raw OpenID claims request
         * parameter in the consent prompt, apart from the standard
         * "essential" claims indication.
         */
        public final boolean includeRawClaimsRequestInPrompt;


        /**
         * Specifies the authorisation request parameters to include in
         * the authorisation (login) prompt.
         */
        public final Set<String> requestParamsInAuthPrompt;


        /**
         * Specifies the authorisation request parameters to include in
         * the consent prompt.
         */
        public final Set<String> requestParamsInConsentPrompt;


        /**
         * Specifies whether authentication should be always enforced.
         */
        public final boolean alwaysPromptForAuth;


        /**
         * Specifies whether consent should be always enforced.
         */
        public final boolean alwaysPromptForConsent;


        /**
         * The always prompt mode.
         */
        public final AlwaysPromptMode alwaysPromptMode;


        /**
         * Specifies whether an ID token hint is required with prompt=none.
         */
        public final boolean requireIDTokenHintWithPromptNone;


        /**
         * Specifies whether a redirect URI must be always specified
         * with an authorisation request.
         */
        public final boolean alwaysRequireRedirectURI;


        /**
         * The allowed PKCE challenge methods.
         */
        public final Set<CodeChallengeMethod> allowedPKCE;



        /**
         * The required PKCE challenge methods. If empty PKCE won't get
         * required.
         */
        public final Set<CodeChallengeMethod> requiredPKCE;


        /**
         * Request JWT policy for OAuth 2.0 requests.
         */
        public final JARPolicy oAuthRequestJWTPolicy;


        /**
         * Request JWT policy for OpenID Connect requests.
         */
        public final JARPolicy openIDRequestJWTPolicy;


        /**
         * Specifies whether a signed request JWT is always required.
         */
        public final boolean alwaysRequireSignedRequestJWT;


        /**
         * Specifies whether request JWT {@code exp} is required
         * to be included.
         */
        public final boolean requireRequestJWTExpiration;

        
        /**
         * Specifies whether request JWT {@code nbf} is required
         * to be included.
         */
        public final boolean requireRequestJWTNotBefore;


        /**
         * The possibly max allowed lifetime of request JWT exp, in
         * seconds. A negative value means an upper bound is not
         * enforced.
         */
        public final int maxLifetimeRequestJWTExpiration;


        /**
         * The possibly max allowed age of request JWT nbf, in seconds.
         * A negative value means an upper bound is not enforced.
         */
        public final int maxAgeRequestJWTNotBefore;


        /**
         * Specifies whether request JWTs must include all authorisation
         * request parameters.
         */
        public final boolean requireAllParamsInRequestJWT;


        /**
         * Specifies whether a signed response object in JWT format is
         * always required.
         */
        public final boolean alwaysRequireSignedResponse;


        /**
         * Additional error codes for the authorisation endpoint, beside
         * the standard RFC 6749 and OpenID Connect Core 1.0 codes.
         */
        public final Set<String> customErrorCodes;


        /**
         * The advertised scopes.
         */
        public final Scope advertisedScopes;


        /**
         * The advertised claims.
         */
        public final Set<String> advertisedClaims;


        /**
         * The advertised ACR values, {@code null} if not specified.
         */
        public final @Nullable List<ACR> advertisedACRs;


        /**
         * The advertised UI display types.
         */
        public final Set<Display> advertisedDisplayTypes;


        /**
         * The advertised UI locales, {@code null} if not specified.
         */
        public final @Nullable Set<LangTag> advertisedUILocales;


        /**
         * Creates a new OpenID Provider (OP) authorisation endpoint
         * configuration from the specified properties.
         *
         * @param props The properties. Must not be {@code null}.
         *
         * @throws ConfigurationException On a missing or invalid
         *                                property.
         */
        public AuthorizationEndpointConfiguration(final Properties props)
                throws ConfigurationException {

                PropertyRetriever pr = new PropertyRetriever(props);

                try {
                        // Parse endpoint URI
                        try {
                                // A required property: a missing value makes getString throw, and
                                // the message is then wrapped below.
                                endpoint = new URI(pr.getString("op.authz.endpoint"));

                        } catch (URISyntaxException e) {
                                throw new PropertyParseException("Invalid authorization endpoint URI: " + e.getMessage(), "op.authz.endpoint");
                        }

                        // The value is in minutes. When the key is unset, the default is 15.
                        sessionLifetime = pr.getOptLong("op.authz.sessionLifetime", DEFAULT_SESSION_LIFETIME);

                        apiAccessTokenSHA256 = SHA256BasedAccessTokenValidator.from(pr,
                                "op.authz.apiAccessTokenSHA256",
                                true,
                                "op.authz.apiAccessTokenSHA256.");

                        // Read response types
                        Set<ResponseType> rts = new LinkedHashSet<>();

                        // Tokens are split on commas and each one is trimmed before parsing.
                        // Adjacent commas yield no empty token, because StringUtils.split
                        // collapses them. An unparsable entry fails the whole property.
                        for (String en: StringUtils.split(pr.getOptString("op.authz.responseTypes", ResponseTypeUtils.toCommaSeparatedList(ProviderSpec.RESPONSE_TYPES)), ",")) {

                                try {
                                        ResponseType rt = ResponseType.parse(en.trim());
                                        rts.add(rt);

                                } catch (ParseException e) {
                                        throw new PropertyParseException("Invalid response type", "op.authz.responseTypes");
                                }
                        }

                        // Insertion order of the configured list is kept, and duplicates collapse.
                        responseTypes = Collections.unmodifiableSet(rts);

                        // Read response modes
                        Set<ResponseMode> rms = new LinkedHashSet<>();

                        // The separator string gives separator characters, not a literal sequence.
                        // Both "query,fragment" and "query, fragment" yield two tokens. Any mode
                        // name is accepted here without validation.
                        for (String en: StringUtils.split(pr.getOptString("op.authz.responseModes", CollectionStringUtils.toCommaSeparatedList(ProviderSpec.RESPONSE_MODES)), ", ")) {
                                rms.add(new ResponseMode(en));
                        }

                        // The query and fragment modes must always stay enabled. Removing either
                        // one from the list makes the configuration fail to load.
                        if (! rms.contains(ResponseMode.QUERY)) {
                                throw new PropertyParseException("Missing \"query\" response mode", "op.authz.responseModes");
                        }

                        if (! rms.contains(ResponseMode.FRAGMENT)) {
                                throw new PropertyParseException("Missing \"fragment\" response mode", "op.authz.responseModes");
                        }

                        responseModes = Collections.unmodifiableSet(rms);

                        prohibitSwitchBetweenBasicResponseModes = pr.getOptBoolean("op.authz.prohibitSwitchBetweenBasicResponseModes", false);

                        limitToRegisteredScope = pr.getOptBoolean("op.authz.limitToRegisteredScope", true);

                        // Request object
                        Set<JWSAlgorithm> jwsAlgs = new LinkedHashSet<>();
                        Set<JWEAlgorithm> jweAlgs = new LinkedHashSet<>();
                        Set<EncryptionMethod> jweEncs = new LinkedHashSet<>();

                        // An empty request JWS algorithms value leaves all request object algorithms empty
                        if (! "".equals(org.apache.commons.lang3.StringUtils.trim(props.getProperty("op.authz.requestJWSAlgs")))) {

                                // JWSAlgorithm.parse accepts any name without rejecting it, so the
                                // containsAll check that follows is what limits the set to what
                                // the provider supports.
                                for (String reqJWSAlg : pr.getOptStringList("op.authz.requestJWSAlgs", CollectionStringUtils.toStringList(ProviderSpec.JAR_JWS_ALGS))) {
                                        jwsAlgs.add(JWSAlgorithm.parse(reqJWSAlg));
                                }

                                if (! ProviderSpec.JAR_JWS_ALGS.containsAll(jwsAlgs)) {
                                        throw new PropertyParseException("Unsupported request object JWS algorithm(s)", "op.authz.requestJWSAlgs");
                                }

                                // Check optional request JWE parameters
                                if (! "".equals(org.apache.commons.lang3.StringUtils.trim(props.getProperty("op.authz.requestJWEAlgs")))) {

                                        for (String reqJWEAlg : pr.getOptStringList("op.authz.requestJWEAlgs", CollectionStringUtils.toStringList(ProviderSpec.JAR_JWE_ALGS))) {
                                                jweAlgs.add(JWEAlgorithm.parse(reqJWEAlg));
                                        }

                                        if (! ProviderSpec.JAR_JWE_ALGS.containsAll(jweAlgs)) {
                                                throw new PropertyParseException("Unsupported request object JWE algorithm(s)", "op.authz.requestJWEAlgs");
                                        }
                                }

                                if (! "".equals(org.apache.commons.lang3.StringUtils.trim(props.getProperty("op.authz.requestJWEEncs")))) {

                                        for (String reqJWEEnc : pr.getOptStringList("op.authz.requestJWEEncs", CollectionStringUtils.toStringList(ProviderSpec.JAR_JWE_ENCS))) {
                                                jweEncs.add(EncryptionMethod.parse(reqJWEEnc));
                                        }

                                        if (! ProviderSpec.JAR_JWE_ENCS.containsAll(jweEncs)) {
                                                throw new PropertyParseException("Unsupported request object JWE encryption method(s)", "op.authz.requestJWEEncs");
                                        }
                                }
                        }

                        requestJWSAlgs = Collections.unmodifiableSet(jwsAlgs);
                        requestJWEEncs = Collections.unmodifiableSet(jweEncs);
                        requestJWEAlgs = Collections.unmodifiableSet(jweAlgs);

                        // Check for missing request JWE parameters
                        if (! requestJWEAlgs.isEmpty() && requestJWEEncs.isEmpty()) {
                                throw new PropertyParseException("Missing request object JWE encryption methods for JWE algorithm(s)", "op.authz.requestJWEEncs");
                        }

                        if (! requestJWEEncs.isEmpty() && requestJWEAlgs.isEmpty()) {
                                throw new PropertyParseException("Missing request object JWE algorithms for JWE encryption method(s)", "op.authz.requestJWEAlgs");
                        }
                        
                        // JARM
                        
                        jwsAlgs = new LinkedHashSet<>();
                        jweAlgs = new LinkedHashSet<>();
                        jweEncs = new LinkedHashSet<>();

                        // This uses the same absent-versus-blank rule as the request object block:
                        // an absent key uses the JARM defaults, and a blank value disables JARM
                        // JWS and JWE.
                        if (! "".equals(org.apache.commons.lang3.StringUtils.trim(props.getProperty("op.authz.responseJWSAlgs")))) {

                                for (String respJWSAlg : pr.getOptStringList("op.authz.responseJWSAlgs", CollectionStringUtils.toStringList(ProviderSpec.JARM_JWS_ALGS))) {

                                        jwsAlgs.add(JWSAlgorithm.parse(respJWSAlg));
                                }

                                if (! ProviderSpec.JARM_JWS_ALGS.containsAll(jwsAlgs)) {
                                        throw new PropertyParseException("Unsupported JARM JWS algorithm(s)", "op.authz.responseJWSAlgs");
                                }

                                if (! "".equals(org.apache.commons.lang3.StringUtils.trim(props.getProperty("op.authz.responseJWEAlgs")))) {

                                        for (String respJWEAlg : pr.getOptStringList("op.authz.responseJWEAlgs", CollectionStringUtils.toStringList(ProviderSpec.JARM_JWE_ALGS))) {
                                                jweAlgs.add(JWEAlgorithm.parse(respJWEAlg));
                                        }

                                        if (! ProviderSpec.JARM_JWE_ALGS.containsAll(jweAlgs)) {
                                                throw new PropertyParseException("Unsupported JARM JWE algorithm(s)", "op.authz.responseJWEAlgs");
                                        }
                                }

                                if (! "".equals(org.apache.commons.lang3.StringUtils.trim(props.getProperty("op.authz.responseJWEEncs")))) {

                                        for (String respJWEEnc : pr.getOptStringList("op.authz.responseJWEEncs", CollectionStringUtils.toStringList(ProviderSpec.JAR_JWE_ENCS))) {
                                                jweEncs.add(EncryptionMethod.parse(respJWEEnc));
                                        }

                                        if (! ProviderSpec.JARM_JWE_ENCS.containsAll(jweEncs)) {
                                                throw new PropertyParseException("Unsupported JARM JWE encryption method(s)", "op.authz.responseJWEEncs");
                                        }
                                }
                        }

                        responseJWSAlgs = Collections.unmodifiableSet(jwsAlgs);
                        responseJWEAlgs = Collections.unmodifiableSet(jweAlgs);
                        responseJWEEncs = Collections.unmodifiableSet(jweEncs);
                        
                        responseJWTIncludeX5C = pr.getOptBoolean("op.authz.responseJWTIncludeX5C", true);

                        // Check for missing JARM JWE parameters
                        if (! responseJWEAlgs.isEmpty() && responseJWEEncs.isEmpty()) {
                                throw new PropertyParseException("Missing JARM JWE encryption methods for JWE algorithm(s)", "op.authz.responseJWEEncs");
                        }

                        if (! responseJWEEncs.isEmpty() && responseJWEAlgs.isEmpty()) {
                                throw new PropertyParseException("Missing JARM JWE algorithms for JWE encryption method(s)", "op.authz.responseJWEAlgs");
                        }

                        // Determine whether to include client info in authorisation prompt
                        includeClientInfoInAuthPrompt = pr.getOptBoolean("op.authz.includeClientInfoInAuthPrompt", false);


                        // Determine whether to include client info in final authorisation response
                        includeClientInfoInFinalResponse = pr.getOptBoolean("op.authz.includeClientInfoInFinalResponse", false);


                        // Determine whether to include subject session in final authorisation response
                        includeSubjectSessionInFinalResponse = pr.getOptBoolean("op.authz.includeSubjectSessionInFinalResponse", false);


                        // Specifies whether to include other previously consented scope and claims
                        // in the consent prompt.
                        includeOtherConsentedScopeAndClaimsInPrompt = pr.getOptBoolean("op.authz.includeOtherConsentedScopeAndClaimsInPrompt", false);


                        // Specifies whether to include the raw OpenID claims request
                        // parameter in the consent prompt, apart from the standard
                        // "essential" claims indication.
                        includeRawClaimsRequestInPrompt = pr.getOptBoolean("op.authz.includeRawClaimsRequestInPrompt", false);

                        // Authorisation request parameters to include in the prompts

                        requestParamsInAuthPrompt = new LinkedHashSet<>(pr.getOptStringList("op.authz.requestParamsInAuthPrompt", Collections.emptyList()));

                        requestParamsInConsentPrompt = new LinkedHashSet<>(pr.getOptStringList("op.authz.requestParamsInConsentPrompt", Collections.emptyList()));

                        // Determine whether to always enforce authentication
                        alwaysPromptForAuth = pr.getOptBoolean("op.authz.alwaysPromptForAuth", false);

                        // Determine whether to always enforce consent
                        alwaysPromptForConsent = pr.getOptBoolean("op.authz.alwaysPromptForConsent", false);

                        alwaysPromptMode = pr.getOptEnum("op.authz.alwaysPromptMode", AlwaysPromptMode.class, AlwaysPromptMode.PROMPT_NONE);

                        // Whether a prompt=none request must provide an id_token_hint
                        requireIDTokenHintWithPromptNone = pr.getOptBoolean("op.authz.requireIDTokenHintWithPromptNone", false);

                        alwaysRequireRedirectURI = pr.getOptBoolean("op.authz.alwaysRequireRedirectURI", false);

                        // Parse accepted PKCE methods
                        List<String> supportedPKCEMethods = Identifier.toStringList(ProviderSpec.CODE_CHALLENGE_METHODS);

                        Set<CodeChallengeMethod> pkceMethods = new LinkedHashSet<>();

                        // Only values from the supported code challenge methods are accepted. An
                        // unset key allows all of them.
                        for (String en: pr.getOptEnumStringList("op.authz.allowedPKCE", supportedPKCEMethods, supportedPKCEMethods)) {
                                pkceMethods.add(CodeChallengeMethod.parse(en));
                        }

                        allowedPKCE = Collections.unmodifiableSet(pkceMethods);

                        // Parse required PKCE methods
                        pkceMethods = new LinkedHashSet<>();

                        // An unset key leaves this set empty, which means PKCE is not required.
                        for (String en: pr.getOptEnumStringList("op.authz.requiredPKCE", supportedPKCEMethods, Collections.emptyList())) {
                                pkceMethods.add(CodeChallengeMethod.parse(en));
                        }

                        requiredPKCE = Collections.unmodifiableSet(pkceMethods);

                        // Request object policy
                        oAuthRequestJWTPolicy = pr.getOptEnum("op.authz.oAuthRequestJWTPolicy", JARPolicy.class, JARPolicy.STRICT);

                        openIDRequestJWTPolicy = pr.getOptEnum("op.authz.openIDRequestJWTPolicy",
                                JARPolicy.class,
                                JARPolicy.MERGE_UNSECURED);

                        // Request object requirements
                        
                        alwaysRequireSignedRequestJWT = pr.getOptBoolean("op.authz.alwaysRequireSignedRequestJWT", false);

                        requireRequestJWTExpiration = pr.getOptBoolean("op.authz.requireRequestJWTExpiration", false);
                        
                        requireRequestJWTNotBefore = pr.getOptBoolean("op.authz.requireRequestJWTNotBefore", false);
                        
                        // -1, or any negative value, means no upper bound is enforced. The log
                        // output prints "not specified" for it.
                        maxLifetimeRequestJWTExpiration = pr.getOptInt("op.authz.maxLifetimeRequestJWTExpiration", -1);

                        maxAgeRequestJWTNotBefore = pr.getOptInt("op.authz.maxAgeRequestJWTNotBefore", -1);

                        requireAllParamsInRequestJWT = pr.getOptBoolean("op.authz.requireAllParamsInRequestJWT", false);
                        
                        alwaysRequireSignedResponse = pr.getOptBoolean("op.authz.alwaysRequireSignedResponse", false);
                        
                        // Parse applicable custom error codes, if any
                        customErrorCodes = Set.copyOf(StringListParser.parse(pr.getOptString("op.authz.customErrorCodes", "")));

                        // The advertised scopes
                        advertisedScopes = new Scope();
                        // An unset key advertises just "openid". An explicit list must still
                        // contain it, or parsing fails.
                        for (String value: pr.getOptStringList("op.authz.advertisedScopes", List.of(OIDCScopeValue.OPENID.getValue()))) {
                                advertisedScopes.add(value);
                        }
                        if (! advertisedScopes.contains(OIDCScopeValue.OPENID)) {
                                throw new PropertyParseException("The advertised scope values must include 'openid'", "op.authz.advertisedScopes");
                        }

                        // The advertised claims
                        Set<String> claimNames = new LinkedHashSet<>(pr.getOptStringList("op.authz.advertisedClaims", List.of("sub")));
                        // An explicit claims list must include "sub". The default is exactly that
                        // single claim.
                        if (! claimNames.contains("sub")) {
                                throw new PropertyParseException("The advertised claims must include 'sub'", "op.authz.advertisedClaims");
                        }
                        advertisedClaims = Collections.unmodifiableSet(claimNames);

                        // The advertised ACR values
                        String acrValues = pr.getOptString("op.authz.advertisedACRs", null);
                        if (acrValues != null) {
                                List<ACR> acrs = new ArrayList<>();
                                for (String value : StringUtils.split(acrValues, ", ")) {
                                        acrs.add(new ACR(value));
                                }
                                advertisedACRs = Collections.unmodifiableList(acrs);
                        } else {
                                advertisedACRs = null;
                        }

                        // The advertised UI display types
                        Set<Display> displays = new LinkedHashSet<>();
                        // The default is the single "page" display type, and any unparsable value
                        // fails the load.
                        for (String value : pr.getOptStringList("op.authz.advertisedDisplayTypes", CollectionStringUtils.toStringList(Set.of(Display.PAGE)))) {
                                try {
                                        displays.add(Display.parse(value));
                                } catch (com.nimbusds.oauth2.sdk.ParseException e) {
                                        throw new PropertyParseException("Invalid display type", "op.authz.advertisedDisplayTypes");
                                }
                        }
                        advertisedDisplayTypes = Collections.unmodifiableSet(displays);

                        // The advertised UI locales
                        String localeValues = pr.getOptString("op.authz.advertisedUILocales", null);
                        if (localeValues != null) {
                                Set<LangTag> locales = new LinkedHashSet<>();
                                for (String value : StringUtils.split(localeValues, ", ")) {
                                        try {
                                                locales.add(LangTag.parse(value));
                                        } catch (LangTagException e) {
                                                throw new PropertyParseException("Invalid UI locale: " + e.getMessage(), "op.authz.advertisedUILocales");
                                        }
                                }
                                advertisedUILocales = Collections.unmodifiableSet(locales);
                        } else {
                                advertisedUILocales = null;
                        }

                } catch (PropertyParseException e) {

                        // Every parse failure is rethrown with the property key appended, for
                        // example "Invalid response type: Property: op.authz.responseTypes".
                        throw new ConfigurationException(e.getMessage() + ": Property: " + e.getPropertyKey(), e);
                }
        }


        /**
         * Logs this configuration.
         */
        @Override
        public void log() {

                // Only an absolute URI with the plain "http" scheme triggers the warning. A
                // relative endpoint or one with any other scheme is logged at info level.
                if (endpoint.isAbsolute() && "http".equalsIgnoreCase(endpoint.getScheme())) {
                        ProviderLoggers.MAIN.warn("{} Authorization endpoint (consider using HTTPS): {}", "[OP2004]", endpoint);
                } else {
                        ProviderLoggers.MAIN.info("{} Authorization endpoint: {}", "[OP2003]", endpoint);
                }

                ProviderLoggers.MAIN.info("{} Authorization session lifetime: {} minutes", "[OP2005]", sessionLifetime);

                ProviderLoggers.MAIN.info("{} Enabled OAuth 2.0 response types: {}", "[OP2006]", StringUtils.join(responseTypes, ", "));

                ProviderLoggers.MAIN.info("{} Enabled OAuth 2.0 response modes: {}", "[OP2016]", StringUtils.join(responseModes, ", "));

                ProviderLoggers.MAIN.info("{} Prohibit switch between basic query and fragment response_mode: {}", "[OP2032]", prohibitSwitchBetweenBasicResponseModes);
                
                ProviderLoggers.MAIN.info("{} Scope limited to registered: {}", "[OP2045]", limitToRegisteredScope);

                ProviderLoggers.MAIN.info("{} Accepted request JWS algorithms: {}", "[OP2017]", requestJWSAlgs);

                ProviderLoggers.MAIN.info("{} Accepted request JWE algorithms: {}", "[OP2025]", requestJWEAlgs);

                ProviderLoggers.MAIN.info("{} Accepted request JWE encryption methods: {}", "[OP2026]", requestJWEEncs);

                ProviderLoggers.MAIN.info("{} Accepted JARM JWS algorithms: {}", "[OP2033]", responseJWSAlgs);

                ProviderLoggers.MAIN.info("{} Accepted JARM JWE algorithms: {}", "[OP2034]", responseJWEAlgs);

                ProviderLoggers.MAIN.info("{} Accepted JARM JWE encryption methods: {}", "[OP2035]", responseJWEEncs);

                ProviderLoggers.MAIN.info("{} JARM JWT includes x5c: {}", "[OP2038]", responseJWTIncludeX5C ? "enabled" : "disabled");

                ProviderLoggers.MAIN.info("{} Include OAuth 2.0 client information in auth prompt: {}", "[OP2013]", includeClientInfoInAuthPrompt);

                ProviderLoggers.MAIN.info("{} Include OAuth 2.0 client information in final response: {}", "[OP2020]", includeClientInfoInFinalResponse);

                ProviderLoggers.MAIN.info("{} Include subject session in final response: {}", "[OP2021]", includeSubjectSessionInFinalResponse);
                
                ProviderLoggers.MAIN.info("{} Include other previously consented scope and claims in consent prompt: {}", "[OP2014]", includeOtherConsentedScopeAndClaimsInPrompt);
                
                ProviderLoggers.MAIN.info("{} Include raw OpenID claims request parameter in consent prompt: {}", "[OP2028]", includeRawClaimsRequestInPrompt);

                ProviderLoggers.MAIN.info("{} Authorization parameters to include in auth prompt: {}", "[OP2036]", requestParamsInAuthPrompt);

                ProviderLoggers.MAIN.info("{} Authorization parameters to include in consent prompt: {}", "[OP2037]", requestParamsInConsentPrompt);

                ProviderLoggers.MAIN.info("{} Always prompt for authentication: {}", "[OP2018]", alwaysPromptForAuth);

                ProviderLoggers.MAIN.info("{} Always prompt for consent: {}", "[OP2002]", alwaysPromptForConsent);

                ProviderLoggers.MAIN.info("{} Always prompt mode: {}", "[OP2001]", alwaysPromptMode);

                ProviderLoggers.MAIN.info("{} ID token hint (id_token_hint) required with prompt=none: {}", "[OP2000]", requireIDTokenHintWithPromptNone);

                ProviderLoggers.MAIN.info("{} Always require redirect_uri: {}", "[OP2042]", alwaysRequireRedirectURI);

                ProviderLoggers.MAIN.info("{} Allowed PKCE methods: {}", "[OP2029]", allowedPKCE);

                ProviderLoggers.MAIN.info("{} Required PKCE methods: {}", "[OP2027]", requiredPKCE);

                ProviderLoggers.MAIN.info("{} Request JWT policy for OAuth: {}", "[OP2030]", oAuthRequestJWTPolicy);

                ProviderLoggers.MAIN.info("{} Request JWT policy for OpenID Connect: {}", "[OP2031]", openIDRequestJWTPolicy);

                ProviderLoggers.MAIN.info("{} Always require signed request JWT: {}", "[OP2043]", alwaysRequireSignedRequestJWT);

                ProviderLoggers.MAIN.info("{} Request JWT exp required: {}", "[OP2023]", requireRequestJWTExpiration);

                ProviderLoggers.MAIN.info("{} Request JWT nbf required: {}", "[OP2039]", requireRequestJWTNotBefore);

                ProviderLoggers.MAIN.info("{} Max lifetime of request JWT exp: {}", "[OP2040]",
                        maxLifetimeRequestJWTExpiration >= 0 ? maxLifetimeRequestJWTExpiration + " seconds" : "not specified");

                ProviderLoggers.MAIN.info("{} Max age of request JWT nbf: {}", "[OP2041]",
                        maxAgeRequestJWTNotBefore >= 0 ? maxAgeRequestJWTNotBefore + " seconds" : "not specified");

                ProviderLoggers.MAIN.info("{} Request JWTs must include all authorization request parameters: {}", "[OP2024]", requireAllParamsInRequestJWT);
                
                ProviderLoggers.MAIN.info("{} Always require signed response: {}", "[OP2044]", alwaysRequireSignedResponse);
                
                ProviderLoggers.MAIN.info("{} Additional custom error codes for the authorization endpoint: {}", "[OP2019]", customErrorCodes);

                ProviderLoggers.MAIN.info("{} Advertised OAuth 2.0 scopes: {}", "[OP2008]", StringUtils.join(advertisedScopes, ", "));

                ProviderLoggers.MAIN.info("{} Advertised OpenID Connect claims: {}", "[OP2009]", StringUtils.join(advertisedClaims, ", "));

                ProviderLoggers.MAIN.info("{} Advertised ACRs: {}", "[OP2010]", StringUtils.join(advertisedACRs, ", "));

                ProviderLoggers.MAIN.info("{} Advertised display types: {}", "[OP2011]", StringUtils.join(advertisedDisplayTypes, ", "));

                ProviderLoggers.MAIN.info("{} Advertised UI locales: {}", "[OP2012]", StringUtils.join(advertisedUILocales, ", "));

                // The logged figure is the total number of configured tokens minus one. For
                // example, 3 configured tokens are logged as 2 additional tokens.
                ProviderLoggers.MAIN.info("{} Additional authorization API access tokens: {}", "[OP2022]", apiAccessTokenSHA256.getNumberConfiguredTokens() - 1);
        }


        /**
         * Stores this authorisation endpoint configuration in the
         * specified tenant context.
         *
         * @param tenantCtx The tenant context. Must not be
         *                   {@code null}.
         */
        public void cacheInto(final TenantContext tenantCtx) {

                // The class name is the key, so each tenant context holds at most one instance,
                // and a later call replaces an earlier one.
                tenantCtx.setAttribute(AuthorizationEndpointConfiguration.class.getName(), this);
        }


        /**
         * Returns the cached authorisation endpoint configuration from
         * the specified tenant context, if available.
         *
         * @param tenantCtx The tenant context. Must not be
         *                   {@code null}.
         *
         * @return The cached authorisation endpoint configuration,
         *         {@code null} if not available.
         */
        @Nullable
        public static AuthorizationEndpointConfiguration getCachedFrom(final TenantContext tenantCtx) {

                // Returns null when nothing has been cached for this tenant yet.
                return tenantCtx.getAttribute(AuthorizationEndpointConfiguration.class.getName(), AuthorizationEndpointConfiguration.class);
        }


        /**
         * Returns an authorisation endpoint configuration from the
         * specified tenant context, and caches it in that context if
         * necessary. The configuration is parsed from the tenant
         * properties.
         *
         * @param tenantCtx The tenant context. Must not be
         *                   {@code null}.
         *
         * @return The authorisation endpoint configuration.
         *
         * @throws ConfigurationException On a missing or invalid
         *                                property.
         */
        public static AuthorizationEndpointConfiguration from(final TenantContext tenantCtx) {

                // A cached instance is returned as is. Tenant properties are parsed only when
                // there is no cached entry, and the new result is then cached.
                var config = getCachedFrom(tenantCtx);
                if (config != null) {
                        return config;
                }

                config = new AuthorizationEndpointConfiguration(tenantCtx.getTenantProperties());
                config.cacheInto(tenantCtx);
                return config;
        }
}
