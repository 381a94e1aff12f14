package com.nimbusds.openid.connect.provider;

import com.nimbusds.authzstore.AuthorizationStore;
import com.nimbusds.authzstore.InspectableAuthorizationStore;
import com.nimbusds.keystore.ReadOnlyKeyStore;
import com.nimbusds.keystore.rest.Launcher;
import com.nimbusds.openid.connect.provider.authz.AuthorizationSessionHandler;
import com.nimbusds.openid.connect.provider.authz.DirectAuthorizationHandler;
import com.nimbusds.openid.connect.provider.ciba.endpoint.InitialCIBARequestProcessor;
import com.nimbusds.openid.connect.provider.ciba.queue.CIBARequestQueue;
import com.nimbusds.openid.connect.provider.events.EventDispatcher;
import com.nimbusds.openid.connect.provider.federation.reg.store.FederationClientIndex;
import com.nimbusds.openid.connect.provider.federation.reg.store.FederationClientReaper;
import com.nimbusds.openid.connect.provider.idtoken.IDTokenFactory;
import com.nimbusds.openid.connect.provider.logout.channel.back.LogoutTokenDispatcher;
import com.nimbusds.openid.connect.provider.logout.endpoint.LogoutSessionHandler;
import com.nimbusds.openid.connect.provider.par.PARHandler;
import com.nimbusds.openid.connect.provider.reg.ClientRegistry;
import com.nimbusds.openid.connect.provider.spi.SPIInitContext;
import com.nimbusds.openid.connect.provider.spi.claims.AdvancedClaimsSource;
import com.nimbusds.openid.connect.provider.sts.ciba.LoginHintTokenStore;
import com.nimbusds.openid.connect.provider.tls.TLSConfiguration;
import com.nimbusds.openid.connect.provider.token.TokenRequestHandler;
import com.nimbusds.openid.connect.provider.token.TokenRevocationHandler;
import com.nimbusds.openid.connect.provider.token.introspection.TokenIntrospectionHandler;
import com.nimbusds.openid.connect.provider.userinfo.UserInfoRequestHandler;
import com.nimbusds.sessionstore.SubjectSessionStore;
import com.nimbusds.tenants.manager.TenantResolver;
import com.nimbusds.tenants.manager.servlet.TenantManagerLauncher;
import com.nimbusds.tenants.manager.spi.events.TenantEventListenerRegistry;

import jakarta.servlet.ServletContext;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.infinispan.manager.EmbeddedCacheManager;

/**
 * Provides access to the OpenID Connect provider servlet context
 * attributes.
 */
public class ProviderContext {


        /**
         * The servlet context, cannot be {@code null}.
         */
        private final ServletContext ctx;


        /**
         * Creates a new OpenID Connect provider context.
         *
         * @param ctx The {@link ServletContext} to wrap.
         */
        private ProviderContext(final ServletContext ctx) {
                // The wrapper holds no state of its own beyond this reference, so all reads and
                // writes go straight to the servlet context attributes and are seen by every other
                // wrapper of the same context.
                this.ctx = Objects.requireNonNull(ctx);
        }
        
        
        /**
         * Gets the OpenID Connect provider context from the specified
         * servlet context.
         *
         * @param ctx The {@link ServletContext} to use.
         * @return The OpenID Connect provider context.
         */
        public static ProviderContext from(final ServletContext ctx) {
                // A new wrapper is built on each call; this is cheap because it only keeps the
                // context reference, and a null context fails here with a NullPointerException.
                return new ProviderContext(ctx);
        }


        /**
         * Creates an instance of {@link ProviderException} for a failure to
         * retrieve the specified servlet context attribute.
         *
         * @param ctxAttributeName The servlet context attribute name. Must
         *                         not be null.
         * @return The provider exception with suitable message.
         */
        private static ProviderException createProviderExceptionOnMissingCtxAttribute(final String  ctxAttributeName)
                throws ProviderException {

                // The message names the attribute key so the log shows exactly which component was
                // not registered at startup.
                String msg = "Couldn't get the " + ctxAttributeName + " attribute from the servlet context";
                // Logged at fatal level because every caller treats a missing component as a
                // broken provider setup, not a per-request error.
                ProviderLoggers.MAIN.fatal("[OP0200] {}", msg);
                // The exception is returned rather than thrown so callers can write "throw
                // create...(...)" and the compiler sees the method end there.
                return new ProviderException(msg);
        }


