// Stand-in for the maker's JOSE library class of this name (only the members this project calls).
package com.nimbusds.jose.util;

import java.io.IOException;
import java.net.URL;

/** Retrieves resources by URL. */
public interface ResourceRetriever {

	Resource retrieveResource(URL url) throws IOException;
}
