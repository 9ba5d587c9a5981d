/*
 * Pool key for connections reached through a proxy, matching on target host and port, proxy host
 * and port, and the ConnectionModel. Its hash combines only the four address parts, so keys that
 * differ only in model share a hash yet compare unequal. toString lists all five parts.
 */
package com.pelvaro.wing.core.xmlclient.socketpool;

import com.pelvaro.sdk.security.ssl.ConnectionModel;

class MultiplexedSslSocketKey extends SocketKey {
    protected String proxy;
    protected int proxyPort;
    protected ConnectionModel model;
    private boolean doneHash = false;
    private int hash;
    
    MultiplexedSslSocketKey(String proxy, int proxyPort, String host, int port, ConnectionModel model) {
        super(host, port);
        this.proxy = proxy;
        this.proxyPort = proxyPort;
        this.model = model;
    }
    
    public boolean equals(Object thing) {
        if (thing instanceof MultiplexedSslSocketKey) {
            MultiplexedSslSocketKey key = (MultiplexedSslSocketKey) thing;
            return (host.equals(key.host) &&
                    port == key.port &&
                    proxy.equals(key.proxy) &&
                    proxyPort == key.proxyPort &&
                    model.equals(key.model));
        }
        return false;
    }
    
    public int hashCode() {
        if (!doneHash) {
            doneHash = true;
            // Computed on the first call and cached in hash; model is left out here because equals
            // checks it separately.
            hash = host.hashCode() ^ port ^ proxy.hashCode() ^ proxyPort;
        }
        return hash;
    }    
    
    public String toString() {
        return "Key(" + host + ":" + port + " via " + proxy + ":" + proxyPort +
                                                ", model=" + model + ")";
    }
}