        /**
         * Gets the servlet context.
         *
         * @return The servlet context.
         */
        public ServletContext getServletContext() {
                return ctx;
        }


        /**
         * Gets the context for initialising extensions such as SPIs.
         *
         * @return SPI initialisation context.
         */
        public SPIInitContext getSPIInitContext() {

                // Attributes set by this class are keyed by the canonical class name, so the
                // setter and getter must use the same class to find each other.
                Object ctxObject = ctx.getAttribute(SPIInitContext.class.getCanonicalName());

                // The instanceof test also rejects null, so an attribute that was never set, or
                // was set to null, ends in the missing-attribute exception.
                if (ctxObject instanceof SPIInitContext) {
                        return (SPIInitContext)ctxObject;
                }

                throw createProviderExceptionOnMissingCtxAttribute(SPIInitContext.class.getCanonicalName());
        }


        /**
         * Sets the context for initialising extensions such as SPIs.
         *
         * @param spiInitContext The SPI initialisation context to set,
         *                       {@code null} if not available.
         */
        public void setSPIInitContext(final SPIInitContext spiInitContext) {
                // Passing null to setAttribute removes the attribute under the servlet API, after
                // which the getter throws.
                ctx.setAttribute(SPIInitContext.class.getCanonicalName(), spiInitContext);
        }


        /**
         * Gets the TLS configuration.
         *
         * @return The TLS configuration.
         */
        public TLSConfiguration getTLSConfiguration() {

                Object ctxObject = ctx.getAttribute(TLSConfiguration.class.getCanonicalName());

                if (ctxObject instanceof TLSConfiguration) {
                        return (TLSConfiguration)ctxObject;
                }

                throw createProviderExceptionOnMissingCtxAttribute(TLSConfiguration.class.getCanonicalName());
        }


        /**
         * Sets the TLS configuration.
         *
         * @param tlsConfig The TLS configuration to set, {@code null} if
         *                  not applicable.
         */
        public void setTLSConfiguration(final TLSConfiguration tlsConfig) {
                // A null configuration removes the attribute, so the getter then throws instead of
                // returning null.
                ctx.setAttribute(TLSConfiguration.class.getCanonicalName(), tlsConfig);
        }


        /**
         * Returns the read-only keystore.
         *
         * @return The read-only keystore.
         */
        public ReadOnlyKeyStore getKeyStore() {

                // The keystore is published under the key chosen by its own launcher, not under a
                // class name, so this lookup depends on that launcher having run first.
                Object ctxObject = ctx.getAttribute(Launcher.KEY_STORE_CTX_ATTRIBUTE_NAME);

                if (ctxObject instanceof ReadOnlyKeyStore) {
                        return (ReadOnlyKeyStore)ctxObject;
                }

                throw createProviderExceptionOnMissingCtxAttribute(Launcher.KEY_STORE_CTX_ATTRIBUTE_NAME);
        }


        /**
         * Returns the tenant manager.
         *
         * @return The tenant manager, as a resolver.
         */
        public TenantResolver getTenantResolver() {

                // The tenant resolver is likewise published under a launcher-defined key rather
                // than a class name.
                Object ctxObject = ctx.getAttribute(TenantManagerLauncher.TENANT_RESOLVER_CTX_ATTRIBUTE_NAME);

                if (ctxObject instanceof TenantResolver) {
                        return (TenantResolver) ctxObject;
                }

                throw createProviderExceptionOnMissingCtxAttribute(TenantManagerLauncher.TENANT_RESOLVER_CTX_ATTRIBUTE_NAME);
        }


        /**
         * Returns the tenant event listener registry.
         *
         * @return The tenant event listener registry.
         */
        public TenantEventListenerRegistry getTenantEventListenerRegistry() {

                // This cast assumes the object registered as the tenant resolver also implements
                // the listener registry; if it does not, a ClassCastException is thrown rather
                // than a ProviderException.
                return (TenantEventListenerRegistry) getTenantResolver();
        }


        /**
         * Sets the OP metadata factory.
         *
         * @param factory The OP metadata factory to set.
         */
        public void setProviderMetadataFactory(final ProviderMetadataFactory factory) {
                ctx.setAttribute(ProviderMetadataFactory.class.getCanonicalName(), factory);
        }


