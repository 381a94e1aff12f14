// Stand-in for the maker's OpenID Connect SDK class of this name (only the members this project calls).
package com.nimbusds.openid.connect.sdk.federation.trust;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.openid.connect.sdk.federation.entities.EntityID;
import com.nimbusds.openid.connect.sdk.federation.entities.EntityStatement;

/** Retrieves entity statements over HTTP GET, recording the requested URIs (OpenID Federation 1.0, 9, 8.1). */
public class DefaultEntityStatementRetriever implements EntityStatementRetriever {

	private final int readTimeout;

	private final HttpClient httpClient;

	private final List<URI> recorded = Collections.synchronizedList(new ArrayList<>());

	/** Creates a new retriever with the HTTP connect and read timeouts in milliseconds (0 = none). */
	public DefaultEntityStatementRetriever(final int connectTimeout, final int readTimeout) {
		this.readTimeout = readTimeout;
		HttpClient.Builder b = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL);
		if (connectTimeout > 0) {
			b.connectTimeout(Duration.ofMillis(connectTimeout));
		}
		httpClient = b.build();
	}

	/** Returns the URIs requested so far. */
	public List<URI> getRecordedRequests() {
		synchronized (recorded) {
			return new ArrayList<>(recorded);
		}
	}

	private EntityStatement fetch(final URI uri) throws ResolveException {
		recorded.add(uri);
		HttpRequest.Builder rb = HttpRequest.newBuilder(uri).GET().header("Accept", "application/entity-statement+jwt");
		if (readTimeout > 0) {
			// Java's HttpClient applies this value as a limit on the wait for the whole response,
			// so the read timeout here is not a socket read timeout as set through the SDK's
			// HTTPRequest.
			rb.timeout(Duration.ofMillis(readTimeout));
		}
		HttpResponse<String> response;
		try {
			response = httpClient.send(rb.build(), HttpResponse.BodyHandlers.ofString());
		} catch (java.io.IOException e) {
			throw new ResolveException("Couldn't retrieve entity statement from " + uri + ": " + e.getMessage(), e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new ResolveException("Interrupted while retrieving entity statement from " + uri, e);
		}
		if (response.statusCode() != 200) {
			throw new ResolveException("Entity statement retrieval from " + uri + " failed: HTTP status " + response.statusCode());
		}
		try {
			return EntityStatement.parse(response.body().trim());
		} catch (ParseException e) {
			throw new ResolveException("Invalid entity statement from " + uri + ": " + e.getMessage(), e);
		}
	}

	@Override
	public EntityStatement fetchEntityConfiguration(final EntityID target) throws ResolveException {
		String base = target.getValue().endsWith("/") ? target.getValue().substring(0, target.getValue().length() - 1) : target.getValue();
		EntityStatement stmt = fetch(URI.create(base + "/.well-known/openid-federation"));
		if (!stmt.isSelfStatement() || !stmt.getEntityID().equals(target)) {
			throw new ResolveException("The entity configuration of " + target + " has unexpected iss / sub");
		}
		return stmt;
	}

	@Override
	public EntityStatement fetchEntityStatement(final URI fetchEndpoint, final EntityID issuer, final EntityID subject) throws ResolveException {
		String sep = fetchEndpoint.getRawQuery() != null ? "&" : "?";
		EntityStatement stmt = fetch(URI.create(fetchEndpoint + sep + "sub=" + URLEncoder.encode(subject.getValue(), StandardCharsets.UTF_8)));
		if (!issuer.getValue().equals(stmt.getClaimsSet().getIssuer().getValue()) || !stmt.getEntityID().equals(subject)) {
			throw new ResolveException("The entity statement from " + fetchEndpoint + " has unexpected iss / sub");
		}
		return stmt;
	}
}
