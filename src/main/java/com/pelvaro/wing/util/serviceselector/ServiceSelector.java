package com.pelvaro.wing.util.serviceselector;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks a service from a ServicePool for one piece of work. getService returns the same service
 * until it is marked failed, then another usable one, and null once none is left. A service this
 * selector marked failed is not offered by it again, even when the bypass duration is over.
 */
public class ServiceSelector {

    private final ServicePool pool;
    private final List<String> failed = new ArrayList<String>();
    private String current;

    ServiceSelector(ServicePool pool) {
        this.pool = pool;
    }

    public synchronized String getService() {
        if (current != null && pool.isUsable(current)) {
            return current;
        }
        current = pool.pickService(failed);
        return current;
    }

    public synchronized void markFailed(String service) {
        if (!failed.contains(service)) {
            failed.add(service);
        }
        pool.markFailed(service);
        if (service != null && service.equals(current)) {
            current = null;
        }
    }
}