        /**
         * Returns the OP metadata factory.
         *
         * @return The OP metadata factory.
         */
        public ProviderMetadataFactory getProviderMetadataFactory() {

                Object ctxObject = ctx.getAttribute(ProviderMetadataFactory.class.getCanonicalName());

                if (ctxObject instanceof ProviderMetadataFactory) {
                        return (ProviderMetadataFactory)ctxObject;
                }

                throw createProviderExceptionOnMissingCtxAttribute(ProviderMetadataFactory.class.getCanonicalName());
        }


        /**
         * Returns the subject session store.
         *
         * @return The subject session store.
         */
        public SubjectSessionStore getSubjectSessionStore() {

                // The fully qualified launcher name is needed because another class named Launcher
                // is already imported for the keystore.
                Object ctxObject = ctx.getAttribute(com.nimbusds.sessionstore.rest.Launcher.STORE_CTX_ATTRIBUTE_NAME);

                if (ctxObject instanceof SubjectSessionStore) {
                        return (SubjectSessionStore) ctxObject;
                }

                throw createProviderExceptionOnMissingCtxAttribute(com.nimbusds.sessionstore.rest.Launcher.STORE_CTX_ATTRIBUTE_NAME);
        }


        /**
         * Returns the authorisation code, refresh token and consent store.
         *
         * @return The authorisation code, refresh token and consent store.
         */
        public InspectableAuthorizationStore getAuthorizationStore() {

                // The key is a literal string equal to the interface's class name, so it must stay
                // in step with whatever code publishes the store.
                Object ctxObject = ctx.getAttribute("com.nimbusds.authzstore.InspectableAuthorizationStore");

                // The check is against the broader AuthorizationStore type, so a store that is not
                // inspectable passes here and then fails the cast below with a ClassCastException.
                if (ctxObject instanceof AuthorizationStore) {
                        return (InspectableAuthorizationStore) ctxObject;
                }

                throw createProviderExceptionOnMissingCtxAttribute("com.nimbusds.authzstore.InspectableAuthorizationStore");
        }


        /**
         * Sets the client registry.
         *
         * @param clientReg The client registry to set.
         */
        public void setClientRegistry(final ClientRegistry clientReg) {
                ctx.setAttribute(ClientRegistry.class.getCanonicalName(), clientReg);
        }


        /**
         * Returns the client registry.
         *
         * @return The client registry.
         */
        public ClientRegistry getClientRegistry() {

                Object ctxObject = ctx.getAttribute(ClientRegistry.class.getCanonicalName());

                if (ctxObject instanceof ClientRegistry) {
                        return (ClientRegistry) ctxObject;
                }

                throw createProviderExceptionOnMissingCtxAttribute(ClientRegistry.class.getCanonicalName());
        }


        /**
         * Sets the ID tokens factory.
         *
         * @param idTokenFactory The ID token factory to set.
         */
        public void setIDTokenFactory(final IDTokenFactory idTokenFactory) {
                ctx.setAttribute(IDTokenFactory.class.getCanonicalName(), idTokenFactory);
        }


        /**
         * Returns the ID tokens factory.
         *
         * @return The ID token factory.
         */
        public IDTokenFactory getIDTokenFactory() {

                Object ctxObject = ctx.getAttribute(IDTokenFactory.class.getCanonicalName());

                if (ctxObject instanceof IDTokenFactory) {
                        return (IDTokenFactory) ctxObject;
                }

                throw createProviderExceptionOnMissingCtxAttribute(IDTokenFactory.class.getCanonicalName());
        }


        /**
         * Sets the federation client index.
         *
         * @param fedClientIndex The federation client index to set.
         */
        public void setFederationClientIndex(final FederationClientIndex fedClientIndex) {
                ctx.setAttribute(FederationClientIndex.class.getCanonicalName(), fedClientIndex);
        }


        /**
         * Returns the federation client index.
         *
         * @return The federation client index.
         */
        public FederationClientIndex getFederationClientIndex() {

                Object ctxObject = ctx.getAttribute(FederationClientIndex.class.getCanonicalName());

                if (ctxObject instanceof FederationClientIndex) {
                        return (FederationClientIndex) ctxObject;
                }

                throw createProviderExceptionOnMissingCtxAttribute(FederationClientIndex.class.getCanonicalName());
        }


        /**
         * Sets the federation client reaper.
         *
         * @param fedClientReaper The federation client reaper to set.
         */
        public void setFederationClientReaper(final FederationClientReaper fedClientReaper) {
                ctx.setAttribute(FederationClientReaper.class.getCanonicalName(), fedClientReaper);
        }


