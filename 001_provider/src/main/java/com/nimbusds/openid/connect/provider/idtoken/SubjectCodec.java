package com.nimbusds.openid.connect.provider.idtoken;

import com.nimbusds.authzstore.Loggers;
import com.nimbusds.common.config.ConfigurationException;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.jwkset.JWKsSpec;
import com.nimbusds.openid.connect.provider.reg.sectorid.InvalidSectorIDURIException;
import com.nimbusds.openid.connect.provider.reg.sectorid.SectorIDResolver;
import com.nimbusds.openid.connect.sdk.SubjectType;
import com.nimbusds.openid.connect.sdk.id.SIVAESBasedPairwiseSubjectCodec;
import com.nimbusds.openid.connect.sdk.id.SectorID;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.utils.CachingJWKSetLoader;
import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;

import java.util.Properties;

import javax.crypto.SecretKey;

import net.jcip.annotations.ThreadSafe;

/**
 * Subject codec.
 */
@ThreadSafe
public class SubjectCodec {


	/**
	 * Minimum length of pairwise subjects.
	 */
	static final int MIN_PAIRWISE_SUBJECT_LENGTH = 16;


	/**
	 * Configuration for pairwise subject encoding.
	 */
	public static class Configuration {


		/**
		 * Local subject padding length in bytes, zero or negative
		 * for no padding.
		 */
		public final int padLocalSubjectsToLength;


		/**
		 * Creates a new configuration instance.
		 *
		 * @param props The properties to parse. Must not be
		 *              {@code null}.
		 *
		 * @throws PropertyParseException On a property parse error.
		 */
		public Configuration(final Properties props)
			throws PropertyParseException {

			PropertyRetriever pr = new PropertyRetriever(props, true);

			// A missing or non-integer property raises PropertyParseException.
			padLocalSubjectsToLength = pr.getInt("op.pairwiseSubjects.padLocalSubjectsToLength");
		}


		/**
		 * Logs this configuration at INFO level.
		 */
		public void log() {

			Loggers.MAIN_LOG.info("[OP0060] Pairwise subjects: Pad local subjects to length: {}", padLocalSubjectsToLength > 0 ? padLocalSubjectsToLength : "no padding");
		}
	}


	/**
	 * Encodes a local subject to pairwise subject for the specified
	 * client, if pairwise subject type is specified by the client
	 * metadata.
	 *
	 * @param localSubject   The local subject. Must not be
	 *                       {@code null}.
	 * @param clientMetadata The OIDC client metadata. Must not be
	 *                       {@code null}.
	 * @param codec          The pairwise subject codec. Must not be
	 *                       {@code null}.
	 *
	 * @return The pairwise subject.
	 */
	public static Subject encode(final Subject localSubject,
				     final OIDCClientMetadata clientMetadata,
				     final SIVAESBasedPairwiseSubjectCodec codec) {

		// Only pairwise clients receive an encoded subject; every other subject type gets the
		// local subject unchanged.
		if (SubjectType.PAIRWISE.equals(clientMetadata.getSubjectType())) {

			SectorID sectorID;
			try {
				// When no sector identifier URI is registered, the sector is derived from the
				// client metadata instead of failing.
				boolean defaultToSubjectSectorID = true;
				sectorID = SectorIDResolver.resolveSectorID(clientMetadata, defaultToSubjectSectorID);
			} catch (InvalidSectorIDURIException e) {
				throw new ProviderException("Error resolving sector ID for pairwise subject encoding: " + e.getMessage(), e);
			}

			return codec.encode(sectorID, localSubject);
		}

		// Public subject type
		return localSubject;
	}


