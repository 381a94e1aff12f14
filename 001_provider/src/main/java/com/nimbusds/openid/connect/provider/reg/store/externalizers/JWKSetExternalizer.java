/*
 * Marshals a JWK set for Infinispan as its JSON text in a single UTF string and parses it back on
 * read, under the identifier 10304.
 */
package com.nimbusds.openid.connect.provider.reg.store.externalizers;

import com.nimbusds.common.json.JSON;
import com.nimbusds.jose.jwk.JWKSet;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.ParseException;
import java.util.HashSet;
import java.util.Set;

import org.infinispan.commons.marshall.AdvancedExternalizer;

/**
 * JWK set advanced externalisable.
 */
public class JWKSetExternalizer implements AdvancedExternalizer<JWKSet> {


	/**
	 * The externaliser identifier.
	 */
	public static final int ID = 10304;


	@Override
	public Set<Class<? extends JWKSet>> getTypeClasses() {
		Set<Class<? extends JWKSet>> types = new HashSet<>();
		types.add(JWKSet.class);
		return types;
	}


	@Override
	public Integer getId() {
		return ID;
	}


	@Override
	public void writeObject(ObjectOutput output, JWKSet jwkSet)
		throws IOException {
		// Passing false keeps private key parameters in the output, so stored sets read back with
		// their private keys; the text is bounded by writeUTF's 65535-byte limit.
		output.writeUTF(JSON.toJSON(jwkSet.toJSONObject(false)));
	}


	@Override
	public JWKSet readObject(ObjectInput input)
		throws IOException {
		try {
			return JWKSet.parse(input.readUTF());
		} catch (ParseException e) {
			// The JWK parser throws java.text.ParseException, which is turned into an IOException
			// with the cause kept, because readObject may only throw that.
			throw new IOException("Invalid JWK set: " + e.getMessage(), e);
		}
	}
}
