package com.pelvaro.wing.core.mpssource;

import com.pelvaro.wing.config.MPSConnectionConfig;

import java.util.List;

/**
 * One XML service: how to reach it and, once discovered, the capabilities it reported
 * (a List of MPSServiceCapabilityType).
 */
public class MPSService {

    private final MPSConnectionConfig connectionConfig;
    private List capabilities = null;

    public MPSService(MPSConnectionConfig connectionConfig) {
        this.connectionConfig = connectionConfig;
    }

    public MPSConnectionConfig getConnectionConfig() {
        return connectionConfig;
    }

    /**
     * True once a capability list has been set, even an empty one.
     */
    public synchronized boolean capabilitiesDiscovered() {
        return capabilities != null;
    }

    /**
     * The capabilities set, or null before discovery.
     */
    public synchronized List getCapabilities() {
        return capabilities;
    }

    public synchronized void setCapabilities(List capabilities) {
        this.capabilities = capabilities;
    }

    public synchronized boolean hasCapability(MPSServiceCapabilityType type) {
        return capabilities != null && capabilities.contains(type);
    }
}
