package com.pelvaro.xml.NFuseProtocol;

/**
 * The NFuseProtocol Scope element (see XmlMarshall for how the fields map to XML).
 */
public class Scope {
    public String traverse;
}
