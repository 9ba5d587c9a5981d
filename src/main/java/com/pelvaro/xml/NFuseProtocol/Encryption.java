package com.pelvaro.xml.NFuseProtocol;

/**
 * The NFuseProtocol Encryption element (see XmlMarshall for how the fields map to XML).
 */
public class Encryption {
    public boolean minimum;
    public String Encryption;
}
