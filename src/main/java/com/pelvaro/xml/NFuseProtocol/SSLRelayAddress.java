package com.pelvaro.xml.NFuseProtocol;

/**
 * The NFuseProtocol SSLRelayAddress element (see XmlMarshall for how the fields map to XML).
 */
public class SSLRelayAddress {
    public String addresstype;
    public String SSLRelayAddress;
}
