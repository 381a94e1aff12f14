package com.nimbusds.openid.connect.provider.reg.access;

import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.oauth2.sdk.ResponseType;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.client.ClientMetadata;
import com.nimbusds.oauth2.sdk.client.RegistrationError;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;
import com.nimbusds.openid.connect.provider.ProviderSpec;
import com.nimbusds.openid.connect.provider.reg.sectorid.SectorIDURN;
import com.nimbusds.openid.connect.provider.spi.reg.AuthorizationCredentialType;
import com.nimbusds.openid.connect.provider.spi.reg.InvalidRegistrationException;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.StringTokenizer;

import net.jcip.annotations.Immutable;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * OpenID Connect Provider registration authorisation. A comma-separated
 * list of tokens (encoded as BASE64URL) that specifies the allowed grant
 * types and the JSON fields the client can register.
 *
 * <p>Parameter data: {@code a} = authorization_code, {@code i} = implicit, {@code r} = refresh_token, {@code p} = password,
 * {@code c} = client_credentials, {@code j} = jwt_bearer, {@code s} = saml2_bearer, {@code t} = token_exchange,
 * {@code b} = CIBA,
 * {@code scp} = arbitrary scope, {@code scp:[scp_list]} = scope, {@code surn} = sector identifier URN, {@code id} = preferred
 * client ID, {@code sec} = preferred client
 * secret, {@code d} = data (any JSON custom fields).
 */
@Immutable
public final class Authorization {
	
	
	/**
	 * Full registration authorisation - everything is allowed.
	 */
	public static final Authorization FULL;
	
	
	/**
	 * Minimal registration authorisation - no grant types, no scope
	 * and none of the optional fields are allowed.
	 */
	public static final Authorization MINIMAL;
	
	
	/**
	 * Open registration authorisation - grant and response types that
	 * don't allow for an access token to be obtained without user
	 * consent.
	 */
	public static final Authorization OPEN_REG;
	
	
	static {
		FULL = new Authorization(
			ProviderSpec.GRANT_TYPES,
			null,
			true,
			true,
			true,
			true,
			true);
		
		OPEN_REG = new Authorization(
			Set.of(GrantType.AUTHORIZATION_CODE, GrantType.IMPLICIT, GrantType.REFRESH_TOKEN),
			null,
			false,
			false,
			false,
			false,
			false);
		
		// Null arguments become an empty grant type set and an empty scope in the constructor.
		MINIMAL = new Authorization(
			null,
			null,
			false,
			false,
			false,
			false,
			false);
	}
	
	
	/**
	 * The allowed grant types to use in client registration.
	 */
	private final Set<GrantType> grantTypes;
	
	
	/**
	 * The allowed scope to use in client registration.
	 */
	private final Scope scope;
	
	
	/**
	 * Flag to allow registration of client metadata for any scope.
	 */
	private final boolean allowAnyScope;
	
	
	/**
	 * Flag to allow using a sector identifier URN value.
	 */
	private final boolean allowSectorIdentifierURN;
	
	
	/**
	 * Flag to allow a preferred client ID.
	 */
	private final boolean allowSetID;
	
	
	/**
	 * Flag to allow a preferred client secret.
	 */
	private final boolean allowSetSecret;
	
	
	/**
	 * Flag to allow JSON field custom {@code data}.
	 */
	private final boolean allowSetData;


	/**
	 * The credential type consumed during registration
	 *
	 * <p>The credential type is only available for on-the-fly locally
	 * created instances, it is not serialised in access tokens.
	 */
	private @Nullable AuthorizationCredentialType credentialType;


