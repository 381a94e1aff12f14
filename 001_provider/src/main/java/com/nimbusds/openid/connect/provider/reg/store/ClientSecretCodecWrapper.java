package com.nimbusds.openid.connect.provider.reg.store;

import com.nimbusds.common.spi.ServiceLoaderUtility;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.reg.PreferredClientSecret;
import com.nimbusds.openid.connect.provider.reg.SecretWithRollover;
import com.nimbusds.openid.connect.provider.spi.secrets.ClientSecretStoreCodec;
import com.nimbusds.openid.connect.provider.spi.secrets.DecodedSecret;
import com.nimbusds.openid.connect.provider.spi.secrets.SecretCodecContext;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.utils.CachingJWKSetLoader;

import java.time.Instant;

import net.jcip.annotations.ThreadSafe;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Client secret codec wrapper.
 */
@ThreadSafe
class ClientSecretCodecWrapper {
	
	
	/**
	 * The client secret codec SPI, {@code null} if none.
	 */
	private final @Nullable ClientSecretStoreCodec codec;
	
	
	/**
	 * Creates a new client secret codec wrapper.
	 *
	 * @param codec The client secret codec SPI, {@code null} if none.
	 */
	private ClientSecretCodecWrapper(final @Nullable ClientSecretStoreCodec codec) {
		
		// A null codec is allowed and makes every encode and decode a pass-through that only
		// applies the rollover serialization.
		this.codec = codec;
	}
	
	
	/**
	 * Loads and instantiates a client secret codec wrapper from the SPI.
	 *
	 * @return The client secret codec wrapper.
	 */
	static ClientSecretCodecWrapper load() {
		
		// At most one codec is loaded; with no registered implementation the result is null and
		// secrets are stored as given.
		ClientSecretStoreCodec codec = ServiceLoaderUtility.loadSingle(ClientSecretStoreCodec.class, null);
		
		if (codec != null) {
			ProviderLoggers.MAIN.info("[OP0138] Loaded ClientSecretStoreCodec: class={}", codec.getClass().getCanonicalName());
		}
		
		return new ClientSecretCodecWrapper(codec);
	}
	
	
	/**
	 * Creates a new secret codec context from the specified parameters.
	 *
	 * @param clientMetadata The OIDC client metadata.
	 * @param tenantCtx      The tenant context.
	 *
	 * @return The secret codec context.
	 */
	private static SecretCodecContext toSecretCodecContext(final OIDCClientMetadata clientMetadata,
	                                                       final TenantContext tenantCtx) {
		
		// Built per call so the codec sees the issuer and JWK set of the current tenant; the JWK
		// set is loaded only when the codec asks for it.
		return new SecretCodecContext() {
			@Override
			public Issuer getIssuer() {
				return tenantCtx.getIssuer();
			}
			
			@Override
			public JWKSet getIssuerJWKSet() {
				return CachingJWKSetLoader.loadForOP(tenantCtx);
			}
			
			@Override
			public OIDCClientMetadata getOIDCClientMetadata() {
				return clientMetadata;
			}
		};
	}
	
	
	/**
	 * Encodes the specified secret using the client secret codec SPI.
	 *
	 * @param origSecret     The original secret. Must be a {@link PreferredClientSecret} if imported. Must not be
	 *                       {@code null}.
	 * @param clientMetadata The client metadata, corresponding to the secret. Must not be {@code null}.
	 * @param tenantCtx      The tenant context. Must not be {@code null}.
	 *
	 * @return The encoded secret.
	 */
	private String spiEncode(final Secret origSecret,
				 final OIDCClientMetadata clientMetadata,
				 final TenantContext tenantCtx) {
		
		// Callers invoke this only when a codec is present.
		assert codec != null;
		
		// Imported secrets go through a separate codec path, so this check must stay ahead of the
		// plain encode.
		if (origSecret instanceof PreferredClientSecret) {
			return codec.encodeImported(origSecret, toSecretCodecContext(clientMetadata, tenantCtx));
		}
		
		// Re-encoding a decoded secret would encode it twice; reusing its stored encoded value
		// keeps a read-then-write round trip stable.
		if (origSecret instanceof DecodedSecret) {
			DecodedSecret decodedOrigSecret = (DecodedSecret) origSecret;
			assert decodedOrigSecret.getEncodedValue() != null;
			// A decoded secret already carries its encoded value, reuse it
			return decodedOrigSecret.getEncodedValue();
		}
		
		assert origSecret.getValue() != null;
		
		return codec.encode(origSecret, toSecretCodecContext(clientMetadata, tenantCtx));
	}
	
	
	/**
	 * Decodes the specified encoded secret using the client secret codec SPI.
	 *
	 * @param encodedSecretWithRollover The encoded secret with rollover. Must not be {@code null}.
	 * @param clientMetadata            The client metadata, corresponding to the secret. Must not be {@code null}.
	 * @param tenantCtx                 The tenant context. Must not be {@code null}.
	 *
	 * @return The decoded secret with encoded value.
	 */
	private SecretWithRollover spiDecode(final SecretWithRollover encodedSecretWithRollover,
					     final OIDCClientMetadata clientMetadata,
					     final TenantContext tenantCtx) {
		
		assert codec != null;
		assert encodedSecretWithRollover.getValue() != null;
		// The expiration and encoded value are attached to the decoded current secret so a later
		// encode can reuse the encoded value and the metadata can report it.
		DecodedSecret decodedSecret = codec.decode(encodedSecretWithRollover.getValue(), toSecretCodecContext(clientMetadata, tenantCtx))
			.withExpiration(encodedSecretWithRollover.getExpirationDate())
			.withEncodedValue(encodedSecretWithRollover.getValue());
		
		DecodedSecret decodedPreviousSecret = null;
		Instant rolloverDate = null;
		
		// The previous secret and rollover date are carried over only when a previous secret
		// exists; otherwise both stay null.
		if (encodedSecretWithRollover.hasPrevious()) {
			assert encodedSecretWithRollover.getPrevious().getValue() != null;
			decodedPreviousSecret = codec.decode(encodedSecretWithRollover.getPrevious().getValue(), toSecretCodecContext(clientMetadata, tenantCtx))
				.withEncodedValue(encodedSecretWithRollover.getPrevious().getValue());
			rolloverDate = encodedSecretWithRollover.getRolloverDate();
		}
		
		return new SecretWithRollover(decodedSecret, decodedPreviousSecret, rolloverDate);
	}
	
	
	/**
	 * Encodes a client secret for secure storage using the
	 * {@link ClientSecretStoreCodec SPI}. Returns an equivalent client
	 * information object with the encoded secret.
	 *
	 * @param clientInfo The client information, with the original secret,
	 *                   rollover and expiration to encode. Must not be
	 *                   {@code null}.
	 * @param tenantCtx  The tenant context. Must not be {@code null}.
	 *
	 * @return The output client information, where the secret has been
	 *         replaced with an encoded one, the input client information
	 *         as is if it has no secret.
	 */
	public OIDCClientInformation encodeClientSecret(final OIDCClientInformation clientInfo,
					                final TenantContext tenantCtx) {
		
		if (clientInfo.getSecret() == null) {
			// No client secret
			return clientInfo;
		}
		
		SecretWithRollover secretWithRollover;
		if (clientInfo.getSecret() instanceof SecretWithRollover) {
			// Current and previous secrets are encoded separately; the expiration is kept only on
			// the current one and the rollover date is copied unchanged.
			if (codec != null) {
				// Must encode all secrets by enumeration
				SecretWithRollover origWithRollover = (SecretWithRollover)clientInfo.getSecret();
				Secret currentEncoded = new Secret(
					spiEncode(origWithRollover.getCurrent(), clientInfo.getOIDCMetadata(), tenantCtx),
					origWithRollover.getExpirationDate());
				Secret previousEncoded = origWithRollover.hasPrevious()
					? new Secret(spiEncode(origWithRollover.getPrevious(), clientInfo.getOIDCMetadata(), tenantCtx))
					: null;
				secretWithRollover = new SecretWithRollover(currentEncoded, previousEncoded, origWithRollover.getRolloverDate());
			} else {
				secretWithRollover = (SecretWithRollover)clientInfo.getSecret();
			}
		} else {
			// A plain secret is wrapped as a rollover secret with no previous, so storage always
			// holds the same serialized form.
			if (codec != null) {
				secretWithRollover = new SecretWithRollover(new Secret(
					spiEncode(clientInfo.getSecret(), clientInfo.getOIDCMetadata(), tenantCtx),
					clientInfo.getSecret().getExpirationDate()));
			} else {
				secretWithRollover = new SecretWithRollover(clientInfo.getSecret());
			}
		}
		
		// Both branches end in a single serialized secret, which decodeClientSecret parses back
		// before any SPI decoding.
		Secret secretToStore = SecretWithRolloverCodec.serialize(secretWithRollover);
		
		return new OIDCClientInformation(
			clientInfo.getID(),
			clientInfo.getIDIssueDate(), // preserve
			clientInfo.getOIDCMetadata(),
			secretToStore,
			clientInfo.getRegistrationURI(),
			clientInfo.getRegistrationAccessToken());
	}
	
	
	/**
	 * Decodes a client secret after its retrieval from secure storage
	 * using the {@link ClientSecretStoreCodec SPI}. Returns an equivalent
	 * client information object with the decoded secret.
	 *
	 * @param clientInfo The client information, with the encoded secret,
	 *                   rollover and expiration to decode. The creation
	 *                   timestamp and registration URI (in case of
	 *                   dynamic client registration) are copied over.
	 *                   May be {@code null}.
	 * @param tenantCtx  The tenant context. Must not be {@code null}.
	 *
	 * @return The output client information, where the secret has been
	 *         replaced with a decoded one, the input client information
	 *         as is if {@code null} or without a secret.
	 */
	public OIDCClientInformation decodeClientSecret(final @Nullable OIDCClientInformation clientInfo,
							final TenantContext tenantCtx) {
		
		if (clientInfo == null || clientInfo.getSecret() == null) {
			// No client secret
			return clientInfo;
		}
		
		// Parsing comes before decoding, mirroring encode, where SPI encoding comes before
		// serialization.
		SecretWithRollover secretWithRollover = SecretWithRolloverCodec.parse(clientInfo.getSecret());
		
		if (codec != null) {
			secretWithRollover = spiDecode(secretWithRollover, clientInfo.getOIDCMetadata(), tenantCtx);
		}
		
		// The metadata may be replaced with a copy carrying the encoded current secret.
		return new OIDCClientInformation(
			clientInfo.getID(),
			clientInfo.getIDIssueDate(),
			reportEncodedSecret(clientInfo.getOIDCMetadata(), secretWithRollover.getCurrent()),
			secretWithRollover,
			clientInfo.getRegistrationURI(),
			clientInfo.getRegistrationAccessToken());
	}
	
	
	/**
	 * Reports an encoded secret value.
	 *
	 * @param metadata      The client metadata. Must not be {@code null}.
	 * @param currentSecret The current secret, its encoded value will be
	 *                      reported in the generated client metadata. May
	 *                      be {@code null}.
	 *
	 * @return The client metadata as is if the secret was not encoded,
	 *         otherwise a copy of it containing the encoded secret as a
	 *         non-standard field in the client metadata JSON object.
	 */
	static OIDCClientMetadata reportEncodedSecret(final OIDCClientMetadata metadata,
						      final @Nullable Secret currentSecret) {
		
		// Only decoded secrets carry an encoded value; a null or plain secret leaves the metadata
		// unchanged.
		if (currentSecret instanceof DecodedSecret) {
			DecodedSecret decodedSecret = (DecodedSecret) currentSecret;
			if (StringUtils.isBlank(decodedSecret.getEncodedValue())) {
				// No encoded value, don't report
				return metadata;
			}
			
			OIDCClientMetadata out; // an OIDC client metadata copy
			try {
				// The copy is made through a JSON round trip so the custom field is not added to
				// the caller's metadata object.
				out = OIDCClientMetadata.parse(metadata.toJSONObject(true));
				
			} catch (ParseException e) {
				throw new ProviderException(e.getMessage(), e);
			}
			out.setCustomField("encoded_client_secret", decodedSecret.getEncodedValue());
			
			return out;
		}
		
		// Secret not decoded, nothing to report
		return metadata;
	}
}
