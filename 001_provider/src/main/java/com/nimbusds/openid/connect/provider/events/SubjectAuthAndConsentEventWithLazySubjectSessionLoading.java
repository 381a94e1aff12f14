package com.nimbusds.openid.connect.provider.events;

import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.openid.connect.provider.spi.SPIConverters;
import com.nimbusds.openid.connect.provider.spi.events.SubjectAuthAndConsentEvent;
import com.nimbusds.openid.connect.provider.spi.internal.sessionstore.SubjectSession;
import com.nimbusds.openid.connect.sdk.claims.IDTokenClaimsSet;

import java.util.Set;
import java.util.function.Supplier;

import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Subject authentication and consent event which loads the subject session
 * only when a listener asks for it.
 */
public class SubjectAuthAndConsentEventWithLazySubjectSessionLoading extends SubjectAuthAndConsentEvent {
	
	
	private static final long serialVersionUID = 1L;
	
	
	/**
	 * The subject session supplier.
	 */
	private final transient Supplier<com.nimbusds.sessionstore.SubjectSession> subjectSessionSupplier;
	
	
	/**
	 * Creates a new subject authentication and consent event.
	 *
	 * @param source                 The event source. Must not be
	 *                               {@code null}.
	 * @param subject                The subject. Must not be
	 *                               {@code null}.
	 * @param clientID               The client ID. Must not be
	 *                               {@code null}.
	 * @param idTokenClaims          The ID token claims, {@code null} if
	 *                               none.
	 * @param scope                  The consented scope. Must not be
	 *                               {@code null}.
	 * @param claimNames             The consented claim names. Must not
	 *                               be {@code null}.
	 * @param data                   Optional data, {@code null} if none.
	 * @param subjectSessionSupplier Supplies the subject session,
	 *                               {@code null} if none. Must not be
	 *                               {@code null}.
	 */
	public SubjectAuthAndConsentEventWithLazySubjectSessionLoading(final Object source,
								       final Subject subject,
								       final ClientID clientID,
								       final @Nullable IDTokenClaimsSet idTokenClaims,
								       final Scope scope,
								       final Set<String> claimNames,
								       final @Nullable JSONObject data,
								       final Supplier<com.nimbusds.sessionstore.SubjectSession> subjectSessionSupplier) {
		super(source, subject, clientID, idTokenClaims, scope, claimNames, data);
		this.subjectSessionSupplier = subjectSessionSupplier;
	}
	
	
	@Override
	public @Nullable SubjectSession getSubjectSession() {
		
		return SPIConverters.toSPISubjectSession(subjectSessionSupplier.get());
	}
}