        /**
         * Returns the federation client reaper.
         *
         * @return The federation client reaper.
         */
        public FederationClientReaper getFederationClientReaper() {

                Object ctxObject = ctx.getAttribute(FederationClientReaper.class.getCanonicalName());

                if (ctxObject instanceof FederationClientReaper) {
                        return (FederationClientReaper) ctxObject;
                }

                throw createProviderExceptionOnMissingCtxAttribute(FederationClientReaper.class.getCanonicalName());
        }


        /**
         * Sets the PAR handler endpoint.
         *
         * @param parHandler The PAR handler to set.
         */
        public void setPARHandler(final PARHandler parHandler) {
                ctx.setAttribute(PARHandler.class.getCanonicalName(), parHandler);
        }


        /**
         * Returns the PAR handler endpoint.
         *
         * @return The PAR handler.
         */
        public PARHandler getPARHandler() {

                Object ctxObject = ctx.getAttribute(PARHandler.class.getCanonicalName());

                if (ctxObject instanceof PARHandler) {
                        return (PARHandler) ctxObject;
                }

                throw createProviderExceptionOnMissingCtxAttribute(PARHandler.class.getCanonicalName());
        }


        /**
         * Sets the initial CIBA request processor.
         *
         * @param cibaRequestHandler The initial CIBA request processor to
         *                           set.
         */
        public void setInitialCIBARequestProcessor(final InitialCIBARequestProcessor cibaRequestHandler) {
                ctx.setAttribute(InitialCIBARequestProcessor.class.getCanonicalName(), cibaRequestHandler);
        }


        /**
         * Returns the initial CIBA request processor.
         *
         * @return The initial CIBA request processor.
         */
        public InitialCIBARequestProcessor getInitialCIBARequestProcessor() {

                Object ctxObject = ctx.getAttribute(InitialCIBARequestProcessor.class.getCanonicalName());

                if (ctxObject instanceof InitialCIBARequestProcessor) {
                        return (InitialCIBARequestProcessor) ctxObject;
                }

                throw createProviderExceptionOnMissingCtxAttribute(InitialCIBARequestProcessor.class.getCanonicalName());
        }


        /**
         * Sets the CIBA request queue.
         *
         * @param cibaRequestQueue The CIBA request queue to set, {@code
         *                         null} if not available.
         */
        public void setCIBARequestQueue(final @Nullable CIBARequestQueue cibaRequestQueue) {
                // Unlike most setters here, null is an expected value, meaning CIBA is not
                // available.
                ctx.setAttribute(CIBARequestQueue.class.getCanonicalName(), cibaRequestQueue);
        }


        /**
         * Returns the CIBA request queue.
         *
         * @return The CIBA request queue, {@code null} if not available.
         */
        public @Nullable CIBARequestQueue getCIBARequestQueue() {

                Object ctxObject = ctx.getAttribute(CIBARequestQueue.class.getCanonicalName());

                // An absent queue is a normal state and yields null; only a value of the wrong
                // type is treated as an error below.
                if (ctxObject == null) {
                        return null;
                }

                if (ctxObject instanceof CIBARequestQueue) {
                        return (CIBARequestQueue) ctxObject;
                }

                // Reached only when the attribute holds an object of another type, although the
                // message reports it as missing.
                throw createProviderExceptionOnMissingCtxAttribute(CIBARequestQueue.class.getCanonicalName());
        }


        /**
         * Sets the authorisation session handler endpoint.
         *
         * @param handler The handler to set.
         */
        public void setAuthorizationSessionHandler(final AuthorizationSessionHandler handler) {
                ctx.setAttribute(AuthorizationSessionHandler.class.getCanonicalName(), handler);
        }


        /**
         * Returns the authorisation session handler endpoint.
         *
         * @return The handler.
         */
        public AuthorizationSessionHandler getAuthorizationSessionHandler() {

                Object ctxObject = ctx.getAttribute(AuthorizationSessionHandler.class.getCanonicalName());

                if (ctxObject instanceof AuthorizationSessionHandler) {
                        return (AuthorizationSessionHandler) ctxObject;
                }

                throw createProviderExceptionOnMissingCtxAttribute(AuthorizationSessionHandler.class.getCanonicalName());
        }


        /**
         * Sets the direct authorisation handler endpoint.
         *
         * @param handler The handler to set.
         */
        public void setDirectAuthorizationHandler(final DirectAuthorizationHandler handler) {
                ctx.setAttribute(DirectAuthorizationHandler.class.getCanonicalName(), handler);
        }


