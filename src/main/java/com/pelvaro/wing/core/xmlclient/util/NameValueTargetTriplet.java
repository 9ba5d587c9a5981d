package com.pelvaro.wing.core.xmlclient.util;

/**
 * A name, its value and the target it is meant for, e.g. a client cookie of an application.
 */
public class NameValueTargetTriplet {

    private final String name;
    private final String value;
    private final String target;

    public NameValueTargetTriplet(String name, String value, String target) {
        this.name = name;
        this.value = value;
        this.target = target;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getTarget() {
        return target;
    }
}
