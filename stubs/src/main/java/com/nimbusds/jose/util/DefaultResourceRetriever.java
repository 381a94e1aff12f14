// Stand-in for the maker's JOSE library class of this name (only the members this project calls).
package com.nimbusds.jose.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

/** Retrieves resources by HTTP(S) GET with connect / read timeouts and a size limit. */
public class DefaultResourceRetriever implements ResourceRetriever {

	private final int connectTimeout, readTimeout, sizeLimit;

	public DefaultResourceRetriever() {
		this(0, 0, 0);
	}

	/**
	 * @param connectTimeout The connect timeout in milliseconds, zero for none.
	 * @param readTimeout    The read timeout in milliseconds, zero for none.
	 * @param sizeLimit      The size limit in bytes, zero for none.
	 */
	public DefaultResourceRetriever(final int connectTimeout, final int readTimeout, final int sizeLimit) {
		if (connectTimeout < 0 || readTimeout < 0 || sizeLimit < 0) throw new IllegalArgumentException("Negative timeout or size limit");
		this.connectTimeout = connectTimeout;
		this.readTimeout = readTimeout;
		this.sizeLimit = sizeLimit;
	}

	@Override
	public Resource retrieveResource(final URL url) throws IOException {
		URLConnection con = url.openConnection();
		if (!(con instanceof HttpURLConnection)) throw new IOException("Only HTTP(S) URLs are supported: " + url);
		HttpURLConnection http = (HttpURLConnection) con;
		http.setConnectTimeout(connectTimeout);
		http.setReadTimeout(readTimeout);
		http.setInstanceFollowRedirects(true);
		http.setRequestMethod("GET");
		try {
			int status = http.getResponseCode();
			if (status > 299 || status < 200) throw new IOException("HTTP " + status + ": " + http.getResponseMessage());
			try (InputStream in = http.getInputStream()) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
					if (sizeLimit > 0 && out.size() > sizeLimit) throw new IOException("Exceeded configured input limit of " + sizeLimit + " bytes");
				}
				return new Resource(out.toString(StandardCharsets.UTF_8), http.getContentType());
			}
		} finally {
			http.disconnect();
		}
	}
}