        /**
         * Returns the direct authorisation handler endpoint.
         *
         * @return The handler.
         */
        public DirectAuthorizationHandler getDirectAuthorizationHandler() {

                Object ctxObject = ctx.getAttribute(DirectAuthorizationHandler.class.getCanonicalName());

                if (ctxObject instanceof DirectAuthorizationHandler) {
                        return (DirectAuthorizationHandler) ctxObject;
                }

                throw createProviderExceptionOnMissingCtxAttribute(DirectAuthorizationHandler.class.getCanonicalName());
        }


        /**
         * Sets the logout session handler endpoint.
         *
         * @param handler The handler to set.
         */
        public void setLogoutSessionHandler(final LogoutSessionHandler handler) {
                ctx.setAttribute(LogoutSessionHandler.class.getCanonicalName(), handler);
        }


        /**
         * Returns the logout session handler endpoint.
         *
         * @return The handler.
         */
        public LogoutSessionHandler getLogoutSessionHandler() {

                Object ctxObject = ctx.getAttribute(LogoutSessionHandler.class.getCanonicalName());

                if (ctxObject instanceof LogoutSessionHandler) {
                        return (LogoutSessionHandler) ctxObject;
                }

                throw createProviderExceptionOnMissingCtxAttribute(LogoutSessionHandler.class.getCanonicalName());
        }


        /**
         * Sets the token request handler endpoint.
         *
         * @param handler The handler to set.
         */
        public void setTokenRequestHandler(final TokenRequestHandler handler) {
                ctx.setAttribute(TokenRequestHandler.class.getCanonicalName(), handler);
        }


        /**
         * Returns the token request handler endpoint.
         *
         * @return The handler.
         */
        public TokenRequestHandler getTokenRequestHandler() {

                Object ctxObject = ctx.getAttribute(TokenRequestHandler.class.getCanonicalName());

                if (ctxObject instanceof TokenRequestHandler) {
                        return (TokenRequestHandler) ctxObject;
                }

                throw createProviderExceptionOnMissingCtxAttribute(TokenRequestHandler.class.getCanonicalName());
        }


        /**
         * Sets the token introspection handler endpoint.
         *
         * @param handler The handler to set.
         */
        public void setTokenIntrospectionHandler(final TokenIntrospectionHandler handler) {
                ctx.setAttribute(TokenIntrospectionHandler.class.getCanonicalName(), handler);
        }


        /**
         * Returns the token introspection handler endpoint.
         *
         * @return The handler.
         */
        public TokenIntrospectionHandler getTokenIntrospectionHandler() {

                Object ctxObject = ctx.getAttribute(TokenIntrospectionHandler.class.getCanonicalName());

                if (ctxObject instanceof TokenIntrospectionHandler) {
                        return (TokenIntrospectionHandler) ctxObject;
                }

                throw createProviderExceptionOnMissingCtxAttribute(TokenIntrospectionHandler.class.getCanonicalName());
        }


        /**
         * Sets the token revocation handler endpoint.
         *
         * @param handler The handler to set.
         */
        public void setTokenRevocationHandler(final TokenRevocationHandler handler) {
                ctx.setAttribute(TokenRevocationHandler.class.getCanonicalName(), handler);
        }


        /**
         * Returns the token revocation handler endpoint.
         *
         * @return The handler.
         */
        public TokenRevocationHandler getTokenRevocationHandler() {

                Object ctxObject = ctx.getAttribute(TokenRevocationHandler.class.getCanonicalName());

                if (ctxObject instanceof TokenRevocationHandler) {
                        return (TokenRevocationHandler) ctxObject;
                }

                throw createProviderExceptionOnMissingCtxAttribute(TokenRevocationHandler.class.getCanonicalName());
        }


        /**
         * Sets the advanced claims source.
         *
         * @param claimsSource The advanced claims source to set.
         */
        public void setClaimsSource(final AdvancedClaimsSource claimsSource) {
                ctx.setAttribute(AdvancedClaimsSource.class.getCanonicalName(), claimsSource);
        }


