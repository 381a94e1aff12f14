package com.nimbusds.openid.connect.provider.common;

import com.nimbusds.openid.connect.provider.tls.ClientX509CertificateExtractor;

import jakarta.servlet.http.HttpServlet;

/**
 * Abstract HTTP servlet with client X.509 certificate extractor.
 */
public abstract class HttpServletWithClientX509CertificateExtractor extends HttpServlet {


	/**
	 * The client X.509 certificate extractor.
	 */
	protected ClientX509CertificateExtractor clientCertExtractor;
}
