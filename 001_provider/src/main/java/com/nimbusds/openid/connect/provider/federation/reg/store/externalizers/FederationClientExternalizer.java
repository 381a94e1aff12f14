/*
 * Lets Infinispan marshal federation client registrations by writing each client's JSON object as
 * a UTF string and rebuilding the client with FederationClient.parse on read. Whatever
 * toJSONObject emits must be accepted by parse. A ParseException is rethrown as an IOException
 * that keeps its message.
 */
package com.nimbusds.openid.connect.provider.federation.reg.store.externalizers;

import com.nimbusds.common.json.JSON;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.openid.connect.provider.federation.reg.FederationClient;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashSet;
import java.util.Set;

import org.infinispan.commons.marshall.AdvancedExternalizer;

/**
 * Federation clients externalizer.
 *
 * @see AdvancedExternalizer
 */
public class FederationClientExternalizer implements AdvancedExternalizer<FederationClient> {
	
	
	/**
	 * The externalizer type ID.
	 */
	public static final int ID = 10331;
	
	
	@Override
	public Set<Class<? extends FederationClient>> getTypeClasses() {
		
		Set<Class<? extends FederationClient>> types = new HashSet<>();
		types.add(FederationClient.class);
		return types;
	}
	
	
	@Override
	public Integer getId() {
		return ID;
	}
	
	
	@Override
	public void writeObject(final ObjectOutput out, final FederationClient fedClient)
		throws IOException {
		
		// Written with writeUTF, so a client whose encoded JSON is longer than 65535 bytes fails
		// with a UTFDataFormatException.
		out.writeUTF(JSON.toJSON(fedClient.toJSONObject()));
	}
	
	
	@Override
	public FederationClient readObject(final ObjectInput in)
		throws IOException {
		
		try {
			return FederationClient.parse(in.readUTF());
			
		} catch (ParseException e) {
			throw new IOException(e.getMessage(), e);
		}
	}
}
