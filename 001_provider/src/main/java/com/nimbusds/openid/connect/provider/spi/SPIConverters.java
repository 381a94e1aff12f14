package com.nimbusds.openid.connect.provider.spi;

import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.openid.connect.provider.spi.internal.sessionstore.SubjectSession;
import com.nimbusds.sessionstore.SubjectAuthentication;

import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Converters from provider internal types to their Service Provider
 * Interface (SPI) views.
 */
public final class SPIConverters {


	/**
	 * Returns an SPI view of the specified subject session.
	 *
	 * @param session The subject session, {@code null} if none.
	 *
	 * @return The SPI subject session, {@code null} if none.
	 */
	public static @Nullable SubjectSession toSPISubjectSession(final com.nimbusds.sessionstore.@Nullable SubjectSession session) {

		if (session == null) {
			return null;
		}

		return new SubjectSession() {

			@Override
			public Subject getSubject() {
				return session.getSubject();
			}


			@Override
			public SubjectAuthentication getSubjectAuthentication() {
				return session.getSubjectAuthentication();
			}


			@Override
			public @Nullable JSONObject getClaims() {
				return session.getClaims();
			}


			@Override
			public @Nullable JSONObject getData() {
				return session.getData();
			}
		};
	}


	/**
	 * Prevents public instantiation.
	 */
	private SPIConverters() {}
}
