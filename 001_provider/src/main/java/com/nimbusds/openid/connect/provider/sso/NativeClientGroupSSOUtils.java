package com.nimbusds.openid.connect.provider.sso;

import com.nimbusds.authzstore.IDTokenClaimsSpec;
import com.nimbusds.common.id.SID;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.openid.connect.provider.idtoken.SessionIDGenerator;
import com.nimbusds.openid.connect.sdk.claims.DeviceSecretHash;
import com.nimbusds.openid.connect.sdk.nativesso.DeviceSSOScopeValue;
import com.nimbusds.openid.connect.sdk.nativesso.DeviceSecret;
import com.nimbusds.sessionstore.impl.id.SIDGenerator;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Native client group SSO (OpenID Connect Native SSO for Mobile Apps)
 * helpers. The device secret is the subject session ID (SID) of the native
 * client group session.
 */
public final class NativeClientGroupSSOUtils {
	
	
	/**
	 * Returns {@code true} if the specified scope contains the
	 * {@code device_sso} value.
	 *
	 * @param scope The scope, {@code null} if none.
	 *
	 * @return {@code true} if device SSO is requested.
	 */
	public static boolean containsDeviceSSO(final @Nullable Scope scope) {
		return scope != null && scope.contains(DeviceSSOScopeValue.DEVICE_SSO);
	}
	
	
	/**
	 * Computes the {@code ds_hash} of the specified device secret: the
	 * base64url encoded left-most half of the SHA-256 hash of the ASCII
	 * device secret value.
	 *
	 * @param deviceSecret The device secret. Must not be {@code null}.
	 *
	 * @return The device secret hash.
	 */
	public static DeviceSecretHash computeDeviceSecretHash(final DeviceSecret deviceSecret) {
		
		byte[] hash;
		try {
			hash = MessageDigest.getInstance("SHA-256").digest(deviceSecret.getValue().getBytes(StandardCharsets.US_ASCII));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
		return new DeviceSecretHash(Base64URL.encode(Arrays.copyOf(hash, hash.length / 2)).toString());
	}
	
	
	/**
	 * Returns the subject session key of the native client group session
	 * identified by the specified device secret.
	 *
	 * @param deviceSecret The device secret. Must not be {@code null}.
	 *
	 * @return The subject session key.
	 */
	public static Base64URL extractSIDKey(final DeviceSecret deviceSecret) {
		return SIDGenerator.extractSIDKey(new SID(deviceSecret.getValue()));
	}
	
	
	/**
	 * Adds the device SSO claims ({@code ds_hash} and the {@code sid} of
	 * the native client group session) to the specified ID token claims
	 * specification.
	 *
	 * @param deviceSecret The device secret, {@code null} if none (no
	 *                     claims are added).
	 * @param clientID     The client ID. Must not be {@code null}.
	 * @param claimsSpec   The ID token claims specification. Must not be
	 *                     {@code null}.
	 */
	public static void addDeviceSSOClaims(final @Nullable DeviceSecret deviceSecret,
					      final ClientID clientID,
					      final IDTokenClaimsSpec claimsSpec) {
		
		if (deviceSecret == null) {
			return;
		}
		claimsSpec.getReadyClaims().setDeviceSecretHash(computeDeviceSecretHash(deviceSecret));
		claimsSpec.getReadyClaims().setSessionID(SessionIDGenerator.generate(clientID, extractSIDKey(deviceSecret)));
	}
	
	
	private NativeClientGroupSSOUtils() {}
}
