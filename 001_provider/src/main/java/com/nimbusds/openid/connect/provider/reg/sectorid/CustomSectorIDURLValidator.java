package com.nimbusds.openid.connect.provider.reg.sectorid;

import com.nimbusds.jose.util.ResourceRetriever;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.openid.connect.sdk.id.SectorIDURIValidator;

import java.net.URI;
import java.util.Set;

/**
 * Custom sector identifier URI validator.
 *
 * <p>Support the urn:c2id:sector_id:&lt;id&gt; format in addition to http/https.
 */
public class CustomSectorIDURLValidator extends SectorIDURIValidator {
	
	
	/**
	 * The configuration flag set to {@code true} to always allow sector IDs
	 * in the form of URNs.
	 */
	private final boolean allowSectorIdentifierURNs;
	
	
	/**
	 * Creates a new OpenID Connect sector identifier URI validator.
	 *
	 * @param resourceRetriever           The resource retriever to use when
	 *                                    fetching sector identifier URIs.
	 * @param allowSectorIdentifierURNs   If {@code true} sector identifier
	 *                                    URNs are allowed.
	 */
	public CustomSectorIDURLValidator(final ResourceRetriever resourceRetriever,
					  final boolean allowSectorIdentifierURNs) {
		super(resourceRetriever);
		this.allowSectorIdentifierURNs = allowSectorIdentifierURNs;
	}
	
	
	@Override
	public void validate(final URI sectorURI, final Set<URI> redirectURIs)
		throws GeneralException {
		
		// URN handling applies only when the flag is on and the scheme is "urn"; otherwise every
		// URI, URNs included, goes to the inherited http/https check, which fetches nothing for a
		// valid URN.
		if (allowSectorIdentifierURNs && "urn".equals(sectorURI.getScheme())) {
			
			// Any "urn" scheme URI that is not urn:c2id:sector_id: with a non-blank id is rejected
			// here rather than passed to the inherited check.
			if (SectorIDURN.parse(sectorURI) == null) {
				throw new GeneralException("Invalid sector ID URN: Must have urn:c2id:sector_id:<id> format");
			}
			
			// ok
			return;
		}
		
		// The redirect URIs are used only on this path; a valid sector ID URN is accepted without
		// comparing them.
		super.validate(sectorURI, redirectURIs);
	}
}
