package com.pelvaro.wing.types;

/**
 * The address of a service, e.g. an ICA server, "host", "1.2.3.4" or a port.
 */
public class ServiceAddress {

    private final String address;

    public ServiceAddress(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    public String toString() {
        return address;
    }
}
