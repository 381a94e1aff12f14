package com.nimbusds.openid.connect.provider.authz;

import com.nimbusds.oauth2.sdk.AuthorizationRequest;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.util.StringUtils;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.sdk.AuthenticationRequest;

import java.net.URI;
import java.net.URISyntaxException;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Redirect URI template support.
 *
 * <p>A redirect URI template has the following form:
 *
 * <pre>
 * urn:c2id:redirect_uri_template:https://op.example.com/[param]
 * </pre>
 *
 * <p>When a template is applied the {@code urn:c2id:redirect_uri_template:}
 * prefix is removed and the {@code [param]} placeholder is replaced with the
 * supplied parameter value.
 */
public final class RedirectURITemplate {


	/**
	 * The redirect URI template scheme indicator.
	 */
	public static final String SCHEME = "urn";


	/**
	 * The redirect URI template prefix of the scheme specific part.
	 */
	public static final String PREFIX = "c2id:redirect_uri_template:";


	/**
	 * The redirect URI template parameter placeholder.
	 */
	public static final String PLACEHOLDER = "[param]";

	/**
	 * Applies the specified redirect URI template by inserting the
	 * specified parameter.
	 *
	 * <p>Note: This method is intended for invocation after
	 * {@link #isTemplate} has established that the redirect URI is a
	 * template so there's no need to repeat the validation.
	 *
	 * @param template The redirect URI template. Must not be {@code null}.
	 * @param param    The parameter to insert. Must not be {@code null}.
	 *
	 * @return The resulting redirect URI.
	 */
	public static URI applyToVerifiedTemplate(final URI template, final String param) {

		String prefixRemoved = template.toString().substring((SCHEME + ":" + PREFIX).length());

		try {
			// Every placeholder occurrence is replaced, and the parameter is not escaped. A result
			// that is not a valid URI becomes a ProviderException.
			return new URI(prefixRemoved.replace(PLACEHOLDER, param));
		} catch (URISyntaxException e) {
			throw new ProviderException(e.getMessage(), e);
		}
	}


	/**
	 * Applies a redirect URI template if present by inserting the specified
	 * parameter value.
	 *
	 * @param request The authorisation request. Must not be {@code null}.
	 * @param param   The parameter to insert, or {@code null} if none.
	 *
	 * @return The authorisation request.
	 */
	public static AuthorizationRequest apply(final AuthorizationRequest request, final @Nullable String param) {

		// A blank parameter or a missing redirect URI leaves the request as it is.
		if (StringUtils.isBlank(param) || request.getRedirectionURI() == null) {
			return request;
		}

		URI redirectURI = request.getRedirectionURI();

		if (! isTemplate(redirectURI)) {
			// No template, return as is
			return request;
		}

		// Apply template

		URI finalRedirectURI = RedirectURITemplate.applyToVerifiedTemplate(redirectURI, param);

		// The request's subtype is kept, so OpenID parameters are not lost when the request is
		// rebuilt.
		if (request instanceof AuthenticationRequest) {
			return new AuthenticationRequest.Builder((AuthenticationRequest)request)
				.redirectionURI(finalRedirectURI)
				.build();
		}

		return new AuthorizationRequest.Builder(request)
			.redirectionURI(finalRedirectURI)
			.build();
	}


	/**
	 * Returns {@code true} if the specified redirect URI is a template.
	 *
	 * @param redirectURI The redirect URI.
	 *
	 * @return {@code true} if the redirect URI is a valid template,
	 *         otherwise {@code false}.
	 */
	public static boolean isTemplate(final URI redirectURI) {

		try {
			return isTemplateWithException(redirectURI);
		} catch (ParseException e) {
			// ok
			return false;
		}
	}


	/**
	 * Returns {@code true} if the specified redirect URI is a template. If
	 * the redirect URI looks like a template, but does not have a proper
	 * [param] placeholder a ParseException is thrown.
	 *
	 * @param redirectURI The redirect URI.
	 *
	 * @return {@code true} if the redirect URI is a template, otherwise
	 *         {@code false}.
	 *
	 * @throws ParseException If the redirect URI template is invalid.
	 */
	public static boolean isTemplateWithException(final URI redirectURI) throws ParseException {

		// The scheme is compared case-insensitively, but the prefix below is compared
		// case-sensitively.
		if (! SCHEME.equalsIgnoreCase(redirectURI.getScheme())) {
			return false;
		}

		if (redirectURI.getSchemeSpecificPart() == null) {
			return false;
		}

		if (! redirectURI.getSchemeSpecificPart().startsWith(RedirectURITemplate.PREFIX)) {
			return false;
		}

		// A template, check for proper form

		if (! redirectURI.getSchemeSpecificPart().contains(RedirectURITemplate.PLACEHOLDER)) {
			// A URI with the template prefix but no placeholder is rejected here. isTemplate
			// reports it as false.
			throw new ParseException("The redirect_uri template must contain a " + RedirectURITemplate.PLACEHOLDER + " placeholder");
		}

		return true;
	}
}
