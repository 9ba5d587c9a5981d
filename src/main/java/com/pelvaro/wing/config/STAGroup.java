package com.pelvaro.wing.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A group of equivalent Session Ticket Authorities, as URLs such as "http://sta1:80/scripts/ctxsta.dll",
 * used with load balancing or in failover order. A failed STA is skipped for the bypass duration.
 */
public class STAGroup {

    private final boolean useLoadBalancing;
    private final List<String> staURLs;
    private final long bypassDuration;

    /**
     * @param useLoadBalancing spread requests over the STAs (true) or use them in list order (false)
     * @param staURLs the STA URLs
     * @param bypassDuration how long (milliseconds) a failed STA is skipped
     */
    public STAGroup(boolean useLoadBalancing, List<String> staURLs, long bypassDuration) {
        this.useLoadBalancing = useLoadBalancing;
        this.staURLs = Collections.unmodifiableList(new ArrayList<String>(staURLs));
        this.bypassDuration = bypassDuration;
    }

    public STAGroup(STAGroup other) {
        this(other.useLoadBalancing, other.staURLs, other.bypassDuration);
    }

    public boolean getUseLoadBalancing() {
        return useLoadBalancing;
    }

    public List<String> getSTAURLs() {
        return staURLs;
    }

    public long getBypassDuration() {
        return bypassDuration;
    }

    public boolean equals(Object o) {
        if (!(o instanceof STAGroup)) {
            return false;
        }
        STAGroup other = (STAGroup) o;
        return useLoadBalancing == other.useLoadBalancing
                && bypassDuration == other.bypassDuration
                && staURLs.equals(other.staURLs);
    }

    public int hashCode() {
        int h = staURLs.hashCode();
        h = 31 * h + (useLoadBalancing ? 1 : 0);
        h = 31 * h + (int) (bypassDuration ^ (bypassDuration >>> 32));
        return h;
    }
}
