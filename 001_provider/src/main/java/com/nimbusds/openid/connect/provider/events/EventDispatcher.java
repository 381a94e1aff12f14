package com.nimbusds.openid.connect.provider.events;

import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.spi.InitContext;
import com.nimbusds.openid.connect.provider.spi.events.AccessTokenIssueEvent;
import com.nimbusds.openid.connect.provider.spi.events.AccessTokenIssueEventListener;
import com.nimbusds.openid.connect.provider.spi.events.EventContext;
import com.nimbusds.openid.connect.provider.spi.events.IDTokenIssueEvent;
import com.nimbusds.openid.connect.provider.spi.events.IDTokenIssueEventListener;
import com.nimbusds.openid.connect.provider.spi.events.SubjectAuthAndConsentEvent;
import com.nimbusds.openid.connect.provider.spi.events.SubjectAuthAndConsentEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ServiceLoader;

import net.jcip.annotations.ThreadSafe;

/**
 * Event dispatcher for OpenID Connect Provider SPIs.
 */
@ThreadSafe
public class EventDispatcher implements AccessTokenIssueEventListener, IDTokenIssueEventListener, SubjectAuthAndConsentEventListener {
	
	
	/**
	 * The configured ID token issue event listeners.
	 */
	private final List<IDTokenIssueEventListener> idTokenIssueEventListeners = new ArrayList<>();
	
	
	/**
	 * The configured access token issue event listeners.
	 */
	private final List<AccessTokenIssueEventListener> accessTokenIssueEventListeners = new ArrayList<>();
	
	
	/**
	 * The configured subject authentication and consent event listeners.
	 */
	private final List<SubjectAuthAndConsentEventListener> subjectAuthAndConsentEventListeners = new ArrayList<>();
	
	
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
		
		for (SubjectAuthAndConsentEventListener listener: ServiceLoader.load(SubjectAuthAndConsentEventListener.class)) {
			try {
				listener.init(spiInitContext);
			} catch (Exception e) {
				ProviderLoggers.MAIN.fatal("[OP0215] Failed to load subject authentication and consent event listener: {}", e.getMessage(), e);
				throw new ProviderException(e.getMessage(), e);
			}
			subjectAuthAndConsentEventListeners.add(listener);
			ProviderLoggers.MAIN.info("[OP0216] Loaded subject authentication and consent event listener: {}", listener.getClass());
		}
	}
	
	
	/**
	 * Creates a new event dispatcher / distributor. It is registered as
	 * the access token, ID token and subject authentication and consent
	 * event listener, and passes each event on to the loaded SPI
	 * listeners, in load order.
	 *
	 * @param spiInitContext The SPI initialisation context.
	 *                       Must not be {@code null}.
	 */
	public EventDispatcher(final InitContext spiInitContext) {
		loadSPIs(spiInitContext);

		// This total counts only listeners whose initialisation succeeded.
		int sumListeners = accessTokenIssueEventListeners.size() + idTokenIssueEventListeners.size() + subjectAuthAndConsentEventListeners.size();

		ProviderLoggers.MAIN.info("[OP0214] Created event dispatcher with {} listeners in total", sumListeners);
	}
	
	
	@Override
	public void accessTokenIssued(final AccessTokenIssueEvent event, final EventContext eventContext) {
		accessTokenIssueEventListeners.forEach(listener -> listener.accessTokenIssued(event, eventContext));
	}
	
	
	@Override
	public void idTokenIssued(final IDTokenIssueEvent event, final EventContext eventContext) {
		idTokenIssueEventListeners.forEach(listener -> listener.idTokenIssued(event, eventContext));
	}
	
	
	@Override
	public void subjectAuthenticatedAndConsented(final SubjectAuthAndConsentEvent event, final EventContext eventContext) {
		subjectAuthAndConsentEventListeners.forEach(listener -> listener.subjectAuthenticatedAndConsented(event, eventContext));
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
		subjectAuthAndConsentEventListeners.forEach(listener -> {
			try {
				listener.shutdown();
			} catch (Exception e) {
				ProviderLoggers.MAIN.error("Failed to shut down subject authentication and consent event listener: {}", e.getMessage(), e);
			}
		});
	}
}
