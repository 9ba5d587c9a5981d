package com.pelvaro.xml.AdminProtocol;

/**
 * The AdminProtocol Hash element (see XmlMarshall for how the fields map to XML).
 */
public class Hash {
    public String type;
    public String Hash;
}
