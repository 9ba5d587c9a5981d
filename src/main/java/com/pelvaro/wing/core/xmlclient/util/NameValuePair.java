package com.pelvaro.wing.core.xmlclient.util;

/**
 * A name and its value, e.g. a client cookie.
 */
public class NameValuePair {

    private final String name;
    private final String value;

    public NameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
