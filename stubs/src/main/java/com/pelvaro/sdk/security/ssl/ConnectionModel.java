/*
 * A small stand-in for the outside SSL/SOCKS library, written for this project from its callers
 * (CitrixHttpStream, SslSocketKey, MultiplexedSslSocketKey).
 */
package com.pelvaro.sdk.security.ssl;

/**
 * The SSL properties a socket is asked for: here only the name of the host the exchange is
 * meant for. It is part of the socket pool's keys, so two models for the same host are equal.
 */
public class ConnectionModel {
    private String host;

    public ConnectionModel(String host) {
        this.host = host;
    }

    public String getHost() {
        return host;
    }

    public boolean equals(Object that) {
        if (!(that instanceof ConnectionModel))
            return false;
        String other = ((ConnectionModel) that).host;
        return host == null ? other == null : host.equals(other);
    }

    public int hashCode() {
        return host == null ? 0 : host.hashCode();
    }

    public String toString() {
        return "ConnectionModel(" + host + ")";
    }
}
