package com.nimbusds.openid.connect.provider.assurance;

import com.nimbusds.common.config.ConfigurationException;
import com.nimbusds.common.config.LoggableConfiguration;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.util.CollectionUtils;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.sdk.assurance.IdentityTrustFramework;
import com.nimbusds.openid.connect.sdk.assurance.evidences.DocumentType;
import com.nimbusds.openid.connect.sdk.assurance.evidences.ElectronicRecordType;
import com.nimbusds.openid.connect.sdk.assurance.evidences.IDDocumentType;
import com.nimbusds.openid.connect.sdk.assurance.evidences.IdentityEvidenceType;
import com.nimbusds.openid.connect.sdk.assurance.evidences.IdentityVerificationMethod;
import com.nimbusds.openid.connect.sdk.assurance.evidences.ValidationMethodType;
import com.nimbusds.openid.connect.sdk.assurance.evidences.VerificationMethodType;
import com.nimbusds.openid.connect.sdk.assurance.evidences.attachment.AttachmentType;
import com.nimbusds.openid.connect.sdk.assurance.evidences.attachment.HashAlgorithm;
import com.nimbusds.tenants.manager.TenantContext;
import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

import net.jcip.annotations.Immutable;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * OpenID Connect provider configuration related to identity assurance.
 */
@Immutable
public final class AssuranceConfiguration implements LoggableConfiguration {


	/**
	 * The {@code op.assurance.} prefix.
	 */
	public static final String PREFIX = "op.assurance.";


	/**
	 * Flag indicating if support for identity assurance (verified claims)
	 * is enabled or disabled.
	 */
	public final boolean supportsVerifiedClaims;


	/**
	 * The supported trust framework values, {@code null} if not defined.
	 */
	public final Set<IdentityTrustFramework> supportedTrustFrameworks;


	/**
	 * The supported identity evidence type values, {@code null} if not
	 * defined.
	 */
	public final Set<IdentityEvidenceType> supportedIdentityEvidenceTypes;


	/**
	 * The supported identity document types, {@code null} if not
	 * defined.
	 */
	public final Set<DocumentType> supportedDocumentTypes;


	/**
	 * The supported ID document type values, {@code null} if not defined.
	 */
	@Deprecated
	public final Set<IDDocumentType> supportedIDDocumentTypes;


	/**
	 * The supported methods for documents, {@code null} if not defined.
	 */
	public final Set<IdentityVerificationMethod> supportedMethodsForDocuments;


	/**
	 * The supported validation methods for documents, {@code null} if not
	 * defined.
	 */
	public final Set<ValidationMethodType> supportedValidationMethodsForDocuments;


	/**
	 * The supported verification methods for documents, {@code null} if
	 * not defined.
	 */
	public final Set<VerificationMethodType> supportedVerificationMethodsForDocuments;


	/**
	 * The supported identity verification method type values, {@code null}
	 * if not defined.
	 */
	@Deprecated
	public final Set<IdentityVerificationMethod> supportedIdentityVerificationMethods;


	/**
	 * The supported electronic record types, or {@code null} if not
	 * defined.
	 */
	public final Set<ElectronicRecordType> supportedElectronicRecordTypes;


	/**
	 * The supported verified claim names, {@code null} if not defined.
	 */
	public final Set<String> supportedVerifiedClaims;


	/**
	 * The supported attachments, {@code null} if not defined.
	 */
	public final Set<AttachmentType> supportedAttachments;


	/**
	 * The supported digest hash algorithms, {@code null} if not defined.
	 */
	public final Set<HashAlgorithm> supportedDigestAlgs;