        /**
         * Returns the advanced claims source.
         *
         * @return The advanced claims source.
         */
        public AdvancedClaimsSource getClaimsSource() {

                Object ctxObject = ctx.getAttribute(AdvancedClaimsSource.class.getCanonicalName());

                if (ctxObject instanceof AdvancedClaimsSource) {
                        return (AdvancedClaimsSource) ctxObject;
                }

                throw createProviderExceptionOnMissingCtxAttribute(AdvancedClaimsSource.class.getCanonicalName());
        }


        /**
         * Sets the user info request handler endpoint.
         *
         * @param handler The handler to set.
         */
        public void setUserInfoRequestHandler(final UserInfoRequestHandler handler) {
                ctx.setAttribute(UserInfoRequestHandler.class.getCanonicalName(), handler);
        }


        /**
         * Returns the user info request handler endpoint.
         *
         * @return The handler.
         */
        public UserInfoRequestHandler getUserInfoRequestHandler() {

                Object ctxObject = ctx.getAttribute(UserInfoRequestHandler.class.getCanonicalName());

                if (ctxObject instanceof UserInfoRequestHandler) {
                        return (UserInfoRequestHandler) ctxObject;
                }

                throw createProviderExceptionOnMissingCtxAttribute(UserInfoRequestHandler.class.getCanonicalName());
        }


        /**
         * Sets the event dispatcher.
         *
         * @param eventDispatcher The event dispatcher to set.
         */
        public void setEventDispatcher(final EventDispatcher eventDispatcher) {
                ctx.setAttribute(EventDispatcher.class.getCanonicalName(), eventDispatcher);
        }


        /**
         * Returns the event dispatcher.
         *
         * @return The event dispatcher.
         */
        public EventDispatcher getEventDispatcher() {

                Object ctxObject = ctx.getAttribute(EventDispatcher.class.getCanonicalName());

                if (ctxObject instanceof EventDispatcher) {
                        return (EventDispatcher) ctxObject;
                }

                throw createProviderExceptionOnMissingCtxAttribute(EventDispatcher.class.getCanonicalName());
        }


        /**
         * Sets the logout token dispatcher.
         *
         * @param logoutTokenDispatcher The logout token dispatcher to set.
         */
        public void setLogoutTokenDispatcher(final LogoutTokenDispatcher logoutTokenDispatcher) {
                ctx.setAttribute(LogoutTokenDispatcher.class.getCanonicalName(), logoutTokenDispatcher);
        }


        /**
         * Returns the logout token dispatcher.
         *
         * @return The logout token dispatcher.
         */
        public LogoutTokenDispatcher getLogoutTokenDispatcher() {

                Object ctxObject = ctx.getAttribute(LogoutTokenDispatcher.class.getCanonicalName());

                if (ctxObject instanceof LogoutTokenDispatcher) {
                        return (LogoutTokenDispatcher) ctxObject;
                }

                throw createProviderExceptionOnMissingCtxAttribute(LogoutTokenDispatcher.class.getCanonicalName());
        }


        /**
         * Sets the login hint token store.
         *
         * @param loginHintTokenStore The login hint token store to set,
         *                            {@code null} if not applicable.
         */
        public void setLoginHintTokenStore(final LoginHintTokenStore loginHintTokenStore) {
                // A null store removes the attribute, and the getter then throws, so callers that
                // allow for no store must not rely on the getter returning null.
                ctx.setAttribute(LoginHintTokenStore.class.getCanonicalName(), loginHintTokenStore);
        }


        /**
         * Returns the login hint token store.
         *
         * @return The login hint token store.
         */
        public LoginHintTokenStore getLoginHintTokenStore() {

                Object ctxObject = ctx.getAttribute(LoginHintTokenStore.class.getCanonicalName());

                if (ctxObject instanceof LoginHintTokenStore) {
                        return (LoginHintTokenStore) ctxObject;
                }

                throw createProviderExceptionOnMissingCtxAttribute(LoginHintTokenStore.class.getCanonicalName());
        }


        /**
         * Returns the embedded cache manager for Infinispan.
         *
         * @return The embedded cache manager.
         */
        public EmbeddedCacheManager getCacheManager() {

                // The cache manager key is a literal string matching the Infinispan interface
                // name, so the publishing code must use the same spelling.
                Object ctxObject = ctx.getAttribute("org.infinispan.manager.EmbeddedCacheManager");

                if (ctxObject instanceof EmbeddedCacheManager) {
                        return (EmbeddedCacheManager) ctxObject;
                }

                throw createProviderExceptionOnMissingCtxAttribute("org.infinispan.manager.EmbeddedCacheManager");
        }
}
