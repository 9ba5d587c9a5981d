package com.pelvaro.wing.core.xmlclient.types;

/**
   <br>Type-safe attribute type expected for an Address record.<br>
 */
public final class AddressType
{
    ///
    // Fields
    ///

    // Field: type
    //
    // <br>Internal representation of the attribute's value. Uses the Charlotte XML
    // format attribute string representations to maintain compatibility when talking
    // to Charlotte XML protocol elements (which this type is meant to represent).<br>
    //
    private String type = null;

    ///
    // Types of addresses (type ==> string value)
    ///

    // Type: DNS
    //
    // <br>The address is a DNS name. Must be resolvable into an IP address
    // via a DNS lookup.<br>
    //

    // Note: the values reuse the Charlotte XML attribute strings.
     
    public static final AddressType DNS =        new AddressType("dns");
    /**
     * Each constant wraps the attribute string used on the wire. toString returns that string and
     * parse maps it back to the same constant.
     */
    public static final AddressType DNS_PORT =   new AddressType("dns-port");
    public static final AddressType IPv4 =       new AddressType("dot");
    public static final AddressType IPv4_PORT =  new AddressType("dot-port");
    public static final AddressType PORT =       new AddressType("port");

    // Type: URI
    //
    // <br>The address is an opaque URI string, and is not dealt-with
    // by the host operating system's networking stack.<br>
    //
    public static final AddressType URI =        new AddressType("uri");
    
    ///
    // Methods
    ///

    // Constructor: AddressType
    //
    // <br>Constructs a new values of AddressType with the given
    // internal type string value.<br>
    //
    private AddressType(String val) {
        // The constructor is private, so these constants are the only instances and can be
        // compared with ==.
        type = val;
    }

    // Method: toString
    //
    // <br>Returns the internal string value for the attribute value.<br>
    //
    public String toString() {
        return type;
    }

    // Method parse
    //
    // <br>Converts the given string value into an instance of AddressType,
    // if possible. Otherwise, returns null<br>
    //
    public static final AddressType parse(String val) {
        // Matching is exact and case-sensitive. Null or any unknown string returns null; for
        // example "DNS" gives null while "dns" gives DNS.
        if (DNS.toString().equals(val)) {
            return DNS;
        } else if (DNS_PORT.toString().equals (val)) {
            return DNS_PORT;
        } else if (IPv4.toString().equals(val)) {
            return IPv4;
        } else if (IPv4_PORT.toString().equals(val)) {
            return IPv4_PORT;
        } else if (PORT.toString().equals(val)) {
            return PORT;
        } else if (URI.toString().equals(val)) {
            return URI;
        } else {
            // unable to parse value
            return null;
        }
    }

    // Method convert
    //
    // <br>Converts the given AddressType value (from another class) to an equivalent value
    // from this class, or null if there is none.
    //
    public static final AddressType convert(com.pelvaro.wing.types.AddressType val) {
        // Only DNS and IPv4 have counterparts, matched by identity. Every other value, including
        // null, maps to null.
        if (val == com.pelvaro.wing.types.AddressType.DNS)
            return DNS;
        else if (val == com.pelvaro.wing.types.AddressType.IPv4)
            return IPv4;
        else {
            return null;
        }
    }
    
}
