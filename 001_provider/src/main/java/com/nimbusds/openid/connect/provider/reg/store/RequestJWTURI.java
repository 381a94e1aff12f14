package com.nimbusds.openid.connect.provider.reg.store;

import com.nimbusds.openid.connect.provider.authz.resolvers.jar.JARUtils;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.Set;

import net.jcip.annotations.Immutable;

import org.infinispan.commons.marshall.AdvancedExternalizer;

/**
 * JAR request object URI without a fragment. Used as a key in the
 * object cache.
 */
@Immutable
public final class RequestJWTURI {
	
	
	/**
	 * The URI.
	 */
	private final String uri;


	/**
	 * Creates a new request object URI.
	 *
	 * @param uri The URI. Must not be {@code null}.
	 */
	public RequestJWTURI(final URI uri) {

		// The fragment is removed so that URIs differing only by fragment give equal keys, which
		// means "a#1" and "a#2" both map to the key "a".
		this.uri = JARUtils.stripFragment(uri).toString();
	}
	
	
	/**
	 * Returns the URI.
	 * 
	 * @return The URI.
	 */
	public URI toURI() {
	
		return URI.create(uri);
	}
	
	
	@Override
	public String toString() {
		return uri;
	}
	
	
	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		if (! (o instanceof RequestJWTURI)) return false;
		RequestJWTURI that = (RequestJWTURI) o;
		// Equality and hash code compare the stripped URI string, with no further normalisation,
		// so different spellings of one URI give different keys.
		return uri.equals(that.uri);
	}
	
	
	@Override
	public int hashCode() {
		return uri.hashCode();
	}


	/**
	 * Infinispan {@link AdvancedExternalizer externalizer} for the
	 * request JWT URI class.
	 */
	public static class Externalizer implements AdvancedExternalizer<RequestJWTURI> {


		/**
		 * The unique ID assigned to this externalizer. It must be
		 * kept consistent between migrations.
		 */
		public static final int ID = 10310;


		@Override
		public Set<Class<? extends RequestJWTURI>> getTypeClasses() {

			Set<Class<? extends RequestJWTURI>> types = new HashSet<>();
			types.add(RequestJWTURI.class);
			return types;
		}


		@Override
		public Integer getId() {

			return ID;
		}


		@Override
		public void writeObject(final ObjectOutput output, final RequestJWTURI requestJWTURI)
			throws IOException {

			output.writeUTF(requestJWTURI.toString());
		}


		@Override
		public RequestJWTURI readObject(final ObjectInput input)
			throws IOException {

			try {
				// The stored string is passed back through the constructor, which strips the
				// fragment again; the string was written without one, so nothing changes.
				return new RequestJWTURI(new URI(input.readUTF()));

			} catch (URISyntaxException e) {

				throw new IOException("Invalid request URI: " + e.getMessage(), e);
			}
		}
	}
}
