// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk.assertions.saml2;

import java.io.StringReader;
import java.security.Key;
import java.security.PublicKey;

import javax.crypto.SecretKey;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.opensaml.core.config.InitializationService;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.io.Unmarshaller;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.security.impl.SAMLSignatureProfileValidator;
import org.opensaml.security.credential.BasicCredential;
import org.opensaml.xmlsec.signature.support.SignatureValidator;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.Issuer;

/** Validates SAML 2.0 bearer assertions (RFC 7522 section 3) on OpenSAML 4: details, issuer and XML signature. */
public class SAML2AssertionValidator {

	private static volatile boolean initialized;

	private final SAML2AssertionDetailsVerifier detailsVerifier;

	public SAML2AssertionValidator(final SAML2AssertionDetailsVerifier detailsVerifier) {
		if (detailsVerifier == null) throw new IllegalArgumentException("The SAML 2.0 assertion details verifier must not be null");
		this.detailsVerifier = detailsVerifier;
	}

	private static synchronized void init() throws ParseException {
		if (initialized) return;
		try {
			InitializationService.initialize();
			initialized = true;
		} catch (Exception e) {
			throw new ParseException("Couldn't initialize OpenSAML: " + e.getMessage(), e);
		}
	}

	/** Parses a SAML 2.0 assertion from XML (no DTDs, no external entities). */
	public static Assertion parse(final String xml) throws ParseException {
		init();
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			dbf.setXIncludeAware(false);
			dbf.setExpandEntityReferences(false);
			Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
			Element el = doc.getDocumentElement();
			Unmarshaller u = XMLObjectProviderRegistrySupport.getUnmarshallerFactory().getUnmarshaller(el);
			if (u == null) throw new ParseException("Unsupported XML element: " + el.getLocalName());
			XMLObject o = u.unmarshall(el);
			if (!(o instanceof Assertion)) throw new ParseException("The XML object is not a SAML 2.0 assertion");
			return (Assertion) o;
		} catch (ParseException e) {
			throw e;
		} catch (Exception e) {
			throw new ParseException("Invalid SAML 2.0 assertion: " + e.getMessage(), e);
		}
	}

	/**
	 * Validates the assertion details, its issuer and its XML signature
	 * with the given public key or HMAC secret key.
	 */
	public SAML2AssertionDetails validate(final Assertion assertion, final Issuer expectedIssuer, final Key key) throws BadSAML2AssertionException {
		SAML2AssertionDetails details;
		try {
			details = SAML2AssertionDetails.parse(assertion);
		} catch (ParseException e) {
			throw new BadSAML2AssertionException("Invalid SAML 2.0 assertion: " + e.getMessage(), e);
		}
		detailsVerifier.verify(details);
		if (expectedIssuer != null && !expectedIssuer.equals(details.getIssuer()))
			throw new BadSAML2AssertionException("Unexpected SAML 2.0 assertion issuer: " + details.getIssuer());
		if (!assertion.isSigned() || assertion.getSignature() == null) throw new BadSAML2AssertionException("Missing SAML 2.0 assertion XML signature");
		BasicCredential cred;
		if (key instanceof PublicKey) cred = new BasicCredential((PublicKey) key);
		else if (key instanceof SecretKey) cred = new BasicCredential((SecretKey) key);
		else throw new BadSAML2AssertionException("Unsupported key for SAML 2.0 assertion signature validation");
		try {
			new SAMLSignatureProfileValidator().validate(assertion.getSignature());
			SignatureValidator.validate(assertion.getSignature(), cred);
		} catch (Exception e) {
			throw new BadSAML2AssertionException("Invalid SAML 2.0 assertion signature: " + e.getMessage(), e);
		}
		return details;
	}
}
