package com.pelvaro.wing.util.serviceselector;

/**
 * How a ServiceSelector picks among the services of a pool.
 */
public enum ServiceSelectorType {
    /** Spread the work over every usable service. */
    LOAD_BALANCER,
    /** Always the first usable service in list order. */
    FAILOVER
}
