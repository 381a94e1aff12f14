package com.nimbusds.openid.connect.provider.authz.resolvers.reqobj;

import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.proc.BadJWTException;
import com.nimbusds.jwt.proc.DefaultJWTClaimsVerifier;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Issuer;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Custom request JWT claims set verifier
 */
public class RequestJWTClaimsSetVerifier extends DefaultJWTClaimsVerifier<RequestJWTContext> {


	/**
	 * The OpenID Provider issuer.
	 */
	private final Issuer opIssuer;


	/**
	 * Creates a new request JWT claims set verifier.
	 *
	 * @param opIssuer The OpenID Provider issuer. Must not be
	 *                 {@code null}.
	 */
	public RequestJWTClaimsSetVerifier(final Issuer opIssuer) {

		assert opIssuer != null;

		this.opIssuer = opIssuer;
	}


	/**
	 * Verifies the request JWT claims set.
	 *
	 * @param claimsSet The JWT claims set. Must be valid for signing or
	 *                  encryption. Must not be {@code null}.
	 * @param context   The context. Must not be {@code null}.
	 *
	 * @throws BadJWTException If verification failed.
	 */
	@Override
	public void verify(final JWTClaimsSet claimsSet, final RequestJWTContext context)
		throws BadJWTException {

		// The default checks (such as expiry) run first, then the issuer and audience rules.
		super.verify(claimsSet, context);

		// Must match client ID registered at OP, if present
		if (claimsSet.getIssuer() != null) {
			final ClientID clientID = context.getOIDCClientInformation().getID();
			// The issuer is optional, but if present it must be exactly the registered client_id.
			if (! clientID.getValue().equals(claimsSet.getIssuer())) {
				throw new BadJWTException("Unexpected JWT issuer, if set must be " + clientID);
			}
		}

		// Must include op issuer if present
		if (CollectionUtils.isNotEmpty(claimsSet.getAudience())) {
			// The audience is optional, but if present it must include the provider issuer among
			// its values.
			if (! claimsSet.getAudience().contains(opIssuer.getValue())) {
				throw new BadJWTException("Unexpected JWT audience, if set must contain " + opIssuer);
			}
		}
	}
}
