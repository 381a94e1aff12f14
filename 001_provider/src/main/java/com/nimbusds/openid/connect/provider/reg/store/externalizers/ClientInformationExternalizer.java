/*
 * Marshals OIDC client information for Infinispan by writing its JSON object as one UTF string and
 * parsing that string back on read. The identifier 10303 is what ties the stored bytes to this
 * externaliser when they are read back.
 */
package com.nimbusds.openid.connect.provider.reg.store.externalizers;

import com.nimbusds.common.json.JSON;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashSet;
import java.util.Set;

import org.infinispan.commons.marshall.AdvancedExternalizer;

/**
 * Client information advanced externalisable.
 */
public class ClientInformationExternalizer implements AdvancedExternalizer<OIDCClientInformation> {


	/**
	 * The externaliser identifier.
	 */
	public static final int ID = 10303;


	@Override
	public Set<Class<? extends OIDCClientInformation>> getTypeClasses() {
		Set<Class<? extends OIDCClientInformation>> types = new HashSet<>();
		types.add(OIDCClientInformation.class);
		return types;
	}


	@Override
	public Integer getId() {
		return ID;
	}


	@Override
	public void writeObject(ObjectOutput output, OIDCClientInformation clientInfo)
		throws IOException {
		// writeUTF limits the serialised JSON to 65535 encoded bytes, so a very large client
		// registration fails here with an IOException.
		output.writeUTF(JSON.toJSON(clientInfo.toJSONObject()));
	}


	@Override
	public OIDCClientInformation readObject(ObjectInput input)
		throws IOException {
		try {
			return OIDCClientInformation.parse(JSONObjectUtils.parse(input.readUTF()));
		} catch (ParseException e) {
			// Parse failures from malformed or incomplete JSON become an IOException, the only
			// checked exception readObject may throw, and the original cause is kept.
			throw new IOException("Invalid client information: " + e.getMessage(), e);
		}
	}
}
