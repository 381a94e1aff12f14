/*
 * Serves the client registration endpoint. GET reads one client or streams every client as a JSON
 * array, POST registers, PUT updates and DELETE removes a client. Each handler follows the same
 * path. It resolves a tenant request context from the servlet request, with the body capped at
 * maxEntityBodyLength. It runs the optional registration interceptor, which may replace the
 * request or answer it directly. It then parses the matching SDK request and hands it to the
 * ClientRegistry, whose response is written back. init must run before any request, since it is
 * the only place that assigns the fields the request threads read. Parse failures become 400 or
 * bearer errors, an unavailable tenant uses its own response, and anything else becomes a bare
 * 500.
 */
package com.nimbusds.openid.connect.provider.reg;

import com.nimbusds.common.contenttype.ContentType;
import com.nimbusds.common.json.JSONArrayWriter;
import com.nimbusds.common.servlet.ServletLogUtility;
import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.client.ClientDeleteRequest;
import com.nimbusds.oauth2.sdk.client.ClientReadRequest;
import com.nimbusds.oauth2.sdk.client.ClientRegistrationResponse;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.oauth2.sdk.http.JakartaServletUtils;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.token.BearerTokenError;
import com.nimbusds.openid.connect.provider.ProviderContext;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.common.HttpServletWithClientX509CertificateExtractor;
import com.nimbusds.openid.connect.provider.common.request.context.RequestContext;
import com.nimbusds.openid.connect.provider.common.request.context.RequestContextResolver;
import com.nimbusds.openid.connect.provider.reg.access.RequestDeniedException;
import com.nimbusds.openid.connect.provider.reg.util.ClientRegistrationURI;
import com.nimbusds.openid.connect.provider.spi.ExtendedServiceLoaderUtility;
import com.nimbusds.openid.connect.provider.spi.SPIInitContext;
import com.nimbusds.openid.connect.provider.spi.reg.InterceptorContext;
import com.nimbusds.openid.connect.provider.spi.reg.RegistrationInterceptor;
import com.nimbusds.openid.connect.provider.spi.reg.WrappedHTTPResponseException;
import com.nimbusds.openid.connect.provider.tls.ClientX509CertificateExtractor;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientRegistrationRequest;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientUpdateRequest;
import com.nimbusds.tenants.manager.TenantUnavailableException;
import com.nimbusds.tenants.manager.utils.LogUtils;
import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import net.jcip.annotations.ThreadSafe;
import net.minidev.json.JSONObject;

/**
 * The OpenID Connect client registration endpoint servlet.
 */
@ThreadSafe
public class ClientRegistryServlet extends HttpServletWithClientX509CertificateExtractor {


	/**
	 * The request context resolver.
	 */
	private RequestContextResolver requestContextResolver;


	/**
	 * The client registry.
	 */
	private ClientRegistry clientRegistry;


	/**
	 * The active registration interceptor, empty optional if none.
	 */
	private Optional<RegistrationInterceptor> registrationInterceptor;


	/**
	 * The default maximum length limit in characters of the request
	 * entity body to accept for client registration requests (250 000
	 * characters).
	 */
	public static final long DEFAULT_MAX_ENTITY_BODY_LENGTH = 250_000L;


	/**
	 * The maximum length limit in characters of the request entity body to
	 * accept for client registration requests.
	 */
	private long maxEntityBodyLength;


	@Override
	public void init(final ServletConfig servletConfig)
		throws ServletException {
		
		super.init(servletConfig);

		// Every dependency below comes from the shared provider context, so each request thread
		// uses the same registry, resolver and interceptor instances.
		ProviderContext context = ProviderContext.from(servletConfig.getServletContext());

		requestContextResolver = new RequestContextResolver(context.getTenantResolver());

		clientRegistry = context.getClientRegistry();

		// clientCertExtractor is inherited. resolveRequestContext uses it to copy a client
		// certificate forwarded by a TLS proxy in the configured header onto the parsed request.
		clientCertExtractor = new ClientX509CertificateExtractor(
			context.getTLSConfiguration().clientX509CertHeader,
			ProviderLoggers.REGISTRATION);

		// The interceptor is looked up only once, here. Whether it is enabled is checked again on
		// every request in invokeInterceptor.
		registrationInterceptor = loadRegistrationInterceptor(context.getSPIInitContext());

		// A limit that cannot be parsed throws ProviderException here, so the servlet fails to
		// initialise instead of running with an unknown cap.
		maxEntityBodyLength = resolveConfiguredEntitySizeLimit();
		ProviderLoggers.MAIN.info("[OP5200] Client registration HTTP request entity max size: {} chars", maxEntityBodyLength);
	}


