/*
 * Lets Infinispan marshal a client ID as one UTF string under a fixed externaliser number, so
 * readObject rebuilds it from exactly what writeObject wrote.
 */
package com.nimbusds.openid.connect.provider.reg.store.externalizers;

import com.nimbusds.oauth2.sdk.id.ClientID;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashSet;
import java.util.Set;

import org.infinispan.commons.marshall.AdvancedExternalizer;

/**
 * Client identifier advanced externalisable.
 */
public class ClientIDExternalizer implements AdvancedExternalizer<ClientID> {


	/**
	 * The externaliser identifier.
	 */
	public static final int ID = 10302;


	@Override
	public Set<Class<? extends ClientID>> getTypeClasses() {
		Set<Class<? extends ClientID>> types = new HashSet<>();
		types.add(ClientID.class);
		return types;
	}


	@Override
	public Integer getId() {
		return ID;
	}


	@Override
	public void writeObject(ObjectOutput output, ClientID clientID)
		throws IOException {
		// writeUTF allows at most 65535 bytes of modified UTF-8, so a longer client ID value makes
		// this write fail with an IOException.
		output.writeUTF(clientID.getValue());
	}


	@Override
	public ClientID readObject(ObjectInput input)
		throws IOException {
		return new ClientID(input.readUTF());
	}
}
