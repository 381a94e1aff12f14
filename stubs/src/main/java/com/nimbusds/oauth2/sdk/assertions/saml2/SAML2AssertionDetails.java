// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk.assertions.saml2;

import java.util.*;

import org.opensaml.saml.saml2.core.*;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.id.Subject;

/** The details of a SAML 2.0 bearer assertion relevant to RFC 7522 section 3. */
public class SAML2AssertionDetails {

	private final Issuer issuer;
	private final Subject subject;
	private final List<Audience> audience;
	private final Date exp;
	private final Date nbf;
	private final Date iat;
	private final String id;
	private final String recipient;

	public SAML2AssertionDetails(final Issuer issuer, final Subject subject, final List<Audience> audience, final Date exp,
				     final Date nbf, final Date iat, final String id, final String recipient) {
		this.issuer = issuer;
		this.subject = subject;
		this.audience = audience;
		this.exp = exp;
		this.nbf = nbf;
		this.iat = iat;
		this.id = id;
		this.recipient = recipient;
	}

	public Issuer getIssuer() { return issuer; }

	public Subject getSubject() { return subject; }

	public List<Audience> getAudience() { return audience; }

	/** Expiration: the bearer confirmation NotOnOrAfter, else the Conditions NotOnOrAfter. */
	public Date getExpirationTime() { return exp; }

	public Date getNotBeforeTime() { return nbf; }

	public Date getIssueTime() { return iat; }

	public String getID() { return id; }

	public String getRecipient() { return recipient; }

	private static Date toDate(final java.time.Instant i) { return i != null ? Date.from(i) : null; }

	/**
	 * Extracts the details; the assertion must have an issuer, a subject
	 * name ID, an audience restriction and an expiration.
	 */
	public static SAML2AssertionDetails parse(final Assertion a) throws ParseException {
		if (a.getIssuer() == null || a.getIssuer().getValue() == null || a.getIssuer().getValue().isBlank())
			throw new ParseException("Missing SAML 2.0 assertion issuer");
		if (a.getSubject() == null || a.getSubject().getNameID() == null || a.getSubject().getNameID().getValue() == null || a.getSubject().getNameID().getValue().isBlank())
			throw new ParseException("Missing SAML 2.0 assertion subject name ID");
		List<Audience> aud = new ArrayList<>();
		Conditions conditions = a.getConditions();
		if (conditions != null) {
			for (AudienceRestriction ar : conditions.getAudienceRestrictions())
				for (org.opensaml.saml.saml2.core.Audience au : ar.getAudiences())
					if (au.getURI() != null && !au.getURI().isBlank()) aud.add(new Audience(au.getURI()));
		}
		if (aud.isEmpty()) throw new ParseException("Missing SAML 2.0 assertion audience restriction");
		Date exp = null;
		String recipient = null;
		for (SubjectConfirmation sc : a.getSubject().getSubjectConfirmations()) {
			if (!SubjectConfirmation.METHOD_BEARER.equals(sc.getMethod()) || sc.getSubjectConfirmationData() == null) continue;
			exp = toDate(sc.getSubjectConfirmationData().getNotOnOrAfter());
			recipient = sc.getSubjectConfirmationData().getRecipient();
			if (exp != null) break;
		}
		if (exp == null && conditions != null) exp = toDate(conditions.getNotOnOrAfter());
		if (exp == null) throw new ParseException("Missing SAML 2.0 assertion expiration (NotOnOrAfter)");
		return new SAML2AssertionDetails(new Issuer(a.getIssuer().getValue()), new Subject(a.getSubject().getNameID().getValue()), aud, exp,
			conditions != null ? toDate(conditions.getNotBefore()) : null, toDate(a.getIssueInstant()), a.getID(), recipient);
	}
}