	/**
	 * Creates a new registration authorisation.
	 *
	 * @param grantTypes                The allowed grant types to use
	 *                                  in client registration,
	 *                                  {@code null} for none.
	 * @param scope                     The allowed scope to use in
	 *                                  client registration,
	 *                                  {@code null} for none.
	 * @param allowAnyScope             {@code true} to allow
	 *                                  registration of client metadata
	 *                                  for any scope.
	 * @param allowSectorIDURN          {@code true} to allow using a
	 *                                  sector identifier URN value.
	 * @param allowSetID                {@code true} to allow a
	 *                                  preferred client ID.
	 * @param allowSetSecret            {@code true} to allow a
	 *                                  preferred client secret.
	 * @param allowSetData              {@code true} to allow JSON
	 *                                  field custom {@code data}.
	 */
	public Authorization(final @Nullable Set<GrantType> grantTypes,
			     final @Nullable Scope scope,
			     final boolean allowAnyScope,
			     final boolean allowSectorIDURN,
			     final boolean allowSetID,
			     final boolean allowSetSecret,
			     final boolean allowSetData) {
		
		if (grantTypes != null) {
			// This is an unmodifiable view, not a copy, so later changes to the caller's set
			// remain visible through it.
			this.grantTypes = Collections.unmodifiableSet(grantTypes);
		} else {
			this.grantTypes = Collections.emptySet();
		}
		
		this.allowAnyScope = allowAnyScope;
		// When any scope is allowed, the explicit scope is dropped and replaced by an empty one.
		// That keeps equals, hashCode and encode consistent, because encode writes either "scp" or
		// "scp:<list>", never both.
		if (! allowAnyScope && scope != null) {
			this.scope = scope;
		} else {
			this.scope = new Scope();
		}
		
		this.allowSectorIdentifierURN = allowSectorIDURN;
		this.allowSetID = allowSetID;
		this.allowSetSecret = allowSetSecret;
		this.allowSetData = allowSetData;
	}
	
	
	/**
	 * Returns the allowed grant types to use in client registration.
	 *
	 * @return The grant types.
	 */
	public Set<GrantType> allowedGrantTypes() {
		
		return grantTypes;
	}
	
	
	/**
	 * Returns the allowed scope to use in client registration.
	 *
	 * @return The scope.
	 */
	public Scope getAllowedScope() {
		
		return scope;
	}
	
	
	/**
	 * Returns {@code true} if registration of client metadata for any
	 * scope is allowed.
	 *
	 * @return {@code true} if any scope is allowed, else {@code false}.
	 */
	public boolean allowAnyScope() {
		
		return allowAnyScope;
	}
	
	
	/**
	 * Returns {@code true} if using a sector identifier URN value is
	 * allowed.
	 *
	 * @return {@code true} if using a sector identifier URN is allowed,
	 *         else {@code false}.
	 */
	public boolean allowSectorIdentifierURN() {
		
		return allowSectorIdentifierURN;
	}
	
	
	/**
	 * Returns {@code true} if a preferred client ID is allowed.
	 *
	 * @return {@code true} if a preferred client ID is allowed, else
	 *         {@code false}.
	 */
	public boolean allowSetID() {
		
		return allowSetID;
	}
	
	
	/**
	 * Returns {@code true} if a preferred client secret is allowed.
	 *
	 * @return {@code true} if a preferred client secret is allowed,
	 *         else {@code false}.
	 */
	public boolean allowSetSecret() {
		
		return allowSetSecret;
	}
	
	
	/**
	 * Returns {@code true} if a JSON field custom data is allowed.
	 *
	 * @return {@code true} if a JSON field custom data is allowed, else
	 *         {@code false}.
	 */
	public boolean allowSetData() {
		
		return allowSetData;
	}


	/**
	 * Sets the credential type consumed during registration. The
	 * credential type is only available for on-the-fly locally created
	 * instances, it is not serialised in access tokens.
	 *
	 * @param credentialType The credential type consumed during
	 *                       registration, {@code null} if not
	 *                       specified.
	 *
	 * @return A copy of the authorisation with the new credential type
	 *         set.
	 */
	public Authorization withCredentialType(final @Nullable AuthorizationCredentialType credentialType) {

		// The copy is built through the constructor, which wraps grantTypes in an unmodifiable
		// view again. The credential type is set after construction because the constructor has no
		// parameter for it. It is not part of encode, so it is lost on a round trip through a
		// token.
		Authorization authz = new Authorization(
			this.grantTypes,
			this.scope,
			this.allowAnyScope,
			this.allowSectorIdentifierURN,
			this.allowSetID,
			this.allowSetSecret,
			this.allowSetData);

		authz.credentialType = credentialType;

		return authz;
	}


	/**
	 * Returns the credential type consumed during registration.
	 *
	 * @return The credential type, {@code null} if not specified.
	 */
	public @Nullable AuthorizationCredentialType getCredentialType() {

		return credentialType;
	}