	Optional<RegistrationInterceptor> loadRegistrationInterceptor(final SPIInitContext spiInitContext) {
		// Asks the SPI loader for the single enabled implementation and passes along the log code
		// and init context. A null result means none is active.
		RegistrationInterceptor interceptor = ExtendedServiceLoaderUtility.loadSingleEnabled(
			RegistrationInterceptor.class, spiInitContext, "OP5203");

		if (interceptor == null) {
			return Optional.empty();
		}

		ProviderLoggers.MAIN.info("[OP5211] Active client registration interceptor: {}",
			interceptor.getClass().getCanonicalName());

		return Optional.of(interceptor);
	}


	static long resolveConfiguredEntitySizeLimit() {
		// Reads op.reg.httpMaxRequestSize as a long and falls back to 250 000 when it is absent. A
		// malformed value such as "10k" surfaces as PropertyParseException and is rethrown
		// unchecked.
		PropertyRetriever pr = new PropertyRetriever(new Properties(), true);
		try {
			return pr.getOptLong("op.reg.httpMaxRequestSize", DEFAULT_MAX_ENTITY_BODY_LENGTH);
		} catch (PropertyParseException e) {
			throw new ProviderException(e.getMessage(), e);
		}
	}
	
	
	/**
	 * Returns the request context.
	 *
	 * @param servletRequest The HTTP servlet request. Must not be
	 *                       {@code null}.
	 *
	 * @return The request context.
	 *
	 * @throws ParseException       If parsing of the request failed.
	 * @throws IOException          If reading of the request or the TLS
	 *                              client certificate failed due to an
	 *                              I/O exception.
	 * @throws TenantUnavailableException If the resolved tenant is not
	 *                              available.
	 */
	private RequestContext resolveRequestContext(final HttpServletRequest servletRequest)
		throws ParseException,
		       IOException,
		       TenantUnavailableException {

		// The request is logged before any parsing, so requests that are rejected below still
		// appear in the registration log.
		ServletLogUtility.log(ProviderLoggers.REGISTRATION, servletRequest);

		HTTPRequest httpRequest;
		try {
			// Create the Nimbus HTTP request
			httpRequest = JakartaServletUtils.createHTTPRequest(servletRequest, maxEntityBodyLength);

			// Extract any TLS client cert passed by a TLS termination proxy
			clientCertExtractor.extractClientCertificatePassedByTLSTerminationProxy(servletRequest, httpRequest);

		} catch (IllegalArgumentException e) {
			// A bad Content-Type is turned into a ParseException so the client gets a 400. Any
			// other IllegalArgumentException propagates to the handler's generic catch and becomes
			// a 500.
			if (e.getMessage().contains("Content-Type")) {
				throw new ParseException("Illegal content-type: " + e.getMessage());
			}
			throw e;
		} catch (IOException e) {
			// Only the oversized-body IOException is turned into a client error. Other I/O
			// failures still propagate as server errors.
			if (e.getMessage() != null && e.getMessage().startsWith("Request entity body is too large")) {
				throw new ParseException(e.getMessage(), e);
			}
			throw e;
		}

		// Tenant resolution runs after the certificate extraction, so the context wraps the
		// request that already carries the certificate. It throws TenantUnavailableException when
		// the tenant cannot serve.
		return requestContextResolver.resolve(httpRequest);
	}
	
	
	private static void applyHTTPResponse(final HTTPResponse httpResponse,
					      final HttpServletResponse servletResponse) {

		try {
			// If copying the SDK response fails, the error is logged and status 500 is set. Under
			// the servlet API, that status has no effect if part of the response was already
			// committed.
			JakartaServletUtils.applyHTTPResponse(httpResponse, servletResponse);

		} catch (IOException e) {
			ProviderLoggers.REGISTRATION.error("[OP5204] {}", e.getMessage());
			servletResponse.setStatus(500);
		}
	}


