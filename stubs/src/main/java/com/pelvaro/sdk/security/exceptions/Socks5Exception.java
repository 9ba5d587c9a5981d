/*
 * A small stand-in for the outside SSL/SOCKS library, written for this project from its callers
 * (CitrixHttpStream, SocketPool, WireException).
 */
package com.pelvaro.sdk.security.exceptions;

import java.io.IOException;
import java.util.Arrays;

/**
 * The relay (proxy) stage of a relayed connection failed. The code is a key of
 * ssl_strings.properties ("RelayConnectFailed", "Socks5Failed"); the inserts fill its {n} places.
 */
public class Socks5Exception extends IOException {
    private String errorMessageCode;
    private Object[] errorMessageInserts;

    public Socks5Exception(String errorMessageCode, Object[] errorMessageInserts) {
        super(errorMessageCode + " " + Arrays.toString(errorMessageInserts));
        this.errorMessageCode = errorMessageCode;
        this.errorMessageInserts = errorMessageInserts;
    }

    public String getErrorMessageCode() {
        return errorMessageCode;
    }

    public Object[] getErrorMessageInserts() {
        return errorMessageInserts;
    }
}
