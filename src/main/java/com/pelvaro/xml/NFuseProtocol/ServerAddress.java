package com.pelvaro.xml.NFuseProtocol;

/**
 * The NFuseProtocol ServerAddress element (see XmlMarshall for how the fields map to XML).
 */
public class ServerAddress {
    public String addresstype;
    public String ServerAddress;
}
