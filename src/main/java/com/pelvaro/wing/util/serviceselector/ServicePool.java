package com.pelvaro.wing.util.serviceselector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A list of equivalent services (for example STA URLs). A service marked failed is skipped for
 * the bypass duration and is usable again after it. The pool is shared by the selectors it
 * hands out, so a failure seen by one is skipped by the others.
 */
public class ServicePool {

    private final ServiceSelectorType type;
    private final List<String> services;
    private final long bypassDuration;
    private final Map<String, Long> failedAt = new HashMap<String, Long>();
    private int nextStart = 0;

    /**
     * @param type load balancing or failover
     * @param services the services, in failover order
     * @param bypassDuration how long (milliseconds) a failed service is skipped
     */
    public ServicePool(ServiceSelectorType type, List<String> services, long bypassDuration) {
        this.type = type;
        this.services = new ArrayList<String>(services);
        this.bypassDuration = bypassDuration;
    }

    public ServiceSelector getServiceSelector() {
        return new ServiceSelector(this);
    }

    /**
     * The first usable service, looking from the start of the list for failover and from a
     * start that moves on one place per call for load balancing; null when none is usable.
     * Services in exclude are not usable.
     */
    synchronized String pickService(List<String> exclude) {
        int count = services.size();
        if (count == 0) {
            return null;
        }
        int start = 0;
        if (type == ServiceSelectorType.LOAD_BALANCER) {
            start = nextStart % count;
            nextStart = (nextStart + 1) % count;
        }
        long now = System.currentTimeMillis();
        for (int i = 0; i < count; i++) {
            String service = services.get((start + i) % count);
            if (!exclude.contains(service) && isUsable(service, now)) {
                return service;
            }
        }
        return null;
    }

    synchronized boolean isUsable(String service) {
        return isUsable(service, System.currentTimeMillis());
    }

    synchronized void markFailed(String service) {
        failedAt.put(service, Long.valueOf(System.currentTimeMillis()));
    }

    private boolean isUsable(String service, long now) {
        Long failed = failedAt.get(service);
        if (failed == null) {
            return true;
        }
        if (now - failed.longValue() >= bypassDuration) {
            failedAt.remove(service);
            return true;
        }
        return false;
    }
}
