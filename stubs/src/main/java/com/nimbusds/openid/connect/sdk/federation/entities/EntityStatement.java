// Stand-in for the maker's OpenID Connect SDK class of this name (only the members this project calls).
package com.nimbusds.openid.connect.sdk.federation.entities;

import java.util.List;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.ECDSASigner;
import com.nimbusds.jose.crypto.ECDSAVerifier;
import com.nimbusds.jose.crypto.Ed25519Signer;
import com.nimbusds.jose.crypto.Ed25519Verifier;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.OctetKeyPair;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.oauth2.sdk.ParseException;

/** A signed entity statement (OpenID Federation 1.0, 3). */
public final class EntityStatement {

	/** The entity statement JWT type. */
	public static final JOSEObjectType JOSE_OBJECT_TYPE = new JOSEObjectType("entity-statement+jwt");

	private final SignedJWT signedStatement;

	private final EntityStatementClaimsSet claimsSet;

	private EntityStatement(final SignedJWT signedStatement, final EntityStatementClaimsSet claimsSet) {
		this.signedStatement = signedStatement;
		this.claimsSet = claimsSet;
	}

	public SignedJWT getSignedStatement() {
		return signedStatement;
	}

	public EntityStatementClaimsSet getClaimsSet() {
		return claimsSet;
	}

	/** Returns the ID of the entity the statement is about (sub). */
	public EntityID getEntityID() {
		return new EntityID(claimsSet.getSubject().getValue());
	}

	/** Returns {@code true} for an entity configuration (iss = sub). */
	public boolean isSelfStatement() {
		return claimsSet.isSelfStatement();
	}

	/** Signs the claims with the JWK: RS256 for RSA, ES256/384/512 by EC curve, EdDSA for Ed25519. */
	public static EntityStatement sign(final EntityStatementClaimsSet claims, final JWK jwk) throws JOSEException {
		JWSAlgorithm alg;
		JWSSigner signer;
		if (jwk instanceof RSAKey) {
			alg = JWSAlgorithm.RS256;
			signer = new RSASSASigner(((RSAKey) jwk).toPrivateKey());
		} else if (jwk instanceof ECKey) {
			Curve crv = ((ECKey) jwk).getCurve();
			alg = Curve.P_384.equals(crv) ? JWSAlgorithm.ES384 : Curve.P_521.equals(crv) ? JWSAlgorithm.ES512 :
				Curve.SECP256K1.equals(crv) ? JWSAlgorithm.ES256K : JWSAlgorithm.ES256;
			signer = new ECDSASigner((ECKey) jwk);
		} else if (jwk instanceof OctetKeyPair) {
			alg = JWSAlgorithm.EdDSA;
			signer = new Ed25519Signer((OctetKeyPair) jwk);
		} else {
			throw new JOSEException("Unsupported entity statement signing key type: " + jwk.getKeyType());
		}
		JWTClaimsSet jwtClaims;
		try {
			jwtClaims = claims.toJWTClaimsSet();
		} catch (ParseException e) {
			throw new JOSEException("Invalid entity statement claims: " + e.getMessage(), e);
		}
		SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(alg).type(JOSE_OBJECT_TYPE).keyID(jwk.getKeyID()).build(), jwtClaims);
		jwt.sign(signer);
		return new EntityStatement(jwt, claims);
	}

	/** Parses a signed entity statement; the signature is not verified. */
	public static EntityStatement parse(final SignedJWT jwt) throws ParseException {
		try {
			return new EntityStatement(jwt, EntityStatementClaimsSet.parse(jwt.getJWTClaimsSet()));
		} catch (java.text.ParseException e) {
			throw new ParseException("Invalid entity statement claims: " + e.getMessage(), e);
		}
	}

	/** Parses a signed entity statement string; the signature is not verified. */
	public static EntityStatement parse(final String s) throws ParseException {
		try {
			return parse(SignedJWT.parse(s));
		} catch (java.text.ParseException e) {
			throw new ParseException("Invalid entity statement JWT: " + e.getMessage(), e);
		}
	}

	/** Verifies the signature with a key of the JWK set (by kid if set); throws on failure or expiry. */
	public void verifySignature(final JWKSet jwkSet) throws JOSEException {
		if (jwkSet == null) {
			throw new JOSEException("Missing JWK set to verify the entity statement of " + getEntityID());
		}
		java.util.Date exp = claimsSet.getExpirationTime();
		if (exp != null && exp.getTime() + 60_000L < System.currentTimeMillis()) {
			throw new JOSEException("Expired entity statement issued by " + claimsSet.getIssuer() + " about " + getEntityID());
		}
		String kid = signedStatement.getHeader().getKeyID();
		List<JWK> keys = jwkSet.getKeys();
		for (JWK jwk: keys) {
			if (kid != null && jwk.getKeyID() != null && !kid.equals(jwk.getKeyID())) {
				continue;
			}
			JWSVerifier verifier;
			if (jwk instanceof RSAKey) {
				verifier = new RSASSAVerifier((RSAKey) jwk);
			} else if (jwk instanceof ECKey) {
				verifier = new ECDSAVerifier((ECKey) jwk);
			} else if (jwk instanceof OctetKeyPair) {
				verifier = new Ed25519Verifier((OctetKeyPair) jwk);
			} else {
				continue;
			}
			try {
				if (signedStatement.verify(verifier)) {
					return;
				}
			} catch (JOSEException e) {
				// key of wrong family for the algorithm, try next
			}
		}
		throw new JOSEException("Invalid entity statement signature of " + claimsSet.getIssuer() + " about " + getEntityID());
	}

	/** Verifies the signature of an entity configuration with its own JWK set. */
	public void verifySignatureOfSelfStatement() throws JOSEException {
		if (!isSelfStatement()) {
			throw new JOSEException("Entity statement not self-issued");
		}
		verifySignature(claimsSet.getJWKSet());
	}
}
