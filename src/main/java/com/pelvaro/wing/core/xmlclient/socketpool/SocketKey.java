/*
 * Pool key naming a plain connection by host and port, with equality limited to objects of exactly
 * the same class, so it never matches a MultiplexedSslSocketKey.
 */
package com.pelvaro.wing.core.xmlclient.socketpool;

class SocketKey {
    protected String host;
    protected int port;
    private boolean doneHash = false;
    private int hash;
    
    SocketKey(String host, int port) {
        this.host = host;
        this.port = port;
    }
    
    public boolean equals(Object thing) {
        if ((thing == null) || !(thing.getClass().equals(this.getClass())))
                return false;
        SocketKey key = (SocketKey) thing;
        return (host.equals(key.host) && port == key.port);
    }
    
    public int hashCode() {
        // The hash is computed once on first use and then reused.
        if (!doneHash) {
            doneHash = true;
            hash = host.hashCode() ^ port;
        }
        return hash;
    }
    
    public String toString() {
        return "Key(" + host + ":" + port + ")";
    }
}
