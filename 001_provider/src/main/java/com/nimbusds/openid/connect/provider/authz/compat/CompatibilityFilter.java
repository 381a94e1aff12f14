package com.nimbusds.openid.connect.provider.authz.compat;

import com.nimbusds.common.json.JSON;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;

import java.io.IOException;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

import net.minidev.json.JSONObject;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Compatibility filter. Applies a transformation to JSON request bodies
 * before passing them down the filter chain.
 */
public abstract class CompatibilityFilter implements Filter {
	
	
	@Override
	public void init(final FilterConfig config) {
		
		// no op
	}
	
	
	/**
	 * Rewrites the JSON object of the request body.
	 *
	 * @param jsonObject The parsed JSON request body.
	 *
	 * @return The rewritten JSON object.
	 */
	public abstract JSONObject rewrite(final JSONObject jsonObject);
	
	
	@Override
	public void doFilter(final ServletRequest req, final ServletResponse resp, final FilterChain chain)
		throws IOException, ServletException {
		
		// The media type is compared without parameters such as a charset.
		if (! StringUtils.equalsIgnoreCase("application/json", StringUtils.trim(StringUtils.substringBefore(req.getContentType(), ";")))) {
			chain.doFilter(req, resp);
			return;
		}
		
		// The reader is consumed here, so every later path must forward a request that can still
		// supply the body.
		final String input = IOUtils.toString(req.getReader());
		
		JSONObject jsonObject;
		
		try {
			jsonObject = JSONObjectUtils.parse(input);
			
		} catch (ParseException e) {
			// Unparseable JSON is passed on as it came, for downstream to reject.
			chain.doFilter(new RewrittenServletRequest(req, input), resp);
			return;
		}
		
		jsonObject = rewrite(jsonObject);
		
		// The rewritten JSON replaces the consumed body for downstream handlers.
		final RewrittenServletRequest rewrittenReq = new RewrittenServletRequest(req, JSON.toJSON(jsonObject));
		
		chain.doFilter(rewrittenReq, resp);
	}
	
	
	@Override
	public void destroy() {
		// no op
	}
}