	private static void handleParseException(
		final ParseException exception,
		final HttpServletRequest servletRequest,
		final HttpServletResponse servletResponse)
		throws IOException {

		ProviderLoggers.REGISTRATION.info("[OP5201] Bad client {} request: {}", servletRequest.getMethod(), exception.getMessage());

		// A bearer token error only yields its own status and a WWW-Authenticate challenge, with
		// no body.
		if (exception.getErrorObject() instanceof BearerTokenError bte) {
			servletResponse.setStatus(bte.getHTTPStatusCode());
			servletResponse.addHeader("WWW-Authenticate", bte.toWWWAuthenticateHeader());

		} else {
			servletResponse.setStatus(HTTPResponse.SC_BAD_REQUEST);
			servletResponse.setContentType(ContentType.APPLICATION_JSON.toString());

			// When the exception carries no error object, a generic one is built from its message.
			// For example, an oversized body is answered as 400
			// {"error":"bad_request","error_description":"Request entity body is too large..."}.
			ErrorObject errorObject = exception.getErrorObject() != null ?
				exception.getErrorObject() :
				new ErrorObject("bad_request", exception.getMessage());
			servletResponse.getWriter().write(errorObject.toJSONObject().toJSONString());
		}
	}


	private static void handleTenantUnavailableException(final TenantUnavailableException exception,
							     final HttpServletResponse servletResponse) {

		ProviderLoggers.REGISTRATION.error("[OP5202] Invalid client registration request: {}", exception.getMessage());

		// The tenant layer decides the status and body. This servlet only logs the failure and
		// copies that response out.
		applyHTTPResponse(exception.toHTTPResponse(), servletResponse);
	}


	/**
	 * Reached only from the list branch of doGet, which has already opened the servlet output
	 * stream. The body therefore goes through the supplied writer, because calling getWriter on
	 * the same response would throw IllegalStateException.
	 */
	private static void handleRequestDeniedException(final RequestDeniedException exception,
							 final HttpServletRequest servletRequest,
							 final HttpServletResponse servletResponse,
							 final BufferedWriter outputWriter)
		throws IOException {

		ProviderLoggers.REGISTRATION.info("[OP5207] Client {} request denied: {}", servletRequest.getMethod(), exception);

		BearerTokenError bte = exception.getBearerTokenError();
		servletResponse.setStatus(bte.getHTTPStatusCode());
		servletResponse.addHeader("WWW-Authenticate", bte.toWWWAuthenticateHeader());
		servletResponse.setContentType(ContentType.APPLICATION_JSON.toString());

		// The body always uses the fixed error code request_denied with the exception message. The
		// status and challenge come from the exception's bearer token error.
		ErrorObject errorObject = new ErrorObject("request_denied", exception.getMessage());
		outputWriter.write(errorObject.toJSONObject().toJSONString());
	}


	private static void handleServerException(final Exception exception,
						  final HttpServletResponse servletResponse) {
		// The stack trace is logged, but the client only gets status 500 and no body.
		ProviderLoggers.REGISTRATION.error("[OP5209] {}", exception.getMessage(), exception);
		servletResponse.setStatus(500);
	}