	/**
	 * Creates a new OpenID Connect provider configuration related to
	 * identity assurance.
	 *
	 * @param props The source properties. Must not be {@code null}.
	 */
	public AssuranceConfiguration(final Properties props)
		throws ConfigurationException {

		PropertyRetriever pr = new PropertyRetriever(props);

		try {
			// A missing flag means disabled. In that case no other op.assurance. property is read
			// or validated, and every set is null.
			supportsVerifiedClaims = pr.getOptBoolean(PREFIX + "supportsVerifiedClaims", false);

			if (supportsVerifiedClaims) {

				// Supported trust framework values

				Set<IdentityTrustFramework> tfValues = new LinkedHashSet<>();
				String values = pr.getOptString(PREFIX + "supportedTrustFrameworks", "");
				if (StringUtils.isNotEmpty(values)) {
					// StringUtils.split treats each character of ", " as a separator and drops
					// empty tokens, so "a, b,,c d" yields a, b, c and d. No value can contain a
					// comma or space, and the LinkedHashSet drops duplicates while keeping the
					// first-seen order.
					for (String v: StringUtils.split(values, ", ")) {
						tfValues.add(new IdentityTrustFramework(v));
					}
				}
				// With verified claims enabled, an unset or empty property gives an empty
				// unmodifiable set, never null. Null in these fields therefore means only "feature
				// disabled" or, for the document methods, "no document types".
				supportedTrustFrameworks = Collections.unmodifiableSet(tfValues);


				// Supported identity evidence types

				Set<IdentityEvidenceType> etValues = new LinkedHashSet<>();
				values = pr.getOptString(PREFIX + "supportedIdentityEvidenceTypes", "");
				if (StringUtils.isNotEmpty(values)) {
					for (String v: StringUtils.split(values, ", ")) {
						etValues.add(new IdentityEvidenceType(v));
					}
				}
				supportedIdentityEvidenceTypes = Collections.unmodifiableSet(etValues);


				// Supported document types

				Set<DocumentType> docValues = new LinkedHashSet<>();
				values = pr.getOptString(PREFIX + "supportedDocumentTypes", "");
				if (StringUtils.isNotEmpty(values)) {
					for (String v: StringUtils.split(values, ", ")) {
						docValues.add(new DocumentType(v));
					}
				}
				supportedDocumentTypes = Collections.unmodifiableSet(docValues);


				// Supported ID document types

				Set<IDDocumentType> idDocValues = new LinkedHashSet<>();
				values = pr.getOptString(PREFIX + "supportedIDDocumentTypes", "");
				if (StringUtils.isNotEmpty(values)) {
					for (String v: StringUtils.split(values, ", ")) {
						idDocValues.add(new IDDocumentType(v));
					}
				}
				supportedIDDocumentTypes = Collections.unmodifiableSet(idDocValues);


				// Supported identity verification methods

				Set<IdentityVerificationMethod> vmValues = new LinkedHashSet<>();
				values = pr.getOptString(PREFIX + "supportedIdentityVerificationMethods", "");
				if (StringUtils.isNotEmpty(values)) {
					for (String v : StringUtils.split(values, ", ")) {
						vmValues.add(new IdentityVerificationMethod(v));
					}
				}
				supportedIdentityVerificationMethods = Collections.unmodifiableSet(vmValues);

				// This must come after supportedDocumentTypes is assigned. The three per-document
				// method sets are read only when at least one document type is configured, and are
				// otherwise null even with verified claims enabled.
				if (CollectionUtils.isNotEmpty(supportedDocumentTypes)) {

					// Supported identity methods for documents

					Set<IdentityVerificationMethod> docMethods = new LinkedHashSet<>();
					values = pr.getOptString(PREFIX + "supportedMethodsForDocuments", "");
					if (StringUtils.isNotEmpty(values)) {
						for (String v : StringUtils.split(values, ", ")) {
							docMethods.add(new IdentityVerificationMethod(v));
						}
					}
					supportedMethodsForDocuments = Collections.unmodifiableSet(docMethods);


					// Supported validation methods for documents

					Set<ValidationMethodType> docValidationMethods = new LinkedHashSet<>();
					values = pr.getOptString(PREFIX + "supportedValidationMethodsForDocuments", "");
					if (StringUtils.isNotEmpty(values)) {
						for (String v: StringUtils.split(values, ", ")) {
							docValidationMethods.add(new ValidationMethodType(v));
						}
					}
					supportedValidationMethodsForDocuments = Collections.unmodifiableSet(docValidationMethods);


					// Supported verification methods for documents

					Set<VerificationMethodType> docVerificationMethods = new LinkedHashSet<>();
					values = pr.getOptString(PREFIX + "supportedVerificationMethodsForDocuments", "");
					if (StringUtils.isNotEmpty(values)) {
						for (String v: StringUtils.split(values, ", ")) {
							docVerificationMethods.add(new VerificationMethodType(v));
						}
					}
					supportedVerificationMethodsForDocuments = Collections.unmodifiableSet(docVerificationMethods);
				} else {

					// Null rather than an empty set, so that "no document types" can be told apart
					// from "document types with no methods".
					supportedMethodsForDocuments = null;
					supportedValidationMethodsForDocuments = null;
					supportedVerificationMethodsForDocuments = null;
				}


				// Supported electronic record types

				Set<ElectronicRecordType> recordValues = new LinkedHashSet<>();
				values = pr.getOptString(PREFIX + "supportedElectronicRecordTypes", "");
				if (StringUtils.isNotEmpty(values)) {
					for (String v: StringUtils.split(values, ", ")) {
						recordValues.add(new ElectronicRecordType(v));
					}
				}
				supportedElectronicRecordTypes = Collections.unmodifiableSet(recordValues);


				// Supported verified claims

				Set<String> vcValues = new LinkedHashSet<>();
				values = pr.getOptString(PREFIX + "supportedVerifiedClaims", "");
				if (StringUtils.isNotEmpty(values)) {
					// Claim names are kept as raw strings, without wrapping in a type.
					Collections.addAll(vcValues, StringUtils.split(values, ", "));
				}
				supportedVerifiedClaims = Collections.unmodifiableSet(vcValues);


				// Supported attachments

				Set<AttachmentType> attValues = new LinkedHashSet<>();
				values = pr.getOptString(PREFIX + "supportedAttachments", "");
				if (StringUtils.isNotEmpty(values)) {
					for (String v: StringUtils.split(values, ", ")) {
						try {
							attValues.add(AttachmentType.parse(v));
						} catch (ParseException e) {
							// The ParseException is rewrapped so that the outer catch can report
							// the offending property key.
							throw new PropertyParseException("Illegal attachment type: " + v, PREFIX + "supportedAttachments");
						}
					}
				}
				supportedAttachments = Collections.unmodifiableSet(attValues);
				// Digest algorithms matter only for external attachments. Without EXTERNAL,
				// supportedDigestAlgs stays null and the supportedDigestAlgs property is never
				// read.
				if (supportedAttachments.contains(AttachmentType.EXTERNAL)) {
					Set<HashAlgorithm> algs = new LinkedHashSet<>();
					values = pr.getOptString(PREFIX + "supportedDigestAlgs", "");
					if (StringUtils.isNotEmpty(values)) {
						for (String v: StringUtils.split(values, ", ")) {
							algs.add(new HashAlgorithm(v));
						}
					}
					// When external attachments are enabled, SHA-256 must be listed. "sha-512"
					// alone fails, and so does an empty or missing property, since the set is then
					// empty.
					if (! algs.contains(HashAlgorithm.SHA_256)) {
						throw new PropertyParseException("Missing required " + HashAlgorithm.SHA_256 + " digest algorithm", PREFIX + "supportedDigestAlgs");
					}
					supportedDigestAlgs = Collections.unmodifiableSet(algs);
				} else {
					supportedDigestAlgs = null;
				}
			} else {
				// Every final field must be assigned on this branch too. Readers must check for
				// null before use.
				supportedTrustFrameworks = null;
				supportedIdentityEvidenceTypes = null;
				supportedDocumentTypes = null;
				supportedIDDocumentTypes = null;
				supportedIdentityVerificationMethods = null;
				supportedMethodsForDocuments = null;
				supportedValidationMethodsForDocuments = null;
				supportedVerificationMethodsForDocuments = null;
				supportedElectronicRecordTypes = null;
				supportedVerifiedClaims = null;
				supportedAttachments = null;
				supportedDigestAlgs = null;
			}

		} catch (PropertyParseException e) {

			// Every parse failure surfaces as a ConfigurationException whose message ends with the
			// property key, for example "...: Property: op.assurance.supportedDigestAlgs".
			throw new ConfigurationException(e.getMessage() + ": Property: " + e.getPropertyKey(), e);
		}
	}


