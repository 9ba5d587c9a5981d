package com.pelvaro.xml.NFuseProtocol;

/**
 * The NFuseProtocol ClientAddress element (see XmlMarshall for how the fields map to XML).
 */
public class ClientAddress {
    public String addresstype;
    public String ClientAddress;
}
