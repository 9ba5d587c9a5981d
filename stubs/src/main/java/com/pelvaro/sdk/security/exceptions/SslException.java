/*
 * A small stand-in for the outside SSL/SOCKS library, written for this project from its callers
 * (CitrixHttpStream, HttpDataOutputStream, SocketPool, WireException).
 */
package com.pelvaro.sdk.security.exceptions;

import java.io.IOException;
import java.util.Arrays;

/**
 * An SSL connection could not be made. The code is a key of ssl_strings.properties
 * ("SslHandshakeFailed"); the inserts fill its {n} places.
 */
public class SslException extends IOException {
    private String errorMessageCode;
    private Object[] errorMessageInserts;

    public SslException(String errorMessageCode, Object[] errorMessageInserts) {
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