	@Override
	public void log() {

		Logger log = ProviderLoggers.MAIN;

		log.info("[OP0020] Supports identity assurance / verified claims: {}", supportsVerifiedClaims);

		// The sets are logged only when enabled, because they are all null otherwise.
		if (supportsVerifiedClaims) {
			log.info("[OP0021] Identity assurance: Trust frameworks: {}", supportedTrustFrameworks);
			log.info("[OP0022] Identity assurance: Evidence types: {}", supportedIdentityEvidenceTypes);
			log.info("[OP0026] Identity assurance: Document types: {}", supportedDocumentTypes);
			log.info("[OP0023] Identity assurance: ID document types [deprecated!]: {}", supportedIDDocumentTypes);
			log.info("[OP0024] Identity assurance: Verification methods [deprecated!]: {}", supportedIdentityVerificationMethods);
			log.info("[OP0026] Identity assurance: Document types: {}", supportedDocumentTypes);
			// This repeats the constructor's condition, because the method sets are null when no
			// document types are configured.
			if (CollectionUtils.isNotEmpty(supportedDocumentTypes)) {
				log.info("[OP0027] Identity assurance: Identity methods for documents: {}", supportedMethodsForDocuments);
				log.info("[OP0028] Identity assurance: Validation methods for documents: {}", supportedValidationMethodsForDocuments);
				log.info("[OP0029] Identity assurance: Verification methods for documents: {}", supportedVerificationMethodsForDocuments);
			}
			log.info("[OP0070] Identity assurance: Electronic record types: {}", supportedElectronicRecordTypes);
			log.info("[OP0025] Identity assurance: Verified claims: {}", supportedVerifiedClaims);
			log.info("[OP0071] Identity assurance: Attachments: {}", supportedAttachments);
			// supportedAttachments is non-null here because it is always assigned when verified
			// claims are enabled.
			if (supportedAttachments.contains(AttachmentType.EXTERNAL)) {
				log.info("[OP0072] Identity assurance: Digest algorithms: {}", supportedDigestAlgs);
			}
		}
	}


