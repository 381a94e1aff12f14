package com.nimbusds.openid.connect.provider.spi.internal.sessionstore;

import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.sessionstore.SubjectAuthentication;

import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Read-only view of a subject (end-user) session, as exposed to Service
 * Provider Interface (SPI) implementations.
 */
public interface SubjectSession {


	/**
	 * Returns the session subject.
	 *
	 * @return The subject.
	 */
	Subject getSubject();


	/**
	 * Returns the details of the subject authentication: the time, the
	 * Authentication Context Class Reference (ACR) and the methods
	 * (AMR).
	 *
	 * @return The subject authentication.
	 */
	SubjectAuthentication getSubjectAuthentication();


	/**
	 * Returns the claims stored with the session.
	 *
	 * @return The claims, {@code null} if none.
	 */
	@Nullable JSONObject getClaims();


	/**
	 * Returns the additional data stored with the session.
	 *
	 * @return The data, {@code null} if none.
	 */
	@Nullable JSONObject getData();
}
