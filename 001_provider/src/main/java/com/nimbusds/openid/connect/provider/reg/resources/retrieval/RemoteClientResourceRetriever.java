package com.nimbusds.openid.connect.provider.reg.resources.retrieval;

import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.util.DefaultResourceRetriever;
import com.nimbusds.jose.util.Resource;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTParser;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.text.ParseException;

import net.jcip.annotations.ThreadSafe;

import org.apache.commons.lang3.StringUtils;

/**
 * Remote client resource retriever. Supports fetching of:
 *
 * <ul>
 *     <li>JWK sets.
 *     <li>Request object JWTs.
 * </ul>
 */
@ThreadSafe
public class RemoteClientResourceRetriever extends DefaultResourceRetriever
	implements RemoteJWKSetRetriever, RemoteJWTRetriever {


	/**
	 * Default resource byte size limit (100kB). The maximum number of
	 * bytes to retrieve when downloading a resource.
	 */
	public static final int RESOURCE_SIZE_LIMIT = 100 * 1024;


	/**
	 * Creates a new remote client resource retriever.
	 *
	 * @param config The configuration. Must not be {@code null}.
	 */
	public RemoteClientResourceRetriever(final ResourceRetrieverConfiguration config) {
		// Every download is capped at RESOURCE_SIZE_LIMIT bytes, which is 102400. The timeouts
		// come from the configuration, where 0 means no timeout.
		super(config.httpConnectTimeout, config.httpReadTimeout, RESOURCE_SIZE_LIMIT);
	}


	@Override
	public JWKSet retrieveJWKSet(final URI uri)
		throws IOException {

		URL url;
		try {
			// A URI that cannot be turned into a URL, for example one with no scheme, is reported
			// as an IOException. Callers therefore handle a single exception type.
			url = uri.toURL();
		} catch (MalformedURLException e) {
			throw new IOException("Invalid JWK set URL: " + e.getMessage());
		}

		Resource resource = retrieveResource(url);

		// Empty or whitespace-only content is rejected before parsing, so it gets a clearer
		// message.
		if (StringUtils.isBlank(resource.getContent())) {
			throw new IOException("No JWK set found at URL");
		}

		try {
			return JWKSet.parse(resource.getContent());
		} catch (ParseException e) {
			// Parse errors are wrapped in an IOException to match the method signature, and the
			// message is kept.
			throw new IOException("Invalid client JWK set: " + e.getMessage());
		}
	}


	@Override
	public JWT retrieveJWT(final URI uri)
		throws IOException {

		URL url;
		try {
			url = uri.toURL();
		} catch (MalformedURLException e) {
			throw new IOException("Invalid request object URL: " + e.getMessage());
		}

		Resource resource = retrieveResource(url);

		// Same rule as for JWK sets: blank content is treated as a missing resource.
		if (StringUtils.isBlank(resource.getContent())) {
			throw new IOException("No request object JWT found at URL");
		}

		try {
			return JWTParser.parse(resource.getContent());
		} catch (ParseException e) {
			throw new IOException("Invalid request object JWT: " + e.getMessage());
		}
	}
}