	/**
	 * Caches this configuration into the specified tenant context.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 */
	public void cacheInto(final TenantContext tenantCtx) {
		// The fully qualified class name serves as the attribute key. It must match the key used
		// in getCachedFrom, or cached lookups will miss.
		tenantCtx.setAttribute(AssuranceConfiguration.class.getName(), this);
	}


	/**
	 * Returns the cached identity assurance configuration related to a
	 * tenant context.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The cached configuration, {@code null} if not found.
	 */
	public static @Nullable AssuranceConfiguration getCachedFrom(final TenantContext tenantCtx) {
		return tenantCtx.getAttribute(AssuranceConfiguration.class.getName(), AssuranceConfiguration.class);
	}


	/**
	 * Gets the identity assurance configuration from the specified tenant
	 * context. If an existing configuration is not found, one is created
	 * and cached into the tenant context.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The tenant configuration.
	 */
	public static AssuranceConfiguration from(final TenantContext tenantCtx) {

		// This returns the configuration already built for this tenant, so the properties are
		// parsed only when nothing is cached yet.
		AssuranceConfiguration config = getCachedFrom(tenantCtx);

		if (config != null) {
			return config;
		}

		// The tenant's properties are parsed only on a cache miss. Later changes to those
		// properties are not seen until the cached attribute is replaced.
		config = new AssuranceConfiguration(tenantCtx.getTenantProperties());

		// The configuration is cached only after successful construction. A configuration error
		// propagates and nothing is stored, so the next call retries the parse.
		config.cacheInto(tenantCtx);

		return config;
	}
}
