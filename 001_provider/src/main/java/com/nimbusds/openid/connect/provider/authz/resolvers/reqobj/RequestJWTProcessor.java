/*
 * Processes unsigned Request JWTs by parsing their claims and checking them with the configured
 * claims-set verifier, replacing the inherited handling of plain JWTs.
 */
package com.nimbusds.openid.connect.provider.authz.resolvers.reqobj;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.proc.BadJOSEException;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.PlainJWT;
import com.nimbusds.jwt.proc.BadJWTException;
import com.nimbusds.jwt.proc.DefaultJWTProcessor;

import java.text.ParseException;

import net.jcip.annotations.ThreadSafe;

/**
 * Request JWT processor.
 */
@ThreadSafe
public class RequestJWTProcessor extends DefaultJWTProcessor<RequestJWTContext> {		
	
	
	@Override
	public JWTClaimsSet process(final PlainJWT plainJWT,
				    final RequestJWTContext context)
		throws BadJOSEException, JOSEException {
		
		JWTClaimsSet claimsSet;
		
		try {
			claimsSet = plainJWT.getJWTClaimsSet();
			
		} catch (ParseException e) {
		
			// A claims parse error becomes a BadJOSEException subtype, so callers report it as an
			// invalid JWT.
			throw new BadJWTException(e.getMessage());
		}
		
		// The verifier is set by RequestJWTValidator; a failed check throws, so unverified claims
		// are never returned.
		getJWTClaimsSetVerifier().verify(claimsSet, context);
		
		return claimsSet;
	}
}
