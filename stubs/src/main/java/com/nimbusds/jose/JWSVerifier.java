// Stand-in for the maker's JOSE library class of this name (only the members this project calls).
package com.nimbusds.jose;

import java.util.Set;

import com.nimbusds.jose.jca.JCAContext;
import com.nimbusds.jose.util.Base64URL;

/** Verifies JWS signatures. */
public interface JWSVerifier {

	boolean verify(JWSHeader header, byte[] signingInput, Base64URL signature) throws JOSEException;

	Set<JWSAlgorithm> supportedJWSAlgorithms();

	JCAContext getJCAContext();
}
