package com.nimbusds.openid.connect.provider.reg.sectorid;

import com.nimbusds.oauth2.sdk.client.RegistrationError;
import com.nimbusds.openid.connect.provider.spi.reg.InvalidRegistrationException;
import com.nimbusds.openid.connect.sdk.id.SectorID;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;

/**
 * Static methods for validating / resolving sector identifiers.
 *
 * <p>Supports URNs in addition to http/https.
 */
public class SectorIDResolver {
	
	
	/**
	 * Validates the sector identifier URI in the specified client
	 * metadata.
	 *
	 * @param clientMetadata            The client metadata. Must not be
	 *                                  {@code null}.
	 * @param allowSectorIdentifierURNs If {@code true} URNs for the
	 *                                  {@code urn:c2id:sector_id:<id>}
	 *                                  format are accepted, in addition to
	 *                                  http/https.
	 * @throws InvalidRegistrationException If the sector identifier URI is
	 *                                      missing or invalid.
	 */
	public static void validateSectorIDURI(final OIDCClientMetadata clientMetadata,
					       final boolean allowSectorIdentifierURNs)
		throws InvalidRegistrationException {
		
		try {
			// The resolved sector ID is discarded; the call is made only for its exception.
			resolveSectorID(clientMetadata, allowSectorIdentifierURNs);
		} catch (InvalidSectorIDURIException e) {
			String msg = "Invalid sector ID URI: " + e.getMessage();
			// Callers see a standard invalid_client_metadata registration error, not the internal
			// exception.
			throw new InvalidRegistrationException(RegistrationError.INVALID_CLIENT_METADATA.setDescription(msg));
		}
	}
	
	
	/**
	 * Resolves the registered sector identifier.
	 *
	 * @param clientMetadata            The client metadata. Must not be
	 *                                  {@code null}.
	 * @param allowSectorIdentifierURNs If {@code true} URNs for the
	 *                                  {@code urn:c2id:sector_id:<id>}
	 *                                  format are accepted, in addition to
	 *                                  http/https.
	 * @return The sector identifier.
	 * @throws InvalidSectorIDURIException If the sector identifier URI is
	 *                                     missing or invalid.
	 */
	public static SectorID resolveSectorID(final OIDCClientMetadata clientMetadata,
					       final boolean allowSectorIdentifierURNs)
		throws InvalidSectorIDURIException {
		
		if (allowSectorIdentifierURNs) {
			// A null or non-matching sector identifier URI yields null here, so resolution falls
			// through to the standard rules below.
			SectorIDURN sectorIDURN = SectorIDURN.parse(clientMetadata.getSectorIDURI());
			if (sectorIDURN != null) {
				// The sector ID is the full URN string, for example "urn:c2id:sector_id:abc", not
				// the bare "abc".
				return sectorIDURN.getSectorID();
			}
		}
		
		try {
			// The metadata derives the sector ID from the sector identifier URI or the redirect
			// URIs and signals bad input with unchecked exceptions.
			return clientMetadata.resolveSectorID();
		} catch (IllegalArgumentException | IllegalStateException e) {
			// Both exception types are mapped so callers need handle only the checked exception.
			throw new InvalidSectorIDURIException(e.getMessage());
		}
	}
	
	
	/**
	 * Prevents instantiation.
	 */
	private SectorIDResolver() {
	}
}
