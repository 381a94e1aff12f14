package com.nimbusds.openid.connect.provider.authz.compat;

import com.nimbusds.common.json.JSON;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.authz.messages.out.DecoratedAuthorizationResponse;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import net.minidev.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

/**
 * Filter for rewriting {@code /authz-session/v3} JSON messages into the
 * {@code /authz-session/v2} format.
 *
 * <p>Only successful JSON responses with a top-level {@code type} of
 * {@code response} or {@code error} are rewritten, all other output is
 * passed through as-is.
 *
 * <p>E.g. the following V3 response message:
 *
 * <pre>
 * {
 *   "type" : "response",
 *   "sid" : "causal-session-id-88888888"
 *   "response" : {
 *     "redirect_uri" : "https://www.example.com/cb?code=1234",
 *     "iss"          : "https://op.example"
 *   }
 * }
 * </pre>
 *
 * is turned into an empty HTTP 302 response (HTTP 204 for AJAX requests)
 * with the authorisation response URI in the {@code Location} header and
 * the subject session ID, if any, in the {@code Subject-Session-ID}
 * header.
 *
 * <p>Errors are reported as V2 messages with status code 220 and the
 * {@code type} parameter removed.
 */
public class AuthorizationSessionV2Filter implements Filter {


	/**
	 * The filtered message types.
	 */
	public static final List<String> FILTERED_MESSAGE_TYPES = Arrays.asList("response", "error");


	@Override
	public void init(final FilterConfig filterConfig) {

		ProviderLoggers.AUTHZ.info("[OP2503] Initialized /authz-session/v2 compatibility filter");
	}


	@Override
	public void doFilter(final ServletRequest servletRequest, final ServletResponse servletResponse, final FilterChain filterChain)
		throws IOException, ServletException {

		ProviderLoggers.AUTHZ.trace("[OP2500] Invoked authz session V2 filter with HTTP {} request", ((HttpServletRequest)servletRequest).getMethod());

		// The chain writes into the wrapper, not the client, so the body can be inspected and
		// rewritten once the chain returns.
		CharResponseWrapper responseWrapper = new CharResponseWrapper((HttpServletResponse)servletResponse);
		filterChain.doFilter(servletRequest, responseWrapper);
		// Pushes any bytes written through the output stream into the captured buffer before it is
		// read as a string.
		responseWrapper.getOutputStream().flush();

		// The populated response
		String content = responseWrapper.toString();
		// The writer is taken only where a body is written: Jetty refuses to clear the content
		// type of a response whose writer is in use, as the 302 / 204 rewrite below does.

		// The status set downstream passes through the wrapper to the real response, so non-200
		// output is relayed unchanged.
		if (((HttpServletResponse) servletResponse).getStatus() != 200) {
			// Write as-is
			servletResponse.getWriter().write(content);
			return;
		}

		ProviderLoggers.AUTHZ.trace("[OP2502] Authz session V2 filter: Content-Type: {}", servletResponse.getContentType());

		// Covers content types with parameters, e.g. "application/json;charset=UTF-8"; a null
		// content type is also written as-is.
		if (! StringUtils.startsWithIgnoreCase(servletResponse.getContentType(), "application/json")) {
			// Write as-is
			servletResponse.getWriter().write(content);
			return;
		}

		// JSON response from upstream authorisation controller
		final JSONObject jsonObject;
		try {
			jsonObject = JSONObjectUtils.parse(content);

		} catch (ParseException e) {

			// Output declared as JSON that fails to parse aborts the request instead of being
			// relayed.
			throw new IOException("Unexpected JSON output: " + e.getMessage());
		}

		String msgType = (String)jsonObject.get("type");

		// A missing or null type is not in the list, so such JSON is relayed unchanged.
		if (! FILTERED_MESSAGE_TYPES.contains(msgType)) {
			// Write as-is
			servletResponse.getWriter().write(content);
			return;
		}

		ProviderLoggers.AUTHZ.trace("[OP2501] Rewriting authz session V3 {} message to V2", msgType);

		switch (msgType) {

			case "response":
				final DecoratedAuthorizationResponse authzResponse;
				try {
					authzResponse = DecoratedAuthorizationResponse.parse(jsonObject);

				} catch (ParseException e) {
					throw new ServletException("Unexpected authorization response: " + e.getMessage());
				}

				String queryString = ((HttpServletRequest) servletRequest).getQueryString();

				// Plain substring match, so any query containing "ajax=true" gets 204.
				if (StringUtils.contains(queryString, "ajax=true")) {
					responseWrapper.setStatus(204);
				} else {
					responseWrapper.setStatus(302);
				}

				// Empty body
				responseWrapper.setContentType(null);
				responseWrapper.setContentLength(0);

				responseWrapper.setHeader("Location", authzResponse.getWrappedAuthorizationResponse().toURI().toString());

				if (authzResponse.getSubjectSID() != null) {
					responseWrapper.setHeader("Subject-Session-ID", authzResponse.getSubjectSID().toString());
				}

				break;

			case "error":
				// The non-standard 220 status marks a V2 error message while keeping it distinct
				// from 200.
				responseWrapper.setStatus(220);
				
				// Drop type parameter
				jsonObject.remove("type");

				String json = JSON.toJSON(jsonObject);
				// The length counts the bytes in the encoding the writer will use.
				responseWrapper.setContentLength(json.getBytes(Charset.forName(servletResponse.getCharacterEncoding())).length);
				responseWrapper.setContentType("application/json");
				
				servletResponse.getWriter().write(json);
				break;

			default:
				throw new ServletException("Unexpected message type: " + msgType);
		}
	}


	@Override
	public void destroy() {

	}
}
