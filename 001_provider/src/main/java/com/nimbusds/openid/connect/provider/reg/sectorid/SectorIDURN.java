package com.nimbusds.openid.connect.provider.reg.sectorid;

import com.nimbusds.oauth2.sdk.id.Identifier;
import com.nimbusds.oauth2.sdk.util.StringUtils;
import com.nimbusds.openid.connect.sdk.id.SectorID;

import java.net.URI;

import net.jcip.annotations.Immutable;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Sector identifier as a {@code urn:c2id:sector_id:<id>} URN.
 */
@Immutable
public final class SectorIDURN extends Identifier {


	/**
	 * The sector ID URN prefix.
	 */
	public static final String PREFIX = "urn:c2id:sector_id:";


	/**
	 * Creates a new sector ID URN.
	 *
	 * @param sectorIDValue The sector ID value.
	 */
	public SectorIDURN(final String sectorIDValue) {
		super(sectorIDValue);
	}


	/**
	 * Returns the encapsulated sector ID.
	 *
	 * @return The sector ID.
	 */
	public SectorID getSectorID() {
		// Wraps the whole URN so that it stays distinct from host-based sector IDs.
		return new SectorID(new Identifier(toURI().toString()));
	}


	/**
	 * Returns the identifier as a URN.
	 *
	 * @return The URN.
	 */
	public URI toURI() {
		// Rebuilds the URN from the prefix, so parse then toURI returns the same string.
		return URI.create(PREFIX + getValue());
	}


	/**
	 * Parses a sector ID URN.
	 *
	 * @param uri The candidate URI. May be {@code null}.
	 *
	 * @return The sector ID URN, {@code null} if not specified or if
	 *         the URI doesn't start with the {@link #PREFIX}.
	 */
	public static @Nullable SectorIDURN parse(@Nullable final URI uri) {

		if (uri == null) {
			return null;
		}

		// Checking the scheme first means case differences in the scheme part, as in "URN:", are
		// not matched by the prefix check below.
		if (! "urn".equals(uri.getScheme())) {
			return null;
		}

		String uriString = uri.toString();

		if (! uriString.startsWith(PREFIX)) {
			return null;
		}

		// For "urn:c2id:sector_id:abc" the value is "abc"; colons after the prefix are kept in the
		// value.
		String value = uriString.substring(PREFIX.length());

		// A URI ending right after the prefix, or with only whitespace, counts as not a sector ID
		// URN.
		if (StringUtils.isBlank(value)) {
			return null;
		}

		return new SectorIDURN(value);
	}
}