	/**
	 * Encodes a local subject to pairwise subject, if pairwise
	 * subject type is specified by the client metadata.
	 *
	 * @param localSubject       The local subject. Must not be
	 *                           {@code null}.
	 * @param clientMetadata     The OIDC client metadata. Must not be
	 *                           {@code null}.
	 * @param opJWKSet           The OpenID Provider JWK set. Contains
	 *                           the subject encryption key. Must not be
	 *                           {@code null}.
	 * @param padSubjectToLength The padding length in bytes, zero or
	 *                           negative if no padding is required.
	 *
	 * @return The resulting pairwise subject.
	 */
	protected static Subject encode(final Subject localSubject,
					final OIDCClientMetadata clientMetadata,
					final JWKSet opJWKSet,
					final int padSubjectToLength) {

		SecretKey aesKey;
		try {
			// The AES key is looked up in the OP JWK set on every encode. A missing or unusable
			// key turns into a ProviderException.
			aesKey = JWKsSpec.OP.SubjectEncryption.loadKey(opJWKSet);

		} catch (JOSEException e) {

			throw new ProviderException(e.getMessage(), e);
		}

		return encode(localSubject, clientMetadata, new SIVAESBasedPairwiseSubjectCodec(aesKey, padSubjectToLength));
	}


	/**
	 * Encodes a local subject to pairwise subject for the specified
	 * client, if pairwise subject type is specified by the client
	 * metadata. Uses the tenant-specific configuration properties
	 * and JWK set.
	 *
	 * @param localSubject   The local subject. Must not be
	 *                       {@code null}.
	 * @param clientMetadata The OIDC client metadata. Must not be
	 *                       {@code null}.
	 * @param tenantCtx      The tenant context. Must not be
	 *                       {@code null}.
	 *
	 * @return The pairwise subject.
	 */
	public static Subject encode(final Subject localSubject,
				     final OIDCClientMetadata clientMetadata,
				     final TenantContext tenantCtx) {

		Configuration cfg;
		try {
			// The tenant properties are parsed again on each call, and a bad value is reported as
			// a ConfigurationException that names the property key.
			cfg = new Configuration(tenantCtx.getTenantProperties());
		} catch (PropertyParseException e) {
			throw new ConfigurationException(e.getMessage() + ": Property: " + e.getPropertyKey(), e);
		}

		return encode(localSubject, clientMetadata, CachingJWKSetLoader.loadForOP(tenantCtx), cfg.padLocalSubjectsToLength);
	}


	/**
	 * Decodes a pairwise subject to a local subject.
	 *
	 * @param subject The pairwise subject. Must not be {@code null}.
	 * @param codec   The pairwise subject codec to use. Must not be
	 *                {@code null}.
	 *
	 * @return The local subject, or the specified subject if decoding
	 *         failed.
	 */
	public static Subject decode(final Subject subject, final SIVAESBasedPairwiseSubjectCodec codec) {

		// Values shorter than 16 characters cannot be pairwise subjects, so they are returned as
		// local subjects without being decoded. For example, a 10-character sub is returned
		// unchanged.
		if (subject.getValue().length() < MIN_PAIRWISE_SUBJECT_LENGTH) {
			return subject;
		}

		// Any decoding failure is taken to mean a public subject and returns the input. This means
		// a wrong key cannot be told apart from a non-pairwise subject.
		try {
			// Decode
			return codec.decode(subject).getValue();

		} catch (Exception e) {
			// Decoding failed, the subject identifier may not be a pairwise one
			return subject;
		}
	}


	/**
	 * Decodes a pairwise subject to a local subject.
	 *
	 * @param subject  The pairwise subject. Must not be {@code null}.
	 * @param opJWKSet The OpenID Provider JWK set. Contains the
	 *                 subject encryption key. Must not be {@code null}.
	 *
	 * @return The local subject, or the specified subject if decoding
	 *         failed.
	 */
	public static Subject decode(final Subject subject, final JWKSet opJWKSet) {

		SecretKey aesKey;
		try {
			aesKey = JWKsSpec.OP.SubjectEncryption.loadKey(opJWKSet);

		} catch (JOSEException e) {

			throw new ProviderException(e.getMessage(), e);
		}

		// The codec for decoding is built without the padding length, unlike the one used for
		// encoding.
		return decode(subject, new SIVAESBasedPairwiseSubjectCodec(aesKey));
	}
}
