package com.pelvaro.wing.types;

/**
 * The kind of a network address.
 */
public enum AddressType {
    /** A DNS name. */
    DNS,
    /** A dotted IPv4 address. */
    IPv4
}