	/**
	 * Applies this authorisation to the specified registered client
	 * metadata.
	 *
	 * @param clientMetadata The client metadata to register,
	 *                       {@code null} if not specified. Its grant
	 *                       types are reduced to those allowed by this
	 *                       authorisation.
	 *
	 * @throws InvalidRegistrationException If the client metadata is
	 *                                      invalid, malformed or
	 *                                      doesn't meet the
	 *                                      authorisation policy of
	 *                                      this instance.
	 *
	 * @return The matching client metadata, {@code null} if not
	 *         specified.
	 */
	public <T extends ClientMetadata> T apply(final T clientMetadata)
		throws InvalidRegistrationException {

		if (clientMetadata == null) {
			return null;
		}

		// Equality with FULL also compares the credential type, so a FULL copy made by
		// withCredentialType with a non-null type does not take this shortcut. That copy goes
		// through the checks below with the full grant types and all flags set.
		if (equals(FULL)) {
			// Full access
			return clientMetadata;
		}

		// Retain allowed grant types
		Set<GrantType> retainedGrantTypes = new HashSet<>();
		if (clientMetadata.getGrantTypes() != null) {
			retainedGrantTypes.addAll(clientMetadata.getGrantTypes());
			retainedGrantTypes.retainAll(grantTypes);
		}
		// Grant types are always replaced with a new set. A client that sent none ends up with an
		// empty set rather than null.
		clientMetadata.setGrantTypes(retainedGrantTypes);

		// Strip any response types that no longer match the allowed grants
		if (clientMetadata.getResponseTypes() != null) {

			Set<ResponseType> allowed = new HashSet<>();

			// Response types are filtered only by the grants this authorisation allows, not by the
			// grants the client kept above. When neither code nor implicit is allowed, the set
			// stays empty and every response type is removed.
			if (grantTypes.contains(GrantType.AUTHORIZATION_CODE) && grantTypes.contains(GrantType.IMPLICIT)) {
				// All response types allowed
				allowed = clientMetadata.getResponseTypes();

			} else if (grantTypes.contains(GrantType.AUTHORIZATION_CODE)) {
				// Only code response allowed
				for (ResponseType rt: clientMetadata.getResponseTypes()) {
					// Only the exact single-value "code" response type passes. Combinations that
					// include code, such as "code id_token", are dropped when implicit is not
					// allowed.
					if (rt.equals(new ResponseType(ResponseType.Value.CODE))) {
						allowed.add(rt);
					}
				}

			} else if (grantTypes.contains(GrantType.IMPLICIT)) {
				// Only response types without code allowed
				for (ResponseType rt: clientMetadata.getResponseTypes()) {
					// Any response type that contains code is dropped, which includes hybrid ones
					// such as "code token".
					if (! rt.contains(ResponseType.Value.CODE)) {
						allowed.add(rt);
					}
				}
			}

			clientMetadata.setResponseTypes(allowed);
		}

		// Strip any scope not allowed
		if (! allowAnyScope) {
			// An empty allowed scope removes the client scope entirely rather than leaving an
			// empty set. A non-empty scope is narrowed in place on the client's own scope object.
			if (scope.isEmpty()) {
				// Remove scope from client metadata
				clientMetadata.setScope(null);

			} else if (CollectionUtils.isNotEmpty(clientMetadata.getScope())) {
				// Strip any scope not allowed
				clientMetadata.getScope().retainAll(scope);
			}
		}

		// Disallow sector identifier URN use
		if (! allowSectorIdentifierURN && clientMetadata instanceof OIDCClientMetadata) {
			OIDCClientMetadata oidcMetadata = (OIDCClientMetadata) clientMetadata;

			// This check runs only for OIDC metadata. Plain OAuth metadata has no sector
			// identifier field to check.
			if (SectorIDURN.parse(oidcMetadata.getSectorIDURI()) != null) {
				throw new InvalidRegistrationException(
					RegistrationError.INVALID_CLIENT_METADATA.setDescription("Sector ID URN not allowed"));
			}
		}

		// Disallow preferred client ID use
		if (! allowSetID && clientMetadata.getCustomField("preferred_client_id") != null) {
			throw new InvalidRegistrationException(
				RegistrationError.INVALID_CLIENT_METADATA.setDescription("Preferred client ID not allowed"));
		}

		// Disallow preferred client secret use
		if (! allowSetSecret && clientMetadata.getCustomField("preferred_client_secret") != null) {
			throw new InvalidRegistrationException(
				RegistrationError.INVALID_CLIENT_METADATA.setDescription("Preferred client secret not allowed"));
		}

		// Disallow JSON field data use
		if (! allowSetData && clientMetadata.getCustomField("data") != null) {
			throw new InvalidRegistrationException(
				RegistrationError.INVALID_CLIENT_METADATA.setDescription("Custom data not allowed"));
		}

		return clientMetadata;
	}


