// Stand-in for the maker's JOSE library class of this name (only the members this project calls).
package com.nimbusds.jose.jwk.loader;

import java.io.InputStream;

/** Opens a file by path, e.g. a web application resource; null if it doesn't exist. */
@FunctionalInterface
public interface FileInputStreamSource {

	InputStream getInputStream(String path);
}
