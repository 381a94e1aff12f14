/*
 * Marshals both authorization session kinds for Infinispan by writing each as one UTF string of
 * its JSON form, and reading it back by dispatching on its "state" field to the matching subclass
 * parser.
 */
package com.nimbusds.openid.connect.provider.authz.session;

import com.nimbusds.common.json.JSON;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashSet;
import java.util.Set;

import net.minidev.json.JSONObject;

import org.infinispan.commons.marshall.AdvancedExternalizer;

public class AuthorizationSessionExternalizer implements AdvancedExternalizer <AuthorizationSession> {
	
	
	/**
	 * The externalizer ID.
	 */
	public static final int ID = 10301;


	@Override
	public Set<Class<? extends AuthorizationSession>> getTypeClasses() {
		// Both session classes are registered so that either is routed to this externalizer.
		Set<Class<? extends AuthorizationSession>> types = new HashSet<>();
		types.add(AuthenticationSession.class);
		types.add(ConsentSession.class);
		return types;
	}


	@Override
	public Integer getId() {
		return ID;
	}


	@Override
	public void writeObject(final ObjectOutput output, final AuthorizationSession authzSession)
		throws IOException {

		// The JSON must carry the "state" field that readObject dispatches on; writeUTF throws
		// UTFDataFormatException if the encoded text exceeds 65535 bytes.
		output.writeUTF(JSON.toJSON(authzSession.toJSONObject(true)));
	}


	@Override
	public AuthorizationSession readObject(final ObjectInput input)
		throws IOException {

		try {
			final JSONObject jsonObject = JSONObjectUtils.parse(input.readUTF());
			String state = JSONObjectUtils.getString(jsonObject, "state");
			// The match ignores case, so "auth" or "AUTH" both select AuthenticationSession; any
			// other value ends in the IOException below.
			if (AuthorizationSession.State.AUTH.toString().equalsIgnoreCase(state)) {
				return AuthenticationSession.parse(jsonObject);
			} else if (AuthorizationSession.State.CONSENT.toString().equalsIgnoreCase(state)) {
				return ConsentSession.parse(jsonObject);
			} else {
				throw new IOException("Unexpected authorization session state: " + state);
			}
		} catch (ParseException e) {
			// Parse failures are wrapped in IOException, keeping the cause, to fit the declared
			// signature.
			throw new IOException(e.getMessage(), e);
		}
	}
}
