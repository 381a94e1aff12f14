package com.nimbusds.openid.connect.provider.events;

import com.nimbusds.authzstore.InspectableAuthorizationStore;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.idtoken.IDTokenFactory;
import com.nimbusds.openid.connect.provider.spi.InitContext;
import com.nimbusds.openid.connect.provider.spi.crypto.JWTSigner;
import com.nimbusds.openid.connect.provider.spi.events.AccessTokenIssueEvent;
import com.nimbusds.openid.connect.provider.spi.events.AccessTokenIssueEventListener;
import com.nimbusds.openid.connect.provider.spi.events.EventContext;
import com.nimbusds.openid.connect.provider.spi.events.IDTokenIssueEvent;
import com.nimbusds.openid.connect.provider.spi.events.IDTokenIssueEventListener;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ServiceLoader;

import net.jcip.annotations.ThreadSafe;

/**
 * Event dispatcher for OpenID Connect Provider SPIs.
 */
@ThreadSafe
public class EventDispatcher {
	
	
	/**
	 * The configured ID token issue event listeners.
	 */
	private final List<IDTokenIssueEventListener> idTokenIssueEventListeners = new ArrayList<>();
	
	
	/**
	 * The configured access token issue event listeners.
	 */
	private final List<AccessTokenIssueEventListener> accessTokenIssueEventListeners = new ArrayList<>();
	
	
	/**
	 * Loads the configured SPI implementations.
	 *
	 * @param spiInitContext The SPI initialisation context.
	 *                       Must not be {@code null}.
	 *
	 * @throws ProviderException On an exception raised during the
	 *                           initialisation of any of the
	 *                           SPIs.
	 */
	private void loadSPIs(final InitContext spiInitContext) {
		
		// The counter is 1-based and only counts listeners that started; it is reset for the
		// second listener type.
		int counter = 1;
		
		// Listeners are found with the JDK ServiceLoader from the classpath, in the order it
		// yields them.
		for (IDTokenIssueEventListener listener: ServiceLoader.load(IDTokenIssueEventListener.class)) {
		
			try {
				// Initialisation is called before the listener is added to the list, so a listener
				// that fails is never dispatched to.
				listener.init(spiInitContext);
			} catch (Exception e) {
				ProviderLoggers.MAIN.fatal("[OP0210] Failed to load ID token issue event listener: {}", e.getMessage(), e);
				// A single failing listener aborts loading, and with it the dispatcher
				// constructor; no later listeners are loaded.
				throw new ProviderException(e.getMessage(), e);
			}
			
			idTokenIssueEventListeners.add(listener);
			ProviderLoggers.MAIN.info("[OP0211] Loaded ID token issue event listener [{}]: {}", counter, listener.getClass());
			counter ++;
		}
		
		
		counter = 1;

		// Same steps as for the ID token listeners, applied to access token listeners.
		for (AccessTokenIssueEventListener listener: ServiceLoader.load(AccessTokenIssueEventListener.class)) {

			try {
				listener.init(spiInitContext);
			} catch (Exception e) {
				ProviderLoggers.MAIN.fatal("[OP0212] Failed to load access token issue event listener: {}", e.getMessage(), e);
				throw new ProviderException(e.getMessage(), e);
			}

			accessTokenIssueEventListeners.add(listener);
			ProviderLoggers.MAIN.info("[OP0213] Loaded access token issue event listener [{}]: {}", counter, listener.getClass());
			counter ++;
		}
	}
	
	
	/**
	 * Creates a new event dispatcher / distributor.
	 *
	 * @param spiInitContext The SPI initialisation context.
	 *                       Must not be {@code null}.
	 * @param authzStore     The configured authorisation store.
	 *                       Must not be {@code null}.
	 * @param idTokenFactory The configured ID token factory.
	 *                       Must not be {@code null}.
	 */
	public EventDispatcher(final InitContext spiInitContext,
			       final InspectableAuthorizationStore authzStore,
			       final IDTokenFactory idTokenFactory) {
		// Listeners must be loaded before the consumers are registered, because the consumers
		// iterate these lists.
		loadSPIs(spiInitContext);
		// On every access token issue, each listener is called in load order with its own event
		// and a context built from the lambda arguments. An exception from a listener stops the
		// later ones and is passed on to the store.
		authzStore.setAccessTokenIssueEventConsumer((claimsSet, clientInfo, jwtSigner) ->
		accessTokenIssueEventListeners.forEach(
			listener -> listener.accessTokenIssued(
				new AccessTokenIssueEvent(authzStore, claimsSet),
				new EventContext() {
					@Override
					public JWTSigner getJWTSigner() {
						return jwtSigner;
					}

					@Override
					public Issuer getIssuer() {
						// The issuer comes from the token's claims; the context returns null when
						// the claims have no issuer.
						return claimsSet.getIssuer() != null ? new Issuer(claimsSet.getIssuer()) : null;
					}

					@Override
					public OIDCClientInformation getOIDCClientInformation() {
						return clientInfo;
					}
				}
			)
		)
		);

		// Same dispatch pattern for ID tokens; the event carries the ID token factory as its
		// source.
		idTokenFactory.setIDTokenIssueEventConsumer((claimsSet, clientInfo, jwtSigner) ->
		idTokenIssueEventListeners.forEach(
				idTokenIssueEventListener -> idTokenIssueEventListener.idTokenIssued(
						new IDTokenIssueEvent(idTokenFactory, claimsSet),
						new EventContext() {
							@Override
							public JWTSigner getJWTSigner() {
								return jwtSigner;
							}

							@Override
							public Issuer getIssuer() {
								return claimsSet.getIssuer() != null ? new Issuer(claimsSet.getIssuer()) : null;
							}

							@Override
							public OIDCClientInformation getOIDCClientInformation() {
								return clientInfo;
							}
						}
				)
		)
		);

		// This total counts only listeners whose initialisation succeeded.
		int sumListeners = accessTokenIssueEventListeners.size() + idTokenIssueEventListeners.size();

		ProviderLoggers.MAIN.info("[OP0214] Created event dispatcher with {} listeners in total", sumListeners);
	}
	
	
	/**
	 * Returns the configured ID token issue event listeners.
	 *
	 * @return The ID token issue event listeners, in the order they
	 *         were loaded, listed as an unmodifiable list.
	 */
	public List<IDTokenIssueEventListener> getIDTokenIssueEventListeners() {
		// A read-only view of the live list, not a copy.
		return Collections.unmodifiableList(idTokenIssueEventListeners);
	}
	
	
	/**
	 * Returns the configured access token issue event listeners.
	 *
	 * @return The access token issue event listeners, in the order
	 *         they were loaded, listed as an unmodifiable list.
	 */
	public List<AccessTokenIssueEventListener> getAccessTokenIssueEventListeners() {
		return Collections.unmodifiableList(accessTokenIssueEventListeners);
	}
	
	
	/**
	 * Shuts down the event dispatcher.
	 */
	public void shutdown() {
		// Each listener is shut down on its own, so one failure is logged and does not stop the
		// rest from being shut down. Access token listeners are shut down before ID token
		// listeners.
		accessTokenIssueEventListeners.forEach(listener -> {
			try {
				listener.shutdown();
			} catch (Exception e) {
				ProviderLoggers.MAIN.error("Failed to shut down access token issue event listener: {}", e.getMessage(), e);
			}
		});
		idTokenIssueEventListeners.forEach(listener -> {
			try {
				listener.shutdown();
			} catch (Exception e) {
				ProviderLoggers.MAIN.error("Failed to shut down ID token issue event listener: {}", e.getMessage(), e);
			}
		});
	}
}
