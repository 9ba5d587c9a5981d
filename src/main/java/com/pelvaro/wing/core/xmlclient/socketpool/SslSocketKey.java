/*
 * Identifies pooled SSL sockets by host, port and connection model; equality compares all three
 * while the hash, cached after first use, uses only host and port.
 */
package com.pelvaro.wing.core.xmlclient.socketpool;

import com.pelvaro.sdk.security.ssl.ConnectionModel;

class SslSocketKey extends SocketKey {
    protected ConnectionModel model;
    private boolean doneHash = false;
    private int hash;

    SslSocketKey(String host, int port, ConnectionModel model) {
        super(host, port);
        this.model = model;
    }

    public boolean equals(Object that) {
        boolean answer = false;

        if (that instanceof SslSocketKey) {
            SslSocketKey other = (SslSocketKey)that;
            answer = host.equals(other.host) && (port == other.port) &&
	              model.equals(other.model);
        }

	return answer;
    }

    public int hashCode() {
        // The cached value stays valid only while host and port are unchanged; keys differing only
        // by model share a hash, which still agrees with equals.
        if (!doneHash) {
            doneHash = true;
            hash = host.hashCode() ^ port;
        }

	return hash;
    }

    public String toString() {
        return "Key(" + host + ":" + port + ", model=" + model + ")";
    }
}