	/**
	 * Invokes the registration interceptor, if any.
	 *
	 * @param requestCtx The request context. Must not be {@code null}.
	 *
	 * @return The HTTP request, potentially modified by the registration
	 *         interceptor.
	 *
	 * @throws WrappedHTTPResponseException The {@link RegistrationInterceptor registration interceptor}
	 *                              threw an {@link WrappedHTTPResponseException HTTP response exception}.
	 */
	private HTTPRequest invokeInterceptor(final RequestContext requestCtx)
		throws WrappedHTTPResponseException {

		HTTPRequest httpRequest = requestCtx.getHTTPRequest();

		// With no interceptor, or one that reports itself disabled, the unmodified request is
		// passed on to parsing.
		if (registrationInterceptor.isEmpty() || !registrationInterceptor.get().isEnabled()) {
			// return original HTTP request
			return httpRequest;
		}

		// The context is built per request. openRegistrationIsAllowed reads the tenant's registry
		// configuration lazily, only when the interceptor calls it.
		InterceptorContext interceptorCtx = new InterceptorContext() {
			@Override
			public boolean openRegistrationIsAllowed() {
				ClientRegistryConfiguration clientRegistryConfig = ClientRegistryConfiguration.from(requestCtx);
				return clientRegistryConfig.allowOpenRegistration;
			}

			@Override
			public Issuer getIssuer() {
				return requestCtx.getIssuer();
			}
		};

		ProviderLoggers.REGISTRATION.info("[OP5208]{} Invoking registration interceptor for HTTP {}",
			LogUtils.log(requestCtx), httpRequest.getMethod());
		try {
			// Dispatches on the HTTP method to the interceptor hook of the same name. Whatever
			// request that hook returns is what the caller parses next.
			if (HTTPRequest.Method.POST.equals(httpRequest.getMethod())) {
				return registrationInterceptor.get().interceptPostRequest(httpRequest, interceptorCtx);
			} else if (HTTPRequest.Method.GET.equals(httpRequest.getMethod())) {
				return registrationInterceptor.get().interceptGetRequest(httpRequest, interceptorCtx);
			} else if (HTTPRequest.Method.PUT.equals(httpRequest.getMethod())) {
				return registrationInterceptor.get().interceptPutRequest(httpRequest, interceptorCtx);
			} else if (HTTPRequest.Method.DELETE.equals(httpRequest.getMethod())) {
				return registrationInterceptor.get().interceptDeleteRequest(httpRequest, interceptorCtx);
			} else {
				throw new RuntimeException(); // should never occur
			}

		} catch (WrappedHTTPResponseException e) {
			// The wrapped response is logged and rethrown unchanged, so the calling handler writes
			// the interceptor's response as-is.
			ProviderLoggers.REGISTRATION.info("[OP5206]{} Registration interceptor threw HTTP {} response: msg={}",
				LogUtils.log(requestCtx), e.getHTTPResponse().getStatusCode(), e.getMessage());
			throw e;
		}
	}
	
	
	@Override
	public void doGet(final HttpServletRequest servletRequest, final HttpServletResponse servletResponse) {

		try {
			// Parse and verify the client read request
			RequestContext requestCtx;
			ClientReadRequest clientReadRequest;
			try {
				requestCtx = resolveRequestContext(servletRequest);
				// The interceptor runs before parsing, so an interceptor may rewrite the token or
				// URI that ClientReadRequest.parse then sees.
				HTTPRequest httpRequest = invokeInterceptor(requestCtx);
				clientReadRequest = ClientReadRequest.parse(httpRequest);

			} catch (ParseException e) {
				handleParseException(e, servletRequest, servletResponse);
				return;

			} catch (TenantUnavailableException e) {
				handleTenantUnavailableException(e, servletResponse);
				return;

			} catch (WrappedHTTPResponseException e) {
				applyHTTPResponse(e.getHTTPResponse(), servletResponse);
				return;
			}

			// A client ID in the URI reads a single client, else all clients are listed
			if (ClientRegistrationURI.parseClientID(
					clientRegistry.getRegistrationEndpointResolver(), clientReadRequest.getEndpointURI()) != null) {
				// The registry builds the single-client response, including any error, and it is
				// copied out like the responses of the other methods.
				ClientRegistrationResponse clientRegResponse = clientRegistry.readClient(clientReadRequest, requestCtx);
				applyHTTPResponse(clientRegResponse.toHTTPResponse(), servletResponse);
			} else {
				// try-with-resources closes the writer, which flushes the buffered JSON into the
				// servlet stream even when the request is denied.
				try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(servletResponse.getOutputStream()))) {
					try {
						JSONArrayWriter<JSONObject> jsonArrayWriter = new JSONArrayWriter<>(writer);
						// AtomicBoolean is used because the lambda cannot reassign a local. The
						// flag makes the status and headers get set just before the first array
						// bytes are written.
						AtomicBoolean startWritten = new AtomicBoolean(false);
						// getClients calls the callback once for each client, and each client is
						// streamed as one JSON array element rather than collected first.
						clientRegistry.getClients(clientReadRequest.getAccessToken(), requestCtx, clientInfo -> {
							if (startWritten.get() == false) {
								servletResponse.setStatus(HTTPResponse.SC_OK);
								servletResponse.setContentType(ContentType.APPLICATION_JSON.toString());
								servletResponse.setHeader("Cache-Control", "no-store");
								jsonArrayWriter.writeStart();
								startWritten.set(true);
							}
							jsonArrayWriter.accept(clientInfo.toJSONObject());
						});
						// With zero clients the callback never ran, so the same headers and array
						// opening are written here. The response is then an empty JSON array.
						if (startWritten.get() == false) {
							servletResponse.setStatus(HTTPResponse.SC_OK);
							servletResponse.setContentType(ContentType.APPLICATION_JSON.toString());
							servletResponse.setHeader("Cache-Control", "no-store");
							jsonArrayWriter.writeStart();
						}
						jsonArrayWriter.writeEnd();
					} catch (RequestDeniedException e) {
						handleRequestDeniedException(e, servletRequest, servletResponse, writer);
					}
				} catch (IOException e) {
					// Failures while writing the stream end here with a 500. Other exceptions fall
					// through to the outer catch.
					handleServerException(e, servletResponse);
				}
			}

		} catch (Exception serverException) {
			// Any unexpected exception from parsing, the interceptor or the registry lands here
			// and becomes a 500 with no body.
			handleServerException(serverException, servletResponse);
		}
	}
	
	
	@Override
	public void doPost(final HttpServletRequest servletRequest, final HttpServletResponse servletResponse) {
		
		try {
			// Parse and verify the client registration request
			RequestContext requestCtx;
			boolean dryRun;
			OIDCClientRegistrationRequest clientRegRequest;
			try {
				requestCtx = resolveRequestContext(servletRequest);
				HTTPRequest httpRequest = invokeInterceptor(requestCtx);
				// The dry-run flag is read from the request the interceptor returned, and before
				// parsing, so an interceptor can change it. The flag is handed to the registry
				// with the parsed request.
				dryRun = DryRunHelper.isDryRun(httpRequest);
				clientRegRequest = OIDCClientRegistrationRequest.parse(httpRequest);
			} catch (ParseException e) {
				handleParseException(e, servletRequest, servletResponse);
				return;
			} catch (TenantUnavailableException e) {
				handleTenantUnavailableException(e, servletResponse);
				return;
			} catch (WrappedHTTPResponseException e) {
				applyHTTPResponse(e.getHTTPResponse(), servletResponse);
				return;
			}

			// Attempt to register the client
			ClientRegistrationResponse clientRegResponse = clientRegistry.registerClient(clientRegRequest, dryRun, requestCtx);

			// The registry's response carries both success and error outcomes, so it is copied out
			// without further checks.
			applyHTTPResponse(clientRegResponse.toHTTPResponse(), servletResponse);

		} catch (Exception serverException) {
			handleServerException(serverException, servletResponse);
		}
	}
	
	
	@Override
	public void doPut(final HttpServletRequest servletRequest, final HttpServletResponse servletResponse) {

		try {
			// Parse and verify the client update request
			RequestContext requestCtx;
			boolean dryRun;
			OIDCClientUpdateRequest clientUpdateRequest;
			try {
				requestCtx = resolveRequestContext(servletRequest);
				HTTPRequest httpRequest = invokeInterceptor(requestCtx);
				// The dry-run flag is taken from the intercepted request, as in doPost, before the
				// update request is parsed.
				dryRun = DryRunHelper.isDryRun(httpRequest);
				clientUpdateRequest = OIDCClientUpdateRequest.parse(httpRequest);
			} catch (ParseException e) {
				handleParseException(e, servletRequest, servletResponse);
				return;
			} catch (TenantUnavailableException e) {
				handleTenantUnavailableException(e, servletResponse);
				return;
			} catch (WrappedHTTPResponseException e) {
				applyHTTPResponse(e.getHTTPResponse(), servletResponse);
				return;
			}

			// Attempt to update the client
			ClientRegistrationResponse clientRegResponse = clientRegistry.updateClient(
					clientUpdateRequest, dryRun, requestCtx);

			// Whatever the registry returns for the update, success or error, is copied to the
			// servlet response unchanged.
			applyHTTPResponse(clientRegResponse.toHTTPResponse(), servletResponse);

		} catch (Exception serverException) {
			handleServerException(serverException, servletResponse);
		}
	}


	@Override
	public void doDelete(final HttpServletRequest servletRequest, final HttpServletResponse servletResponse) {

		try {
			// Parse and verify the client delete request
			RequestContext requestCtx;
			ClientDeleteRequest clientDeleteRequest;
			try {
				requestCtx = resolveRequestContext(servletRequest);
				HTTPRequest httpRequest = invokeInterceptor(requestCtx);
				// Only ClientDeleteRequest.parse is applied here. A DELETE needs no dry-run flag
				// or body.
				clientDeleteRequest = ClientDeleteRequest.parse(httpRequest);
			} catch (ParseException e) {
				handleParseException(e, servletRequest, servletResponse);
				return;
			} catch (TenantUnavailableException e) {
				handleTenantUnavailableException(e, servletResponse);
				return;
			} catch (WrappedHTTPResponseException e) {
				applyHTTPResponse(e.getHTTPResponse(), servletResponse);
				return;
			}

			// Attempt to delete the client
			ClientRegistrationResponse errorResponse = clientRegistry.deleteClient(clientDeleteRequest, requestCtx);

			// deleteClient returns null on success, which is answered as 204 with no body. Any
			// non-null value is an error response from the registry.
			if (errorResponse == null) {
				servletResponse.setStatus(204);
			} else {
				applyHTTPResponse(errorResponse.toHTTPResponse(), servletResponse);
			}

		} catch (Exception serverException) {
			handleServerException(serverException, servletResponse);
		}
	}
}
