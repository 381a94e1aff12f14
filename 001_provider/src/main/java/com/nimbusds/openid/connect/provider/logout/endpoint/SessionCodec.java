package com.nimbusds.openid.connect.provider.logout.endpoint;

import com.nimbusds.common.id.SID;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jose.crypto.MACVerifier;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.jwt.proc.BadJWTException;
import com.nimbusds.jwt.proc.ExpiredJWTException;
import com.nimbusds.openid.connect.provider.ProviderException;

import java.text.ParseException;
import java.util.Date;

import javax.crypto.SecretKey;

import net.jcip.annotations.ThreadSafe;

/**
 * Logout session codec.
 *
 * <p>Uses compact HMAC-protected JWT tokens for stateless encoding.
 */
@ThreadSafe
public class SessionCodec {
	
	
	/**
	 * The same algorithm must be used to sign in encode and to verify in decode.
	 */
	static final JWSAlgorithm HMAC_ALG = JWSAlgorithm.HS256;
	
	
	/**
	 * Encodes the specified logout session payload to an SID.
	 *
	 * @param logoutSession The logout session payload.
	 * @param hmacKey       The HMAC key to use. Must not be {@code null}.
	 *
	 * @return The encoded SID.
	 */
	public static SID encode(final LogoutSession logoutSession, final SecretKey hmacKey) {
		JWTClaimsSet claimsSet = logoutSession.toJWTClaimsSet();
		SignedJWT jwt = new SignedJWT(new JWSHeader(HMAC_ALG), claimsSet);
		
		try {
			jwt.sign(new MACSigner(hmacKey));
		} catch (JOSEException e) {
			// Should never happen
			throw new ProviderException("Couldn't encode logout session: " + e.getMessage(), e);
		}
		
		// The compact serialized JWT is itself the SID, so the SID holds the whole logout session
		// payload.
		return new SID(jwt.serialize());
	}
	
	
	/**
	 * Decodes the specified SID to a logout session payload.
	 *
	 * @param logoutSID The subject session ID, as JWT.
	 * @param hmacKey   The HMAC key to use. Must not be {@code null}.
	 *
	 * @return The logout session payload.
	 *
	 * @throws BadJWTException On an invalid JWT.
	 */
	public static LogoutSession decode(final SID logoutSID, final SecretKey hmacKey)
		throws BadJWTException {
		
		final SignedJWT jwt;
		
		try {
			jwt = SignedJWT.parse(logoutSID.toString());
			
			// The signature is checked before the claims are read, so an unsigned or tampered
			// payload is never parsed into a LogoutSession.
			if (! jwt.verify(new MACVerifier(hmacKey))) {
				// Bad signature
				throw new BadJWTException("Bad JWT signature");
			}
			
			Date exp = jwt.getJWTClaimsSet().getExpirationTime();
			if (exp != null && exp.before(new Date())) {
				throw new ExpiredJWTException("Expired logout session");
			}
			
		} catch (ParseException e) {
			// A malformed SID is a client fault, reported as BadJWTException. Verifier failures
			// are treated as server errors instead.
			throw new BadJWTException("Invalid JWT: " + e.getMessage());
		} catch (JOSEException e) {
			// Server error
			throw new ProviderException("Couldn't validate HMAC: " +e.getMessage(), e);
		}
		
		try {
			// The claims here were produced by encode and then verified, so a parse failure is
			// treated as a server error.
			return LogoutSession.parse(jwt.getJWTClaimsSet());
		} catch (ParseException e) {
			// Should not happen
			throw new ProviderException("Invalid logout session encoding: " + e.getMessage(), e);
		}
	}
}
