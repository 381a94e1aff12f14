/*
 * Lets Infinispan marshal federation registration cache keys by writing each key as its JSON
 * string and parsing that string back on read. Both methods must keep the same format, and a parse
 * failure is rethrown as an IOException.
 */
package com.nimbusds.openid.connect.provider.federation.reg.store.externalizers;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.openid.connect.provider.federation.reg.store.EntityIDKey;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashSet;
import java.util.Set;

import org.infinispan.commons.marshall.AdvancedExternalizer;

/**
 * Federation registrations store cache keys externalizer.
 *
 * @see AdvancedExternalizer
 */
public class EntityIDKeyExternalizer implements AdvancedExternalizer<EntityIDKey> {
	
	
	/**
	 * The externalizer type ID.
	 */
	public static final int ID = 10330;
	
	
	@Override
	public Set<Class<? extends EntityIDKey>> getTypeClasses() {
		
		Set<Class<? extends EntityIDKey>> types = new HashSet<>();
		types.add(EntityIDKey.class);
		return types;
	}
	
	
	@Override
	public Integer getId() {
		return ID;
	}
	
	
	@Override
	public void writeObject(final ObjectOutput out, final EntityIDKey key)
		throws IOException {
		
		// writeUTF throws a UTFDataFormatException if the encoded JSON is longer than 65535 bytes.
		out.writeUTF(key.toJSONString());
	}
	
	
	@Override
	public EntityIDKey readObject(final ObjectInput in)
		throws IOException {
		
		try {
			return EntityIDKey.parse(in.readUTF());
			
		} catch (ParseException e) {
			throw new IOException(e.getMessage(), e);
		}
	}
}
