package com.pelvaro.wing.util;

import java.nio.charset.StandardCharsets;

/**
 * String helpers.
 */
public final class Strings {

    private Strings() {
    }

    /**
     * UTF-16 little-endian bytes without a byte order mark, e.g. "ab" gives 61 00 62 00.
     */
    public static byte[] toUTF16LEBytes(String s) {
        return s.getBytes(StandardCharsets.UTF_16LE);
    }
}
