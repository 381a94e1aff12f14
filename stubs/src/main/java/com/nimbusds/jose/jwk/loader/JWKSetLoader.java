// Stand-in for the maker's JOSE library class of this name (only the members this project calls).
package com.nimbusds.jose.jwk.loader;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.util.Base64;

/**
 * Loads a JWK set from a system property (the JSON itself) or else from a
 * file, and adds the keys of a PKCS#11 token when the system property
 * {@code pkcs11.configFile} names a SunPKCS11 configuration (PIN in
 * {@code pkcs11.password}).
 */
public final class JWKSetLoader {

	private JWKSetLoader() {}

	public static JWKSet loadWithSystemPropertyOverrideAndPKCS11Support(final FileInputStreamSource source, final String path,
									    final String sysPropName) {
		List<JWK> keys = new ArrayList<>();
		String json = sysPropName == null ? null : System.getProperty(sysPropName);
		try {
			if (json == null || json.trim().isEmpty()) {
				try (InputStream in = source.getInputStream(path)) {
					if (in != null) json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
				}
			}
			if (json != null && !json.trim().isEmpty()) keys.addAll(JWKSet.parse(json).getKeys());
		} catch (IOException | ParseException e) {
			throw new IllegalStateException("Couldn't load JWK set from " + (json == null ? path : sysPropName) + ": " + e.getMessage(), e);
		}
		String pkcs11Config = System.getProperty("pkcs11.configFile");
		if (pkcs11Config != null && !pkcs11Config.trim().isEmpty()) keys.addAll(loadPKCS11(pkcs11Config, System.getProperty("pkcs11.password")));
		return new JWKSet(keys);
	}

	private static List<JWK> loadPKCS11(final String configFile, final String pin) {
		try {
			Provider p = Security.getProvider("SunPKCS11").configure(configFile);
			if (Security.getProvider(p.getName()) == null) Security.addProvider(p);
			KeyStore ks = KeyStore.getInstance("PKCS11", p);
			ks.load(null, pin == null ? null : pin.toCharArray());
			List<JWK> out = new ArrayList<>();
			for (String alias : Collections.list(ks.aliases())) {
				Key k = ks.getKey(alias, pin == null ? null : pin.toCharArray());
				Certificate cert = ks.getCertificate(alias);
				if (!(k instanceof PrivateKey) || !(cert instanceof X509Certificate)) continue;
				List<Base64> x5c = List.of(Base64.encode(cert.getEncoded()));
				if (cert.getPublicKey() instanceof RSAPublicKey) {
					out.add(new RSAKey.Builder((RSAPublicKey) cert.getPublicKey()).privateKey((PrivateKey) k).keyUse(KeyUse.SIGNATURE)
						.keyID(alias).x509CertChain(x5c).keyStore(ks).build());
				} else if (cert.getPublicKey() instanceof ECPublicKey) {
					ECPublicKey pub = (ECPublicKey) cert.getPublicKey();
					out.add(new ECKey.Builder(Curve.forECParameterSpec(pub.getParams()), pub).privateKey((PrivateKey) k).keyUse(KeyUse.SIGNATURE)
						.keyID(alias).x509CertChain(x5c).keyStore(ks).build());
				}
			}
			return out;
		} catch (Exception e) {
			throw new IllegalStateException("Couldn't load PKCS#11 keys: " + e.getMessage(), e);
		}
	}
}
