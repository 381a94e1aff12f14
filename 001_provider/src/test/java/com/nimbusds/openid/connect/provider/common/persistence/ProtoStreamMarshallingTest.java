/*
 * Loads the provider's protostream SerializationContextInitializers through ServiceLoader, as
 * Infinispan does, and registers them into one serialisation context. The test first checks which
 * initializers were found. It then round-trips a value of each store type through a wrapped byte
 * array and compares the original and the copy by a chosen view.
 */
package com.nimbusds.openid.connect.provider.common.persistence;

import static org.junit.jupiter.api.Assertions.*;
import static com.nimbusds.openid.connect.provider.common.persistence.PersistenceFixtures.*;

import java.net.URI;
import java.time.Instant;
import java.util.List;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

import org.infinispan.protostream.ProtobufUtil;
import org.infinispan.protostream.SerializationContext;
import org.infinispan.protostream.SerializationContextInitializer;
import org.junit.jupiter.api.Test;

import com.nimbusds.common.id.SID;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.provider.authz.session.AuthenticationSession;
import com.nimbusds.openid.connect.provider.authz.session.ConsentSession;
import com.nimbusds.openid.connect.provider.ciba.queue.CIBARequestRecipient;
import com.nimbusds.openid.connect.provider.ciba.queue.PendingCIBARequest;
import com.nimbusds.openid.connect.provider.reg.store.ClientIDWithTID;
import com.nimbusds.openid.connect.provider.reg.store.RequestJWTClaims;
import com.nimbusds.openid.connect.provider.reg.store.RequestJWTURI;
import com.nimbusds.openid.connect.provider.sts.ciba.LoginHintTokenAuthorization;
import com.nimbusds.openid.connect.provider.sts.ciba.LoginHintTokenKey;
import com.nimbusds.openid.connect.sdk.claims.ACR;
import com.nimbusds.openid.connect.sdk.claims.AccessTokenHash;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.sessionstore.SubjectAuthentication;
import com.nimbusds.tenants.manager.TID;


/**
 * The protostream schemas and generated marshallers of the stores, loaded as
 * Infinispan loads them (ServiceLoader) into one serialisation context.
 */
class ProtoStreamMarshallingTest {


	/**
	 * Encodes and decodes with the same context. The decoded object must be of exactly the same
	 * class, and the view allows types without value equality to be compared by their JSON. The
	 * simple class name labels any failure.
	 */
	static <T> void roundTrip(final SerializationContext ctx, final T o, final Function<T,Object> view) throws Exception {
		Object back = ProtobufUtil.fromWrappedByteArray(ctx, ProtobufUtil.toWrappedByteArray(ctx, o));
		assertSame(o.getClass(), back.getClass());
		@SuppressWarnings("unchecked") T t = (T) back;
		assertEquals(view.apply(o), view.apply(t), o.getClass().getSimpleName());
	}


	@Test
	void everyStoreType_roundTripsThroughItsInitializer() throws Exception {

		// A fresh context, so only the schemas registered below are known.
		SerializationContext ctx = ProtobufUtil.newSerializationContext();
		Set<String> names = new TreeSet<>();
		for (SerializationContextInitializer init: ServiceLoader.load(SerializationContextInitializer.class)) {
			// Skips initializers from other libraries on the classpath and keeps only the
			// provider's.
			if (init.getClass().getName().startsWith("com.nimbusds.openid.connect.provider.")) {
				names.add(init.getClass().getSimpleName());
				// The schema is registered before the marshallers, which refer to its message
				// types.
				init.registerSchema(ctx);
				init.registerMarshallers(ctx);
			}
		}
		// Exactly these four initializers must be found; adding or removing a store initializer
		// means updating this set.
		assertEquals(Set.of("AuthorizationSessionStoreProtoInitializerImpl", "CIBARequestQueueProtoInitializerImpl",
			"ClientStoreProtoInitializerImpl", "LoginHintTokenStoreProtoInitializerImpl"), names);

		// Client store
		OIDCClientInformation info = client("c1");
		roundTrip(ctx, info, i -> {
			// norm throws a checked exception, which Function cannot, so it is wrapped.
			try { return norm(i); } catch (Exception e) { throw new IllegalStateException(e); }
		});
		roundTrip(ctx, new ClientID("c1"), Function.identity());
		// A key without a tenant checks that the null tenant survives encoding.
		roundTrip(ctx, new ClientIDWithTID(new ClientID("c1"), null), Function.identity());
		// A client ID containing a colon, together with a tenant, checks that both parts come back
		// intact.
		roundTrip(ctx, new ClientIDWithTID(new ClientID("a:b"), new TID("t1")), Function.identity());
		roundTrip(ctx, JWKSet.parse(EC_JWKS), Function.identity());
		// The fragment is part of the URI and must survive.
		roundTrip(ctx, new RequestJWTURI(URI.create("https://rp.example.com/req#f")), Function.identity());
		// Request JWT claims are compared as JSON strings; this one includes an issuer and a
		// tenant.
		roundTrip(ctx, new RequestJWTClaims(new ClientID("c1"), new JWTClaimsSet.Builder().subject("alice").build(), "f",
			new Issuer("https://t1.example.com"), new TID("t1")), RequestJWTClaims::toJSONString);
		roundTrip(ctx, new AccessTokenHash("aGFbyX3mWc46x5dddv"), AccessTokenHash::getValue);

		// Authorisation sessions
		roundTrip(ctx, new AuthenticationSession(new Issuer("https://op.example.com"), new TID("t1"), authzRequest(),
			new Subject("alice"), new Subject("bob"), new SID("sid-1"), JSONObjectUtils.parse("{\"x\":1}")), s -> s.toJSONObject(true));
		roundTrip(ctx, new ConsentSession(null, null, authzRequest(), null, new SID("sid-1"),
			new SubjectAuthentication(new Subject("alice"), Instant.ofEpochSecond(1700000000), new ACR("1"), null),
			Set.of("email"), Set.of("name"), null, null), s -> s.toJSONObject(true));

		// CIBA request queue, login hint tokens
		roundTrip(ctx, new PendingCIBARequest(new Base64URL("a2V5LTE"), new ClientID("c1"), Instant.ofEpochSecond(1700000000), 120L,
			new Base64URL("c2lk"), new Scope("openid"), null, null, List.of("1"), "bind", "1234"), PendingCIBARequest::toJSONObject);
		// The recipient is compared by its JSON string, including its number and tenant.
		roundTrip(ctx, new CIBARequestRecipient(new Subject("alice"), 7, new TID("t1")), CIBARequestRecipient::toJSONString);
		roundTrip(ctx, new LoginHintTokenKey(new Base64URL("dG9rZW4"), new TID("t1")), Function.identity());
		roundTrip(ctx, new LoginHintTokenAuthorization(new Subject("alice"), null, new ClientID("c1")),
			LoginHintTokenAuthorization::toJSONObject);
	}
}
