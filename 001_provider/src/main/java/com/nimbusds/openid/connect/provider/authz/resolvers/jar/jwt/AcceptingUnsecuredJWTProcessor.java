/*
 * Processes an unsecured JWT request object by parsing its claims, checking that the client's
 * metadata permits unsecured JARs, running the configured claims verifier, and returning the
 * claims.
 */
package com.nimbusds.openid.connect.provider.authz.resolvers.jar.jwt;

import com.nimbusds.jose.proc.BadJOSEException;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.PlainJWT;
import com.nimbusds.jwt.proc.BadJWTException;
import com.nimbusds.jwt.proc.DefaultJWTProcessor;
import com.nimbusds.openid.connect.provider.authz.resolvers.jar.JARCompliance;

import java.text.ParseException;

import net.jcip.annotations.ThreadSafe;

/**
 * Accepting unsecured "alg:none" JWTs.
 */
@ThreadSafe
public class AcceptingUnsecuredJWTProcessor
	extends DefaultJWTProcessor<JARContext> {
	
	
	@Override
	public JWTClaimsSet process(final PlainJWT plainJWT,
				    final JARContext requestCtx)
		throws BadJOSEException {
	
		JWTClaimsSet claimsSet;
		// A ParseException is rethrown as BadJWTException so that callers only have to handle the
		// BadJOSEException declared by process.
		try {
			claimsSet = plainJWT.getJWTClaimsSet();
		} catch (ParseException e) {
			// Payload not a JSON object
			throw new BadJWTException(e.getMessage());
		}
		
		// This runs after parsing, so a payload that isn't a JSON object fails before any client
		// metadata is consulted.
		JARCompliance.ensureClientMayUseUnsecuredJARs(requestCtx.getClientContext().getOIDCClientInformation().getMetadata());
		
		// Check the JWT claims
		getJWTClaimsSetVerifier().verify(claimsSet, requestCtx);
		
		return claimsSet;
	}
}
