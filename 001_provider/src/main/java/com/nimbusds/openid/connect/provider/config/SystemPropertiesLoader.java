package com.nimbusds.openid.connect.provider.config;

import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.spi.config.SystemPropertiesSource;

import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;

import java.util.Properties;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.concurrent.atomic.AtomicInteger;

import net.jcip.annotations.ThreadSafe;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Retrieve the additional system properties to be used by Connect2id server.
 * <ul>
 *     <li>Supports {@link SystemPropertiesSource} as means of retrieving additional system properties. If multiple sources contain same properties, the last properties from the last source are used.
 *     <li>Supports legacy "systemPropertiesFile" to point to properties file location. If defined, this file is automatically added as location point for "systemPropertiesURL".
 *     <li>Concatenates the additional properties together with system properties. In case of conflicts, the additional properties are prioritized.
 * </ul>
 */

@ThreadSafe
public class SystemPropertiesLoader implements ServletContextListener {
    
    @Deprecated
    public static final String SYSTEM_PROPERTY_NAME = "systemPropertiesFile";
    
    /**
     * Loads properties from legacy properties file for the system properties by setting it as a value to the "systemPropertiesURL" key.
     */
    protected void processLegacySystemPropertiesFile() {
        // The legacy file path is turned into a file URL so that it can be read like the newer
        // URL-based setting.
        final String fileLocation = System.getProperty(SYSTEM_PROPERTY_NAME);
        
        if (StringUtils.isNotBlank(fileLocation)) {
            final String fileURI = "file://" + fileLocation.trim();
            
            // This overwrites any systemPropertiesURL already set, so the legacy setting takes
            // precedence.
            System.setProperty("systemPropertiesURL", fileURI);
        }
    }
    
    /**
     * Load properties from all the available {@link SystemPropertiesSource}s, from all accessible sources.
     * Aggregates found properties in a single {@link Properties} object.
     * @return {@link Properties} object containing all found properties from all accessible {@link SystemPropertiesSource}s.
     */
    protected Properties retrieveSystemPropertiesFromSources() {
        // Sources are discovered through the standard service loader. Iteration order follows the
        // provider declarations, and later sources override earlier keys.
        final ServiceLoader<SystemPropertiesSource> spiLoader = ServiceLoader.load(SystemPropertiesSource.class);
        final Properties aggregatedProps = new Properties();
        final AtomicInteger sourceNum = new AtomicInteger(1);
        try {
            spiLoader.forEach(source -> {
                // The counter lives in an AtomicInteger only because a lambda cannot modify a
                // local variable; it numbers sources from 1 in the log.
                ProviderLoggers.MAIN.info("[OP0012] Loaded SystemPropertiesSource [{}]: class={}", sourceNum.getAndIncrement(), source.getClass().getCanonicalName());
                final Properties retrievedProps = source.getProperties();
                // Null or empty results from a source are skipped instead of failing.
                if (MapUtils.isNotEmpty(retrievedProps)) {
                    aggregatedProps.putAll(retrievedProps);
                }
            });
        } catch (ServiceConfigurationError serviceError) {
            // A provider that cannot be loaded or instantiated aborts startup rather than being
            // silently ignored.
            ProviderLoggers.MAIN.fatal("[OP0010] Couldn't load SystemPropertiesSource: {}", serviceError.getMessage());
            throw new ProviderException(serviceError.getMessage(), serviceError);
        }
        return aggregatedProps;
    }
    
    /**
     * Retrieves and adds additional system property keys as system properties.
     * @param servletContextEvent Not used.
     */
    @Override
    public void contextInitialized(ServletContextEvent servletContextEvent) {
        // The legacy property must be converted first, so that sources reading systemPropertiesURL
        // can see it.
        processLegacySystemPropertiesFile();
        final Properties additionalProps = retrieveSystemPropertiesFromSources();
        // The additional properties override existing system properties of the same name,
        // JVM-wide.
        System.getProperties().putAll(additionalProps);
    }
    
    /**
     * Not used.
     * @param servletContextEvent Not used
     */
    @Override
    public void contextDestroyed(ServletContextEvent servletContextEvent) {
    
    }
}
