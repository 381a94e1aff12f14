// Stand-in for the maker's JOSE library class of this name (only the members this project calls).
package com.nimbusds.jwt.proc;

import java.security.Key;
import java.text.ParseException;
import java.util.List;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.factories.DefaultJWEDecrypterFactory;
import com.nimbusds.jose.crypto.factories.DefaultJWSVerifierFactory;
import com.nimbusds.jose.proc.BadJOSEException;
import com.nimbusds.jose.proc.JWEKeySelector;
import com.nimbusds.jose.proc.JWSKeySelector;
import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.jwt.EncryptedJWT;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.JWTParser;
import com.nimbusds.jwt.PlainJWT;
import com.nimbusds.jwt.SignedJWT;

/**
 * Processes signed, encrypted (optionally nesting a signed JWT) and
 * unsecured JWTs: selects the candidate keys, verifies or decrypts with each
 * in turn, then verifies the claims. Unsecured JWTs are rejected unless a
 * subclass overrides {@link #process(PlainJWT, SecurityContext)}.
 */
public class DefaultJWTProcessor<C extends SecurityContext> {

	/**
	 * The verifier and decrypter factories are fixed here, whereas the library's processor lets
	 * both be replaced through setters.
	 */
	private static final DefaultJWSVerifierFactory JWS_VERIFIERS = new DefaultJWSVerifierFactory();

	private static final DefaultJWEDecrypterFactory JWE_DECRYPTERS = new DefaultJWEDecrypterFactory();

	private JWSKeySelector<C> jwsKeySelector;

	private JWTClaimsSetAwareJWSKeySelector<C> claimsSetAwareJWSKeySelector;

	private JWEKeySelector<C> jweKeySelector;

	private JWTClaimsSetVerifier<C> claimsVerifier = new DefaultJWTClaimsVerifier<>();

	public void setJWSKeySelector(final JWSKeySelector<C> s) { jwsKeySelector = s; }
	public void setJWTClaimsSetAwareJWSKeySelector(final JWTClaimsSetAwareJWSKeySelector<C> s) { claimsSetAwareJWSKeySelector = s; }
	public void setJWEKeySelector(final JWEKeySelector<C> s) { jweKeySelector = s; }
	public JWTClaimsSetVerifier<C> getJWTClaimsSetVerifier() { return claimsVerifier; }
	/** Sets the claims verifier; null disables claims checks. */
	public void setJWTClaimsSetVerifier(final JWTClaimsSetVerifier<C> v) { claimsVerifier = v; }

	public JWTClaimsSet process(final String jwtString, final C context) throws ParseException, BadJOSEException, JOSEException {
		return process(JWTParser.parse(jwtString), context);
	}

	public JWTClaimsSet process(final JWT jwt, final C context) throws BadJOSEException, JOSEException {
		if (jwt instanceof SignedJWT) return process((SignedJWT) jwt, context);
		if (jwt instanceof EncryptedJWT) return process((EncryptedJWT) jwt, context);
		if (jwt instanceof PlainJWT) return process((PlainJWT) jwt, context);
		throw new JOSEException("Unexpected JWT object type: " + jwt.getClass());
	}

	/** Rejects unsecured JWTs; override to accept them. */
	public JWTClaimsSet process(final PlainJWT plainJWT, final C context) throws BadJOSEException, JOSEException {
		throw new BadJOSEException("Unsecured (plain) JWTs are rejected");
	}

	public JWTClaimsSet process(final SignedJWT signedJWT, final C context) throws BadJOSEException, JOSEException {
		// No "typ" header check runs before the keys are selected, unlike the library's processor,
		// which by default accepts only a JWT type or none.
		JWTClaimsSet claims = claims(signedJWT);
		List<? extends Key> keys;
		if (claimsSetAwareJWSKeySelector != null) {
			keys = claimsSetAwareJWSKeySelector.selectKeys(signedJWT.getHeader(), claims, context);
		} else if (jwsKeySelector != null) {
			keys = jwsKeySelector.selectJWSKeys(signedJWT.getHeader(), context);
		} else {
			throw new BadJOSEException("Signed JWT rejected: No JWS key selector is configured");
		}
		if (keys == null || keys.isEmpty()) throw new BadJOSEException("Signed JWT rejected: Another algorithm expected, or no matching key(s) found");
		for (Key key : keys) {
			JWSVerifier verifier;
			try {
				verifier = JWS_VERIFIERS.createJWSVerifier(signedJWT.getHeader(), key);
			} catch (JOSEException e) {
				continue; // key not for this algorithm
			}
			if (signedJWT.verify(verifier)) return verifyClaims(claims, context);
		}
		// Failing every key ends in a plain BadJOSEException here, while the library throws
		// BadJWSException once the last candidate's signature check fails.
		throw new BadJOSEException("Signed JWT rejected: Invalid signature or no matching verifier(s) found");
	}

	public JWTClaimsSet process(final EncryptedJWT encryptedJWT, final C context) throws BadJOSEException, JOSEException {
		if (jweKeySelector == null) throw new BadJOSEException("Encrypted JWT rejected: No JWE key selector is configured");
		List<? extends Key> keys = jweKeySelector.selectJWEKeys(encryptedJWT.getHeader(), context);
		if (keys == null || keys.isEmpty()) throw new BadJOSEException("Encrypted JWT rejected: Another algorithm expected, or no matching key(s) found");
		JOSEException last = null;
		for (Key key : keys) {
			try {
				encryptedJWT.decrypt(JWE_DECRYPTERS.createJWEDecrypter(encryptedJWT.getHeader(), key));
				break;
			} catch (JOSEException e) {
				last = e;
			}
		}
		if (encryptedJWT.getState() != EncryptedJWT.State.DECRYPTED)
			throw new BadJOSEException("Encrypted JWT rejected: " + (last != null ? last.getMessage() : "No matching decrypter found"), last);
		if ("JWT".equalsIgnoreCase(encryptedJWT.getHeader().getContentType())) {
			SignedJWT nested = encryptedJWT.getPayload().toSignedJWT();
			if (nested == null) throw new BadJWTException("The payload is not a nested signed JWT");
			return process(nested, context);
		}
		return verifyClaims(claims(encryptedJWT), context);
	}

	private static JWTClaimsSet claims(final JWT jwt) throws BadJWTException {
		try {
			JWTClaimsSet c = jwt.getJWTClaimsSet();
			if (c == null) throw new BadJWTException("The JWT has no claims set");
			return c;
		} catch (ParseException e) {
			throw new BadJWTException(e.getMessage(), e);
		}
	}

	private JWTClaimsSet verifyClaims(final JWTClaimsSet claims, final C context) throws BadJWTException {
		if (claimsVerifier != null) claimsVerifier.verify(claims, context);
		return claims;
	}
}
