package com.nimbusds.openid.connect.provider.par;

import com.codahale.metrics.Meter;
import com.nimbusds.common.monitor.MonitorRegistries;

/**
 * PAR endpoint meters.
 */
public class PAREndpointMeters {
    
    
    /**
     * The successful requests meter.
     */
    public final Meter successfulRequests;
    
    
    /**
     * The invalid requests meter.
     */
    public final Meter invalidRequests;
    
    
    /**
     * The invalid client errors meter.
     */
    public final Meter invalidClientErrors;
    
    
    /**
     * The server errors meter.
     */
    public final Meter serverErrors;
    
    
    /**
     * Creates a new instance.
     */
    public PAREndpointMeters() {
        
        // All four meters are registered under fixed names, so creating a second instance
        // registers the same names again.
        successfulRequests = new Meter();
        invalidRequests = new Meter();
        invalidClientErrors = new Meter();
        serverErrors = new Meter();
        
        // Register with monitoring
        MonitorRegistries.register("parEndpoint.successfulRequests", successfulRequests);
        MonitorRegistries.register("parEndpoint.invalidRequests", invalidRequests);
        MonitorRegistries.register("parEndpoint.invalidClientErrors", invalidClientErrors);
        MonitorRegistries.register("parEndpoint.serverErrors", serverErrors);
    }
}
