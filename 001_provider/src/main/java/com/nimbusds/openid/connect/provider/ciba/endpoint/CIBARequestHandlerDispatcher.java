package com.nimbusds.openid.connect.provider.ciba.endpoint;

import com.nimbusds.common.id.SID;
import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.ciba.queue.CIBARequestQueueConfiguration;
import com.nimbusds.openid.connect.provider.ciba.queue.InfinispanCIBARequestQueue;
import com.nimbusds.openid.connect.provider.ciba.queue.PendingCIBARequest;
import com.nimbusds.openid.connect.provider.spi.InitContext;
import com.nimbusds.sessionstore.SessionContext;
import com.nimbusds.sessionstore.SubjectSession;
import com.nimbusds.sessionstore.SubjectSessionStore;
import com.nimbusds.sessionstore.impl.id.SIDGenerator;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.utils.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.Properties;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Dispatches accepted CIBA requests to the handler that brings them to the
 * end-user's authentication device: the CIBA request queue, which the
 * device polls through the CIBA sessions API. The queue is configured by
 * the optional {@code /WEB-INF/cibaRequestQueue.properties} file, overridden
 * by system properties ({@code op.ciba.queue.*}).
 */
@ThreadSafe
public class CIBARequestHandlerDispatcher {
	
	
	/**
	 * The path of the optional queue configuration file.
	 */
	public static final String CONFIG_FILE_PATH = "/WEB-INF/cibaRequestQueue.properties";
	
	
	/**
	 * The CIBA request handler.
	 */
	private final InfinispanCIBARequestQueue handler;
	
	
	/**
	 * The subject session store.
	 */
	private final SubjectSessionStore sessionStore;
	
	
	/**
	 * Creates a new CIBA request handler dispatcher.
	 *
	 * @param spiInitCtx   The SPI initialisation context. Must not be
	 *                     {@code null}.
	 * @param sessionStore The subject session store, for checking the
	 *                     NIA sessions requests are bound to. Must not be
	 *                     {@code null}.
	 */
	public CIBARequestHandlerDispatcher(final InitContext spiInitCtx,
					    final SubjectSessionStore sessionStore) {
		
		this.sessionStore = Objects.requireNonNull(sessionStore);
		
		Properties props = new Properties();
		try (InputStream is = spiInitCtx.getResourceAsStream(CONFIG_FILE_PATH)) {
			if (is != null) {
				props.load(is);
			}
		} catch (IOException e) {
			throw new ProviderException("Couldn't read " + CONFIG_FILE_PATH + ": " + e.getMessage(), e);
		}
		System.getProperties().stringPropertyNames().stream()
			.filter(name -> name.startsWith(CIBARequestQueueConfiguration.PREFIX))
			.forEach(name -> props.setProperty(name, System.getProperty(name)));
		
		CIBARequestQueueConfiguration config = new CIBARequestQueueConfiguration(props);
		config.log();
		
		handler = new InfinispanCIBARequestQueue(config, spiInitCtx.getInfinispanCacheManager());
	}
	
	
	/**
	 * Returns the CIBA request handler.
	 *
	 * @return The CIBA request handler, also a CIBA request queue.
	 */
	public InfinispanCIBARequestQueue getHandler() {
		return handler;
	}
	
	
	/**
	 * Dispatches the specified pending CIBA request.
	 *
	 * @param subject   The subject. Must not be {@code null}.
	 * @param niaSID    The NIA subject session ID the request is bound
	 *                  to, {@code null} if none.
	 * @param request   The pending CIBA request. Must not be {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @throws GeneralException If the NIA session is invalid or the
	 *                          request couldn't be queued.
	 */
	public void dispatch(final Subject subject,
			     final @Nullable SID niaSID,
			     final PendingCIBARequest request,
			     final TenantContext tenantCtx)
		throws GeneralException {
		
		PendingCIBARequest finalRequest = request;
		
		if (niaSID != null) {
			SubjectSession session = sessionStore.get(niaSID, SessionContext.NIA, false, tenantCtx);
			if (session == null || ! subject.equals(session.getSubject())) {
				throw new GeneralException(new ErrorObject("unknown_user_id", "The subject session of the login hint token is invalid or expired", 400));
			}
			finalRequest = request.withNIASubjectSIDKey(SIDGenerator.extractSIDKey(niaSID));
		}
		
		handler.add(subject, finalRequest, tenantCtx.getTenantID());
		
		ProviderLoggers.CIBA.info("[OP6840]{} Dispatched CIBA request to the request queue: sub={} client_id={}",
			LogUtils.log(tenantCtx), subject, request.getClientID());
	}
}
