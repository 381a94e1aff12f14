package com.nimbusds.openid.connect.provider;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.crypto.bc.BouncyCastleProviderSingleton;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.OctetKeyPair;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.loader.PKCS11Utils;
import com.nimbusds.openid.connect.provider.jwkset.JWKsSpec;
import com.nimbusds.openid.connect.provider.jwkset.validator.SigningJWKValidator;

import java.security.Provider;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Validates the keys in the OpenID Connect provider (OP) JWK set.
 */
public class ProviderJWKSetValidator {
        
        
        /**
         * Validates a federation JWK set contains valid signing keys for
         * this OP.
         *
         * @param federationJWKSet The federation JWK set. Must not be
         *                         {@code null}.
         *
         * @throws ProviderException If validation failed.
         */
        public static void validateForFederation(final JWKSet federationJWKSet)
                throws ProviderException {

                try {
                        // Only RSA keys loaded for RS256 are required in the federation set; other
                        // key types in it are not checked here.
                        List<RSAKey> rsaJWKs = JWKsSpec.Federation.RotatedRSASigning.loadKeys(federationJWKSet, JWSAlgorithm.RS256);

                        // At least one RSA signing key must exist, otherwise the federation entity
                        // has nothing to sign with.
                        if (rsaJWKs.isEmpty()) {
                                throw new ProviderException("Invalid OP JWK set: Missing RSA signing key(s)");
                        }

                        for (var jwk: rsaJWKs) {
                                // Check if PKCS#11 key
                                Provider jcaSignProvider = resolvePKCS11ProviderIfPresent(jwk);
                                // A signature is created and verified with each key, so a key that
                                // parses but cannot sign fails startup instead of a later request.
                                SigningJWKValidator.testSignAndVerify(jwk, jcaSignProvider, BouncyCastleProviderSingleton.getInstance());
                        }

                } catch (JOSEException e) {
                        // Key loading and signing failures are rewrapped so callers handle only
                        // ProviderException.
                        throw new ProviderException("Invalid federation JWK set: " + e.getMessage(), e);
                }
        }
        
        
        /**
         * Validates the specified provider (OP) JWK set for the proper
         * inclusion of the required signing and encryption keys. Also
         * checks if the signing keys can be used to create and verify
         * signatures.
         *
         * @param opJWKSet The provider JWK set. Must not be {@code null}.
         *
         * @throws ProviderException If validation failed.
         */
        public static void validateForOP(final JWKSet opJWKSet)
                throws ProviderException {
                
                // Check for empty JWK set
                if (opJWKSet.getKeys().isEmpty()) {
                        // An empty set is rejected before any loading, so none of the later checks
                        // run on no keys.
                        throw new ProviderException("Invalid OP JWK set: No keys found");
                }
                
                // Check for required key ID (kid) and use on every JWK
                for (JWK jwk: opJWKSet.getKeys()) {
                        // A blank kid, including whitespace only, is rejected, as each key must be
                        // selectable by its ID.
                        if (StringUtils.isBlank(jwk.getKeyID())) {
                                throw new ProviderException("Invalid OP JWK set: All keys must specify a key identifier (\"kid\")");
                        }

                        // Every key must state its use, which the spec loaders below depend on to
                        // pick signing and encryption keys.
                        if (jwk.getKeyUse() == null) {
                                throw new ProviderException("Invalid OP JWK set: All keys must specify a key use (\"use\")");
                        }
                }

                try {
                        // RS256 signing is mandatory for the OP, so at least one RSA signing key
                        // must be present.
                        List<RSAKey> rsaJWKs = JWKsSpec.OP.RotatedRSASigning.loadKeys(opJWKSet, JWSAlgorithm.RS256);

                        if (rsaJWKs.isEmpty()) {
                                throw new ProviderException("Invalid OP JWK set: Missing RSA signing key(s)");
                        }

                        for (RSAKey jwk: rsaJWKs) {
                                // Check if PKCS#11 key
                                Provider jcaSignProvider = resolvePKCS11ProviderIfPresent(jwk);
                                SigningJWKValidator.testSignAndVerify(jwk, jcaSignProvider, BouncyCastleProviderSingleton.getInstance());
                        }

                        // EC keys are optional: an empty list for any EC algorithm passes, but
                        // each key that is found must sign and verify.
                        for (JWSAlgorithm alg : JWSAlgorithm.Family.EC) {

                                List<ECKey> ecJWKs = JWKsSpec.OP.RotatedECSigning.loadKeys(opJWKSet, alg);

                                for (ECKey jwk : ecJWKs) {
                                        // Check if PKCS#11 key
                                        Provider jcaSignProvider = resolvePKCS11ProviderIfPresent(jwk);
                                        // Use BC provider for secp256k1
                                        if (jcaSignProvider == null && Curve.SECP256K1.equals(jwk.getCurve())) {
                                                // When the key is not held by a PKCS#11 token,
                                                // secp256k1 signing is done with BouncyCastle.
                                                jcaSignProvider = BouncyCastleProviderSingleton.getInstance();
                                        }
                                        SigningJWKValidator.testSignAndVerify(jwk, jcaSignProvider, BouncyCastleProviderSingleton.getInstance());
                                }
                        }

                        List<OctetKeyPair> okpJWKs = JWKsSpec.OP.RotatedEdDSASigning.loadKeys(opJWKSet);

                        for (OctetKeyPair jwk: okpJWKs) {
                                // EdDSA keys are tested with the default providers only, with no
                                // PKCS#11 lookup.
                                SigningJWKValidator.testSignAndVerify(jwk);
                        }

                        JWKsSpec.OP.RotatedEdDSASigning.loadKeys(opJWKSet);
                        // The remaining loads are run only for the exceptions they raise on a
                        // malformed or missing key; their results are not used.
                        JWKsSpec.OP.RotatedAccessTokenDirectEncryption.loadKeys(opJWKSet, EncryptionMethod.A128GCM);

                        JWKsSpec.OP.HMAC.loadKey(opJWKSet);
                        JWKsSpec.OP.SubjectEncryption.loadKey(opJWKSet);
                        JWKsSpec.OP.RefreshTokenEncryption.loadKey(opJWKSet);

                } catch (JOSEException e) {
                        throw new ProviderException("Invalid OP JWK set: " + e.getMessage(), e);
                }
        }
        
        
        /**
         * Returns the JCA provider of a PKCS#11 key.
         *
         * @param jwk The JWK.
         *
         * @return The JCA provider, {@code null} if not a PKCS#11 key.
         */
        private static @Nullable Provider resolvePKCS11ProviderIfPresent(final JWK jwk) {
                
                Provider jcaProvider = null;
                
                if (PKCS11Utils.isPKCS11Key(jwk)) {
                        // For a PKCS#11 key the provider comes from the keystore holding it, so
                        // signing runs on that device.
                        jcaProvider = jwk.getKeyStore().getProvider();
                }
                
                return jcaProvider;
        }
        
        
        /**
         * Prevents public instantiation.
         */
        private ProviderJWKSetValidator() {}
}
