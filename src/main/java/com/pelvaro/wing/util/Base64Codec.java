/*
 * Encodes bytes as standard Base64 with padding and no line breaks, using java.util.Base64.
 */
package com.pelvaro.wing.util;

import java.util.Base64;

/**
 * Standard Base64 encoding.
 */
public final class Base64Codec {

    private Base64Codec() {
    }

    public static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}