	/**
	 * Encodes this authorisation according to the specification in this
	 * class's Javadoc.
	 *
	 * @return The encoded authorisation.
	 */
	public Base64URL encode() {
		
		// This check compares the credential type too, so a FULL copy with a credential type is
		// encoded token by token rather than as "*". It still decodes to an instance equal to FULL
		// apart from the credential type.
		if (equals(FULL)) {
			// Shortcut symbol for full access
			return Base64URL.encode("*");
		}
		
		
		List<String> encs = new ArrayList<>();
		
		if (grantTypes.contains(GrantType.AUTHORIZATION_CODE)) { encs.add("a");}
		if (grantTypes.contains(GrantType.IMPLICIT)) { encs.add("i"); }
		if (grantTypes.contains(GrantType.REFRESH_TOKEN)) { encs.add("r"); }
		if (grantTypes.contains(GrantType.PASSWORD)) { encs.add("p"); }
		if (grantTypes.contains(GrantType.CLIENT_CREDENTIALS)) { encs.add("c"); }
		if (grantTypes.contains(GrantType.JWT_BEARER)) { encs.add("j"); }
		if (grantTypes.contains(GrantType.SAML2_BEARER)) { encs.add("s"); }
		if (grantTypes.contains(GrantType.TOKEN_EXCHANGE)) { encs.add("t"); }
		if (grantTypes.contains(GrantType.CIBA)) { encs.add("b"); }

		if (allowAnyScope) {
			encs.add("scp");
		}

		if (! allowAnyScope && ! scope.isEmpty()) {
			// The scope is written in its string form. The "scp:" prefix is matched in decode and
			// the rest is passed to Scope.parse. The list must not contain a comma, because decode
			// splits the whole string on commas.
			encs.add("scp:" + scope);
		}
		
		if (allowSectorIdentifierURN) { encs.add("surn"); }
		
		if (allowSetID) { encs.add("id"); }
		
		if (allowSetSecret) { encs.add("sec"); }
		
		if (allowSetData) { encs.add("d");}
		
		// For example, code plus refresh plus preferred ID gives "a,r,id" before Base64URL
		// encoding. MINIMAL gives an empty string.
		return Base64URL.encode(StringUtils.join(encs, ","));
	}
	
	
	/**
	 * Generates a new access token of the specified byte length and
	 * appends this authorisation, encoded according to the
	 * specification in this class's Javadoc.
	 *
	 * @param byteLength The byte length of the random token part.
	 *
	 * @return The resulting access token with appended authorisation.
	 */
	public BearerAccessToken encode(final int byteLength) {
		
		BearerAccessToken firstPart = new BearerAccessToken(byteLength);
		Base64URL encodedAuthz = encode();
		// The dot separates the random part from the authorisation. decode(AccessToken) splits on
		// the first dot, which works as long as the random value itself contains no dot.
		return new BearerAccessToken(firstPart.getValue() + "." + encodedAuthz.toString());
	}
	
	
	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		if (!(o instanceof Authorization)) return false;
		Authorization that = (Authorization) o;
		return allowAnyScope == that.allowAnyScope &&
			allowSectorIdentifierURN == that.allowSectorIdentifierURN &&
			allowSetID == that.allowSetID &&
			allowSetSecret == that.allowSetSecret &&
			allowSetData == that.allowSetData &&
			Objects.equals(allowedGrantTypes(), that.allowedGrantTypes()) &&
			Objects.equals(getAllowedScope(), that.getAllowedScope()) &&
			getCredentialType() == that.getCredentialType();
	}
	
	
	@Override
	public int hashCode() {
		return Objects.hash(allowedGrantTypes(), getAllowedScope(), allowAnyScope, allowSectorIdentifierURN, allowSetID, allowSetSecret, allowSetData, getCredentialType());
	}
	
	
	/**
	 * Decodes the specified registration authorisation.
	 *
	 * @param base64URL The encoded authorisation, {@code null} if not
	 *                  specified.
	 *
	 * @return The decoded authorisation, or minimal authorisation
	 *         {@link #MINIMAL} if {@code base64URL} is {@code null}.
	 */
	public static Authorization decode(final Base64URL base64URL) {
		
		if (base64URL == null) {
			return MINIMAL;
		}
		
		String s = base64URL.decodeToString();
		
		if (s.equals("*")) {
			// Shortcut symbol for full access
			return FULL;
		}
		
		Set<GrantType> grantTypes = new HashSet<>();

		Scope scope = null;

		boolean anyScope = false;

		boolean allowSectorIDURN = false;

		boolean setID = false;

		boolean setSecret = false;

		boolean setData = false;
		
		// StringTokenizer skips empty tokens, so an empty decoded string, or one like "a,,i",
		// never produces an empty token. An empty string therefore decodes to the same permissions
		// as MINIMAL.
		StringTokenizer tokenizer = new StringTokenizer(s, ",");
		String token;
		while (tokenizer.hasMoreTokens()) {
			token = tokenizer.nextToken();
			// Unknown tokens are skipped without error. Repeated tokens have no effect, since the
			// grant types are kept in a set and the flags are only ever set to true.
			if (token.equals("a")) { grantTypes.add(GrantType.AUTHORIZATION_CODE); }
			if (token.equals("i")) { grantTypes.add(GrantType.IMPLICIT); }
			if (token.equals("r")) { grantTypes.add(GrantType.REFRESH_TOKEN); }
			if (token.equals("p")) { grantTypes.add(GrantType.PASSWORD); }
			if (token.equals("c")) { grantTypes.add(GrantType.CLIENT_CREDENTIALS); }
			if (token.equals("j")) { grantTypes.add(GrantType.JWT_BEARER); }
			if (token.equals("s")) { grantTypes.add(GrantType.SAML2_BEARER); }
			if (token.equals("t")) { grantTypes.add(GrantType.TOKEN_EXCHANGE); }
			if (token.equals("b")) { grantTypes.add(GrantType.CIBA); }

			if (token.equals("scp")) { anyScope = true; }
			// If "scp:" appears more than once, the last one wins. It is ignored when "scp" is
			// also present, because the constructor discards the scope when any scope is allowed.
			if (token.startsWith("scp:")) { scope = Scope.parse(token.substring("scp:".length())); }

			if (token.equals("surn")) { allowSectorIDURN = true; }
			if (token.equals("id")) { setID = true; }
			if (token.equals("sec")) { setSecret = true; }
			if (token.equals("d")) { setData = true; }
		}
		
		return new Authorization(
			grantTypes,
			scope,
			anyScope,
			allowSectorIDURN,
			setID,
			setSecret,
			setData);
	}
	
	
	/**
	 * Decodes the specified access token by extracting the registration
	 * authorisation.
	 *
	 * @param accessToken The access token, {@code null} if not
	 *                    specified.
	 *
	 * @return The decoded authorisation, minimal authorisation
	 *         {@link #MINIMAL} if {@code accessToken} is {@code null},
	 *         or open registration authorisation {@link #OPEN_REG} if
	 *         the token has no appended authorisation.
	 */
	public static Authorization decode(final AccessToken accessToken) {
		
		if (accessToken == null) {
			return MINIMAL;
		}
		
		String[] parts = accessToken.getValue().split("\\.", 2);
		
		// The split limit of 2 keeps everything after the first dot as the authorisation part. A
		// value without any dot yields one part and falls through to OPEN_REG. A null token yields
		// MINIMAL instead, so a missing token gets less than a token with no suffix.
		if (parts.length == 2) {
			return decode(new Base64URL(parts[1]));
		}
		
		// Don't allow for tokens to be obtained without user consent
		return OPEN_REG;
	}
}
