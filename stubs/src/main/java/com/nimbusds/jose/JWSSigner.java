// Stand-in for the maker's JOSE library class of this name (only the members this project calls).
package com.nimbusds.jose;

import java.util.Set;

import com.nimbusds.jose.jca.JCAContext;
import com.nimbusds.jose.util.Base64URL;

/** Creates JWS signatures. */
public interface JWSSigner {

	/** Signs the ASCII signing input, returning the signature. */
	Base64URL sign(JWSHeader header, byte[] signingInput) throws JOSEException;

	Set<JWSAlgorithm> supportedJWSAlgorithms();

	JCAContext getJCAContext();
}
