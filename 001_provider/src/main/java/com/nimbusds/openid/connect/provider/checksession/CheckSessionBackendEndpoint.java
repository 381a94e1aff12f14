package com.nimbusds.openid.connect.provider.checksession;

import com.nimbusds.common.id.SID;
import com.nimbusds.openid.connect.provider.ProviderContext;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.common.WebAPIErrorResponse;
import com.nimbusds.sessionstore.SubjectSessionStore;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.TenantResolver;
import com.nimbusds.tenants.manager.TenantUnavailableException;

import java.util.HashSet;
import java.util.Set;

import jakarta.servlet.ServletContext;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Application;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.MonotonicNonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * OpenID Connect Check Session Backend JAX-RS endpoint. The backing Web
 * framework must auto-scan the package containing this handler.
 *
 * <p>Used to check whether the browser session (OP end-user session) has
 * changed or terminated.
 */
@ThreadSafe
@Path("/")
public class CheckSessionBackendEndpoint extends Application {


	/**
	 * The tenant resolver.
	 */
	private final @MonotonicNonNull TenantResolver tenantResolver;


	/**
	 * The subject session store.
	 */
	private final @MonotonicNonNull SubjectSessionStore subjectSessionStore;


	/**
	 * Creates a new OpenID Connect check session backend JAX-RS
	 * endpoint instance.
	 *
	 * @param servletContext The servlet context. Must have valid
	 *                       initialised attributes. Must not be
	 *                       {@code null}.
	 */
	public CheckSessionBackendEndpoint(@Context final ServletContext servletContext) {

		// Both collaborators are read once at construction, so a servlet context lacking the
		// provider attributes fails here rather than on the first request.
		subjectSessionStore = ProviderContext.from(servletContext).getSubjectSessionStore();

		tenantResolver = ProviderContext.from(servletContext).getTenantResolver();

		ProviderLoggers.MAIN.info("[OP2810] Created new JAX-RS check session backend endpoint instance");
	}


	/**
	 * Registers this instance with the JAX-RS container.
	 *
	 * @return The registered singletons.
	 */
	@Override
	public Set<Object> getSingletons() {

		// The container is handed this same instance, so the fields set in the constructor serve
		// every request and must stay safe for concurrent use.
		Set<Object> set = new HashSet<>();
		set.add(this);

		ProviderLoggers.MAIN.debug("[OP2811] Registered the check session backend endpoint with the JAX-RS container");
		return set;
	}


	/**
	 * End-user session (subject session) check endpoint.
	 *
	 * <p>This method returns a '{@code unchanged}' or '{@code changed}'
	 * response whenever there is a valid tenant context and a session ID
	 * for the given request.
	 *
	 * <ul>
	 *     <li>If the OP tenant context couldn't be resolved from the
	 *         request an error response is returned.
	 *     <li>If the session ID is missing an HTTP 400 Bad Request
	 *         status code is returned.
	 *     <li>If the session ID is present but the subject session is
	 *         non-existent an HTTP 200 OK status code is returned with
	 *         {@code changed} as the status message.
	 *     <li>If the session ID is valid an HTTP 200 OK status code is
	 *         returned with {@code unchanged} as the status message.
	 * </ul>
	 *
	 * @param tidHeader   Optional original tenant ID header. May be
	 *                    {@code null}.
	 * @param iidHeader   Optional original OpenID Provider issuer
	 *                    identifier URL header. May be {@code null}.
	 * @param sessionID   The end-user session ID. Must match the
	 *                    corresponding end-user session cookie. May be
	 *                    {@code null}.
	 *
	 * @return A plain text response set to 'unchanged' if the session
	 *         exists, otherwise to 'changed'.
	 */
	@POST
	@Consumes("application/x-www-form-urlencoded")
	@Produces("text/plain")
	public Response checkSession(@HeaderParam("Tenant-ID") final @Nullable String tidHeader,
				     @HeaderParam("Issuer") final @Nullable String iidHeader,
				     @FormParam("sid") final @Nullable String sessionID) {

		final TenantContext tenantCtx;
		try {
			// Tenant resolution comes first, so a request with an unknown tenant gets the tenant
			// error even when the session ID is also missing.
			tenantCtx = tenantResolver.resolveTenantContext(iidHeader, tidHeader);

		} catch (TenantUnavailableException e) {
			ProviderLoggers.CHECK_SESSION.error("[OP2812] Invalid check session request: {}", e.getMessage());
			return WebAPIErrorResponse.forErrorObject(e.toErrorObject());
		}

		// A missing session ID is a malformed request, not an ended session, so it gets 400 rather
		// than "changed".
		if (sessionID == null) {
			return Response.status(Response.Status.BAD_REQUEST).build();
		}

		String result;

		// Only existence is checked; any session found under this ID and tenant counts as
		// "unchanged".
		if (subjectSessionStore.get(new SID(sessionID), tenantCtx) != null) {
			// Session exists
			result = "unchanged";
		} else {
			// No such end-user session found
			result = "changed";
		}

		// The content type is set here as well as in the Produces annotation, so the plain text
		// body does not depend on content negotiation.
		return Response
			.status(Response.Status.OK)
			.type("text/plain")
			.entity(result)
			.build();
	}
}
