package com.nimbusds.openid.connect.provider;


import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Properties;

import org.eclipse.jetty.ee10.webapp.WebAppContext;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;


/**
 * Starts the web app (the webapp folder with the compiled classes) once per
 * test run in an embedded Jetty on a free loopback port, and talks HTTP to
 * it as a client would.
 */
public final class TestServer {


	private static URI baseURI;


	private static int peerPort;


	private static final HttpClient CLIENT = HttpClient.newHttpClient();


	/**
	 * Returns the base URI of the running web app, starting it on the
	 * first call. The issuer is set to the same URI.
	 */
	public static synchronized URI uri()
		throws Exception {

		if (baseURI != null) {
			return baseURI;
		}

		int port = freePort();
		peerPort = freePort();
		URI uri = URI.create("http://127.0.0.1:" + port);
		System.setProperty("op.issuer", uri.toString());
		// The settings the tests switch on, as the launcher takes them:
		// system properties override the web app's properties file;
		// ${peer} stands for the URI of the tests' peer (see peerPort)
		Properties props = new Properties();
		try (InputStream in = TestServer.class.getResourceAsStream("/test-system.properties")) {
			props.load(in);
		}
		props.forEach((key, value) -> System.setProperty((String) key,
			((String) value).replace("${peer}", "http://127.0.0.1:" + peerPort)));

		Server server = new Server();
		// Jetty's header cache otherwise matches a cached value regardless of case, so after
		// "Bearer x" a later "Bearer X..." token reaches the web app as "Bearer x..."
		HttpConfiguration httpConfig = new HttpConfiguration();
		httpConfig.setHeaderCacheCaseSensitive(true);
		ServerConnector connector = new ServerConnector(server, new HttpConnectionFactory(httpConfig));
		connector.setHost("127.0.0.1");
		connector.setPort(port);
		server.addConnector(connector);

		WebAppContext webApp = new WebAppContext();
		webApp.setContextPath("/");
		webApp.setBaseResource(webApp.getResourceFactory().newResource("001_provider/src/main/webapp"));
		webApp.setParentLoaderPriority(true);
		webApp.setThrowUnavailableOnStartupException(true);
		server.setHandler(webApp);
		server.start();

		baseURI = uri;
		return baseURI;
	}


	/**
	 * Returns the loopback port reserved for a peer of the web app that
	 * a test runs (e.g. a federation trust anchor), named in the
	 * settings as {@code ${peer}}.
	 */
	public static int peerPort()
		throws Exception {

		uri();
		return peerPort;
	}


	private static int freePort()
		throws Exception {

		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}


	/**
	 * Sends a request to the web app.
	 *
	 * @param method      The HTTP method.
	 * @param path        The path, with query if any.
	 * @param contentType The content type, {@code null} if no body.
	 * @param body        The body, {@code null} if none.
	 * @param headers     Header name and value pairs.
	 */
	public static HttpResponse<String> send(final String method,
						final String path,
						final String contentType,
						final String body,
						final String... headers)
		throws Exception {

		HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(uri() + path));
		if (contentType != null) {
			builder.header("Content-Type", contentType);
		}
		for (int i = 0; i < headers.length; i += 2) {
			builder.header(headers[i], headers[i + 1]);
		}
		builder.method(method, body != null ? HttpRequest.BodyPublishers.ofString(body) : HttpRequest.BodyPublishers.noBody());
		return CLIENT.send(builder.build(), HttpResponse.BodyHandlers.ofString());
	}


	private TestServer() {}
}
